/*
 * A Markwon plugin that holds a TableEntryTheme and registers the GFM tables extension with the
 * parser, so table markdown is parsed into TableBlock nodes. Each create overload reaches a theme
 * from one of four sources: a context, an existing TablePlugin's theme, a TableTheme, or a builder
 * filled by a ThemeConfigure callback.
 */
package io.noties.markwon.recycler.table;

import android.content.Context;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;

import java.util.Collections;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;

@SuppressWarnings("WeakerAccess")
public class TableEntryPlugin extends AbstractMarkwonPlugin {

    @NonNull
    public static TableEntryPlugin create(@NonNull Context context) {
        return create(TableTheme.create(context));
    }

    @NonNull
    public static TableEntryPlugin create(@NonNull TablePlugin tablePlugin) {
        return create(tablePlugin.theme());
    }

    @NonNull
    public static TableEntryPlugin create(@NonNull TableTheme tableTheme) {
        return new TableEntryPlugin(TableEntryTheme.create(tableTheme));
    }

    @NonNull
    public static TableEntryPlugin create(@NonNull TablePlugin.ThemeConfigure themeConfigure){
        // A fresh TableTheme.Builder is filled by the callback and passed straight to the
        // TableEntryTheme constructor, with no build step here.
        TableTheme.Builder builder = new TableTheme.Builder();
        themeConfigure.configureTheme(builder);
        return new TableEntryPlugin(new TableEntryTheme(builder));
    }

    private final TableEntryTheme theme;

    public TableEntryPlugin(@NonNull TableEntryTheme theme) {
        this.theme = theme;
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        builder.extensions(Collections.singleton(TablesExtension.create()));
    }

    @NonNull
    public TableEntryTheme theme() {
        return theme;
    }
}
