/*
 * Declares an empty BaseActivity subclass that adds no members or behaviour.
 */
package com.ralrolix.ui.activity;

public class ListActivity extends BaseActivity {
}
