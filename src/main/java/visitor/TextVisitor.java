/*
 * Renders a Markdown text node into the span builder, either verbatim or by replacing each run of
 * adjacent citation marks with one numbered badge. visit builds a single regex from the reference
 * plugin's type names and walks its matches. Back-to-back marks share a group numbered from the
 * plugin's shared counter, and appendGroup writes the badge, adds its spans and records the group
 * on the plugin.
 */
package visitor;

import androidx.annotation.NonNull;

import com.ralrolix.ui.span.ReferenceClickableSpan;
import com.ralrolix.ui.span.ReferenceSpanData;
import com.ralrolix.ui.span.ReferenceSpanGroup;
import com.ralrolix.ui.span.ReferenceSpanPlugin;
import com.ralrolix.ui.span.ReferenceSpanType;
import com.ralrolix.ui.span.RoundedBackgroundSpan;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;

import org.commonmark.node.Text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text node visitor of the span plugins. Kind 1 (ReferenceSpanPlugin) turns citation marks
 * "[type:number]" (type being a span type's name, e.g. "[citation:2]") into clickable badges;
 * marks that follow each other form one group. Kind 0 (CustomSpanPlugin) writes the text as it is.
 */
public class TextVisitor implements MarkwonVisitor.NodeVisitor<Text> {
    public final AbstractMarkwonPlugin plugin;
    public final int kind;

    public TextVisitor(AbstractMarkwonPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull Text text) {
        String literal = text.getLiteral();
        SpannableBuilder builder = visitor.builder();
        // The cast runs only when kind is 1, because the or stops early; any other kind, or a
        // plugin with no types, copies the literal unchanged.
        if (kind != 1 || ((ReferenceSpanPlugin) plugin).spanTypes.isEmpty()) {
            builder.append(literal);
            return;
        }
        ReferenceSpanPlugin referencePlugin = (ReferenceSpanPlugin) plugin;
        StringBuilder names = new StringBuilder();
        for (ReferenceSpanType type : referencePlugin.spanTypes) {
            // Quoting makes regex characters in a name match literally; the names are joined with
            // "|" into one alternation.
            names.append(names.length() == 0 ? "" : "|").append(Pattern.quote(type.name));
        }
        Matcher matcher = Pattern.compile("\\[(" + names + "):(\\d+)]").matcher(literal);
        int last = 0;
        ReferenceSpanGroup group = null;
        while (matcher.find()) {
            // A gap since the previous match closes the open group, so "[citation:1][citation:2] x
            // [citation:3]" yields two groups, the first holding 1 and 2.
            if (group != null && matcher.start() != last) {
                appendGroup(referencePlugin, builder, group);
                group = null;
            }
            if (group == null) {
                builder.append(literal.substring(last, matcher.start()));
                group = new ReferenceSpanGroup(referencePlugin.counter.incrementAndGet());
            }
            // The regex matches only listed names, so this lookup returns the first type with that
            // name.
            ReferenceSpanType type = typeOf(referencePlugin, matcher.group(1));
            group.spans.add(new ReferenceSpanData(Integer.parseInt(matcher.group(2)), type));
            last = matcher.end();
        }
        if (group != null) {
            appendGroup(referencePlugin, builder, group);
        }
        builder.append(literal.substring(last));
    }

    private static ReferenceSpanType typeOf(ReferenceSpanPlugin plugin, String name) {
        for (ReferenceSpanType type : plugin.spanTypes) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * One badge per group, showing the first number, coloured by the first mark's type.
     */
    private static void appendGroup(ReferenceSpanPlugin plugin, SpannableBuilder builder, ReferenceSpanGroup group) {
        ReferenceSpanData first = group.spans.get(0);
        // Both spans cover exactly the digits appended between start and end.
        int start = builder.length();
        builder.append(String.valueOf(first.number));
        int end = builder.length();
        builder.setSpan(new RoundedBackgroundSpan(first.type.bgColor, first.type.textColor), start, end);
        builder.setSpan(new ReferenceClickableSpan(plugin.listener, group), start, end);
        plugin.spanGroups.add(group);
    }
}
