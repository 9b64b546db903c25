/*
 * Supplies up to four preset questions for a conversation type. Remote questions come first, and
 * any shortfall is filled with random local ones. The two question maps are static, so every
 * instance shares them. The local map starts with one built-in question for "normal" and, when the
 * single instance is constructed, also takes in the comma-separated list stored under "questions".
 * Remote questions live only in memory. Storing them with addRemotePresetQuestionsToMkkv makes
 * them local questions the next time the singleton is built.
 */
package com.ralrolix.model;

import android.text.TextUtils;

import com.ralrolix.manager.MmkvManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TODO<AI提问预设问题>
 */
public class AIPresetQuestion {

    // 预设问题常量
    private static final String CONVERSATION_TYPE_NORMAL = "normal";

    // 单例实例
    private static AIPresetQuestion instance;

    // 预设问题容器
    private final static Map<String, Set<String>> LOCAL_PRESET_QUESTIONS = new LinkedHashMap<>();
    /**
     * Starts empty and grows only through addRemotePresetQuestions; nothing in this class removes
     * entries.
     */
    private final static Map<String, Set<String>> REMOTE_PRESET_QUESTIONS;

    // 最大提问数量
    private int maxQuestionSize = 4;

    // 内置的默认预设问题
    static {
        // The local map is only ever added to, so "normal" always keeps at least this one fallback
        // question.
        LOCAL_PRESET_QUESTIONS.put(CONVERSATION_TYPE_NORMAL,
                new HashSet<>(Arrays.asList(new String[]{"\u6211\u662f\u4e00\u4e2a\u8d44\u6df1\u65c5\u6e38\u4e13\u5bb6\uff0c\u8981\u53bb\u65b0\u7586\u72ec\u5e93\u516c\u8def\uff0c\u8bf7\u5e2e\u6211\u5206\u6790\u6709\u54ea\u4e9b\u6ce8\u610f\u4e8b\u9879"})));
        REMOTE_PRESET_QUESTIONS = new HashMap<>();
    }

    // 私有构造函数
    private AIPresetQuestion() {
        // Runs once per process because of the singleton, so a value saved under "questions" later
        // is not read until the next process.
        loadLocalPresetQuestions();
    }

    // 获取单例实例
    public static AIPresetQuestion getInstance() {
        if (instance == null) {
            synchronized (AIPresetQuestion.class) {
                if (instance == null) {
                    instance = new AIPresetQuestion();
                }
            }
        }
        return instance;
    }

    // 加载local预设问题
    private void loadLocalPresetQuestions() {
        String questions = MmkvManager.getInstance().getString("questions");
        // A null or empty stored value adds nothing.
        if (TextUtils.isEmpty(questions)) {
            return;
        }
        // split drops trailing empty strings, so "A,B," becomes ["A","B"]; a question that itself
        // contains a comma comes back as several pieces.
        String[] split = questions.split(",");
        // The set merges duplicates, so a stored question equal to the built-in one is kept once.
        LOCAL_PRESET_QUESTIONS.computeIfAbsent(CONVERSATION_TYPE_NORMAL, k -> new HashSet<>())
                .addAll(Arrays.asList(split));
    }

    // 添加云端预设问题
    public void addRemotePresetQuestions(String[] questions) {
        addRemotePresetQuestions(CONVERSATION_TYPE_NORMAL, Arrays.asList(questions));
    }

    /**
     * Overwrites the stored "questions" value with each question followed by a comma, for example
     * {"A","B"} becomes "A,B,". It leaves both in-memory maps untouched.
     */
    public void addRemotePresetQuestionsToMkkv(String[] questions) {
        StringBuilder sb = new StringBuilder();
        for (String question : questions) {
            sb.append(question).append(",");
        }
        MmkvManager.getInstance().putString("questions", sb.toString());
    }

    // 添加云端预设问题
    public void addRemotePresetQuestions(String conversationType, String[] questions) {
        addRemotePresetQuestions(conversationType, Arrays.asList(questions));
    }

    // 添加云端预设问题
    public void addRemotePresetQuestions(String conversationType, Collection<String> questions) {
        REMOTE_PRESET_QUESTIONS.computeIfAbsent(conversationType, k -> new HashSet<>())
                .addAll(questions);
    }

    // 获取预设问题列表
    public List<String> getPresetQuestions() {
        return getPresetQuestions(CONVERSATION_TYPE_NORMAL);
    }

    /**
     * For example, with 6 remote questions it returns a random 4 of them. With 2 remote questions
     * it returns those 2, in set order, plus up to 2 random local ones. For "normal" with only the
     * built-in local question, it returns 3. A type with neither set returns an empty list.
     */
    public List<String> getPresetQuestions(String conversationType) {
        List<String> availableQuestions = new ArrayList<>();
        Set<String> remoteQuestions = REMOTE_PRESET_QUESTIONS.get(conversationType);
        if (remoteQuestions != null) {
            availableQuestions.addAll(remoteQuestions);
        }
        int receivedQuestionSize = availableQuestions.size();
        if (receivedQuestionSize >= maxQuestionSize) {
            return getRandomQuestions(availableQuestions, maxQuestionSize);
        } else {
            int needSize = maxQuestionSize - receivedQuestionSize;
            //完善、补齐数量最大值maxQuestionSize的预设问题集合
            Set<String> localQuestions = LOCAL_PRESET_QUESTIONS.get(conversationType);
            if (localQuestions != null) {
                availableQuestions.addAll(getRandomQuestions(localQuestions, needSize));
            }
        }

        return availableQuestions;
    }

    /**
     * Returns the first entry of getPresetQuestions, which is a random pick only when no remote
     * question exists or there are at least four; an empty list gives "".
     */
    public String getSinglePresetQuestion() {
        List<String> presetQuestions = getPresetQuestions();
        if (presetQuestions.size() > 0) {
            return presetQuestions.get(0);
        }
        return "";
    }

    // 随机获取问题（洗牌算法）
    private List<String> getRandomQuestions(Collection<String> questions, int maxCount) {
        List<String> shuffled = new ArrayList<>(questions);
        Collections.shuffle(shuffled); // 使用默认的Random实例

        return shuffled.size() <= maxCount
                ? shuffled
                : shuffled.subList(0, maxCount);
    }
}
