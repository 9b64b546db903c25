package com.ralrolix.ui.adapter;

import android.view.View;

/**
 * Click target of a CustomClickableSpan.
 */
public interface ItemClickListener extends View.OnClickListener {
}
