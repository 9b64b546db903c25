/*
 * Builds styled tag text: each tag becomes a prefix-plus-text string whose prefix characters
 * render as an icon, whose tag text is coloured, and which carries a no-copy marker span over the
 * whole string. buildTagsText joins one such string per TagData with no separator. loadTagIcon
 * supplies an icon with 16dp square bounds, which MyImageSpan needs in order to size and centre
 * it.
 */
package com.ralrolix.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.ralrolix.R;
import com.ralrolix.model.TagData;
import com.ralrolix.ui.span.MyImageSpan;
import com.ralrolix.ui.span.TagNoCopySpan;
import com.ralrolix.utils.UIUtils;

import java.util.List;

public class TagUtils {
    // tag的代表字符
    public static final Character hashChar = '#';  //普通文本中的tag前缀
    // tag的代表字符字符串
    public static final String tagPrefix = hashChar.toString();

    public static SpannableString buildTagSpan(Context context, String tagText, String tagPrefix, Drawable tagIcon, int textColor) {
        String formatText = tagPrefix + tagText;//带#的内容

        // The icon span covers only the prefix characters. For example, prefix "#" and text "work"
        // give "#work", with the icon on 0..1 and the colour on 1..5.
        int tagIconLength = tagPrefix.length();
        int emojiLength = formatText.length();

        SpannableString spannableString = new SpannableString(formatText);
        // 设置图标
        spannableString.setSpan(new MyImageSpan(tagIcon),
                0, tagIconLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置文字颜色
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, textColor)),
                tagIconLength, emojiLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置不可复制
        spannableString.setSpan(new TagNoCopySpan(),
                0, emojiLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    public static SpannableStringBuilder buildTagsText(Context context, List<TagData> tags,
            Drawable tagIcon) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A null list yields an empty builder rather than failing, the same result an empty list
        // gives.
        if (tags == null) {
            return builder;
        }
        for (TagData tag : tags) {
            SpannableString tagSpan = buildTagSpan(context, tag.getTag(),
                    tagPrefix, tagIcon, R.color.main);
            builder.append(tagSpan);
        }
        return builder;
    }

    public static Drawable loadTagIcon(Context context, int drawId) {
        Drawable icon = ContextCompat.getDrawable(context, drawId);
        int iconSize = UIUtils.dp2px(context, 16.0F);
        // A missing resource leaves icon null, and the null is returned unchanged without bounds.
        if(icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        return icon;
    }
}
