/*
 * Empty base class that ChatAnswerData and ChatHeaderData extend; it declares no members.
 */
package com.ralrolix.ui.bean;

public class ChatData {
}
