package com.ralrolix.ui.span;

import android.text.NoCopySpan;

// 该span无法被复制 NoCopySpan接口代码本身没有多少内容
public class TagNoCopySpan implements NoCopySpan {
}
