/*
 * Empty subtype of ChatData that adds no fields or methods.
 */
package com.ralrolix.ui.bean;

public class ChatHeaderData extends ChatData {
}
