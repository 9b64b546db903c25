package com.ralrolix.model;

/**
 * A row of the session drawer: a date heading or a chat session.
 */
public class MenuItem {
    private final MenuItemTypeEnum type;
    private final DateMenuItem dateMenuItem;
    private final SessionData chatMenuItem;
    private boolean selected;
    private boolean pressed;
    private boolean marked;

    public MenuItem(MenuItemTypeEnum type, DateMenuItem dateMenuItem, SessionData chatMenuItem) {
        this.type = type;
        this.dateMenuItem = dateMenuItem;
        this.chatMenuItem = chatMenuItem;
    }

    /**
     * The heading of a day's sessions.
     */
    public static class DateMenuItem {
        private final String date;

        public DateMenuItem(String date) {
            this.date = date;
        }

        public String getDate() {
            return date;
        }
    }

    public int getType() {
        return type.getValue();
    }

    public DateMenuItem getDateMenuItem() {
        return dateMenuItem;
    }

    public SessionData getChatMenuItem() {
        return chatMenuItem;
    }

    /**
     * The session's title for a chat row, the date for a heading.
     */
    public String getText() {
        return chatMenuItem != null ? chatMenuItem.getTitle() : dateMenuItem == null ? null : dateMenuItem.getDate();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPressed() {
        return pressed;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
