/*
 * Shared constants: two intervals in milliseconds, ten minutes and one hour, and four $popup_
 * property keys.
 */
package com.getui.gs.a;

public final class GsConstants {
    public final static long intervals[] = {10 * 60 * 1000, 1 * 60 * 60 * 1000};

    public interface PopupKeys {
         String popupKeys[] ={"$popup_plan_name","$popup_node_name","$popup_click_modal","$popup_node_modal_name"};
    }

}
