/*
 * Builds analytics events as a name plus a JSON parameter object and hands them to the GsManager
 * singleton's onEvent. sendEvent sends a named event with no parameters; for anything richer,
 * create an EventBuilder, add values, then call send.
 */
package com.ralrolix.log;

import com.getui.gs.sdk.GsManager;

import org.json.JSONObject;

public class Event {
    public static void sendEvent(String eventId) {
        new Event.EventBuilder(eventId).send();
    }

    public static class EventBuilder {
        public final String eventName;
        public final JSONObject params;

        public EventBuilder(String eventName) {
            this.eventName = eventName;
            this.params = new JSONObject();
        }

        /**
         * The parameter order here is (value, key), the reverse of putString; a put that throws is
         * printed and the value is skipped.
         */
        public final void putInt(int value, String key) {
            try {
                params.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void putString(String key, String value) {
            try {
                params.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes the same JSONObject, so values put after sending are not part of that event.
         */
        public final void send() {
            GsManager.getInstance().onEvent(eventName, params);
        }
    }
}
