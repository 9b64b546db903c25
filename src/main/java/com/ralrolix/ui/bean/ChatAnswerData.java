/*
 * Empty subtype of ChatData that adds no fields or methods.
 */
package com.ralrolix.ui.bean;

public class ChatAnswerData extends ChatData {
}
