/*
 * Two menu item kinds, each tied to a fixed integer returned by getValue: 0 for dates, 1 for
 * chats.
 */
package com.ralrolix.model;

public enum MenuItemTypeEnum {
    DATE_TYPE(0),
    CHAT_TYPE(1)
    ;



    private final int value;

    MenuItemTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
