/*
 * Declares a multi-item adapter for knowledge items with no row types registered in this class.
 */
package com.ralrolix.ui.adapter;

import com.chad.library.adapter4.BaseMultiItemAdapter;
import com.ralrolix.model.KnowledgeItem;

public class KnowledgeAdapter extends BaseMultiItemAdapter<KnowledgeItem> {

}
