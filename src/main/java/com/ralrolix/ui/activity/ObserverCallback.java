/*
 * Each instance handles one LiveData of ChatKnowledgeListActivity, picked by kind. Download
 * results drive the loading view and open the file. Feedback results update the feedbackType of
 * matching rows in knowledgeAdapter and rebind those rows with the "feedback" payload. Kinds 5 and
 * 6 write the same row field: 5 for a single new feedback, 6 for all earlier feedback at once.
 */
package com.ralrolix.ui.activity;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.lifecycle.Observer;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.QueryFeedback;
import com.ralrolix.utils.FileUtils;
import com.ralrolix.utils.UIUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Observers of ChatKnowledgeListActivity: 0 downloaded file (opened), 1 download error, 2 download
 * loading, 3 invalid login, 4 feedback error, 5 feedback result, 6 the feedback already given.
 */
public class ObserverCallback implements Observer<Object> {
    public final ChatKnowledgeListActivity activity;
    public final int kind;

    public ObserverCallback(ChatKnowledgeListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 0:
                // The loading view is hidden before the file opens, even when the value is null.
                activity.loadingView.setVisibility(View.GONE);
                if (value != null) {
                    FileUtils.openFile(activity, (File) value);
                }
                break;
            case 1:
                // A download error also ends the loading state; an empty message hides it without
                // a toast.
                activity.loadingView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty((String) value)) {
                    UIUtils.showToast(activity, (String) value);
                }
                break;
            case 2:
                // Boolean.TRUE.equals makes null count as false, so a null value hides the
                // indicator.
                activity.loadingView.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
                break;
            case 3:
                // A null invalid reply is skipped so the handler never gets null.
                if (value != null) {
                    UIUtils.handleInvalidInfo(activity, (InvalidResponseData) value);
                }
                break;
            case 4:
                if (!TextUtils.isEmpty((String) value)) {
                    UIUtils.showToast(activity, (String) value);
                }
                break;
            case 5: {
                // (knowledge id, the feedback sent): the row shows the new state
                Pair<?, ?> result = (Pair<?, ?>) value;
                // A null pair means nothing to update.
                if (result == null) {
                    break;
                }
                List<KnowledgeReference> items = activity.knowledgeAdapter.getItems();
                for (int i = 0; i < items.size(); i++) {
                    // Every row with the id is updated, not only the first, since the loop does
                    // not break.
                    if (TextUtils.equals(items.get(i).getId(), (String) result.first)) {
                        items.get(i).setFeedbackType((String) result.second);
                        activity.knowledgeAdapter.notifyItemChanged(i, "feedback");
                    }
                }
                break;
            }
            case 6: {
                QueryFeedback feedback = (QueryFeedback) value;
                // A null feedback or a null map both end the update without touching rows.
                Map<String, String> types = feedback == null ? null : feedback.getKnowledgeFeedbackType();
                if (types == null) {
                    break;
                }
                List<KnowledgeReference> items = activity.knowledgeAdapter.getItems();
                for (int i = 0; i < items.size(); i++) {
                    // Only ids present in the map change; with map {a: like} and rows a, b, row a
                    // gets "like" and row b keeps its current type.
                    if (types.containsKey(items.get(i).getId())) {
                        items.get(i).setFeedbackType(types.get(items.get(i).getId()));
                        activity.knowledgeAdapter.notifyItemChanged(i, "feedback");
                    }
                }
                break;
            }
            // Unknown kinds are ignored.
            default:
                break;
        }
    }
}
