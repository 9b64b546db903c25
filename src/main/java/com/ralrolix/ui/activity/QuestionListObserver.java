/*
 * Parses a JSON reply string and, when it carries questions, hands them to the AIPresetQuestion
 * singleton twice: once for memory and once for saving. Any failure is only logged, so the
 * existing questions stay in place.
 */
package com.ralrolix.ui.activity;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.ralrolix.model.AIPresetQuestion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the recommended questions reply ({code, msg, data: [question, ...]}) into the preset
 * questions, for this process and, saved, for the next start.
 */
class QuestionListObserver implements Observer<String> {
    public final int kind;

    public QuestionListObserver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onChanged(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray data = json.optJSONArray("data");
            // A missing code reads as -1 and fails the check; a nonzero code, no data, or an empty
            // array keep the current presets.
            if (json.optInt("code", -1) != 0 || data == null || data.length() == 0) {
                return;
            }
            String[] questions = new String[data.length()];
            for (int i = 0; i < questions.length; i++) {
                // getString also turns a non-string element, such as a number, into its text.
                questions[i] = data.getString(i);
            }
            AIPresetQuestion.getInstance().addRemotePresetQuestions(questions);
            AIPresetQuestion.getInstance().addRemotePresetQuestionsToMkkv(questions);
        } catch (Throwable e) {
            Log.e("SplashActivity", "question list", e);
        }
    }
}
