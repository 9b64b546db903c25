/*
 * Holds only a nested annotation type, State, which declares no elements.
 */
package com.ralrolix.ui.chat;

public class AIInteractive {
    public @interface State {
    }
}
