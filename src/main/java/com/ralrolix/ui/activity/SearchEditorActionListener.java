/*
 * Handles the editor action of KnowledgeSearchActivity's search field. It cancels any debounced
 * search still queued on mainHandler, runs a search task right away with the trimmed text, and
 * hides the keyboard.
 */
package com.ralrolix.ui.activity;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's search key runs the search at once, without waiting for the debounce.
 */
class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final KnowledgeSearchActivity activity;

    public SearchEditorActionListener(KnowledgeSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false so the editor keeps its default handling.
        if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        // Cancelling first keeps the queued task from running the same search a second time
        // afterwards.
        if (activity.pendingSearch != null) {
            activity.mainHandler.removeCallbacks(activity.pendingSearch);
        }
        // run is called directly, not posted, so the search starts on this call.
        new DecorViewPostTask(0, activity, v.getText().toString().trim()).run();
        activity.hideKeyboard();
        // Returning true consumes the search action.
        return true;
    }
}
