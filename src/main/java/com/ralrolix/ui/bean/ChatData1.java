/*
 * Empty class declaring no fields or methods.
 */
package com.ralrolix.ui.bean;

public class ChatData1 {
}
