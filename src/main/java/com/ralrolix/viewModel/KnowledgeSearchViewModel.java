/*
 * Adds nothing to BaseKnowledgeViewModel; its constructor only passes the application upward.
 */
package com.ralrolix.viewModel;

import android.app.Application;

public class KnowledgeSearchViewModel extends BaseKnowledgeViewModel {
    public KnowledgeSearchViewModel(Application application) {
        super(application);
    }
}
