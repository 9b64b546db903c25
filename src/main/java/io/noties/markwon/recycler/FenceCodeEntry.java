/*
 * Binds commonmark fenced code blocks into recycler holders and caches each node's rendered
 * Spanned so later binds reuse it. bindHolder renders short literals inline. Literals longer than
 * 100 characters go to bindFencedCodeBlockAsync, which renders them on a single shared background
 * thread. Back on the main thread, it caches the result and rebinds only if the holder still
 * points at that node. Holder records its bound node and clears it on recycle, which is how stale
 * async results are dropped. A copy view, when configured, copies the raw literal of the node
 * stored in its tag.
 */
package io.noties.markwon.recycler;

import com.ralrolix.R;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.core.os.HandlerCompat;

import com.ralrolix.ui.utils.ClipboardUtils;
import com.ralrolix.utils.GrammarLocatorDef;

import io.noties.markwon.Markwon;
import io.noties.markwon.syntax.Prism4jSyntaxHighlight;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.markwon.utils.NoCopySpannableFactory;
import io.noties.prism4j.Prism4jFixScript;

import java.util.HashMap;
import java.util.Map;

import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.Node;

/**
 * 渲染代码块的 Entry, 较长的代码异步渲染
 *
 * @see #create(int, int, int, int)
 */
public class FenceCodeEntry extends MarkwonAdapter.Entry<FencedCodeBlock, FenceCodeEntry.Holder> {
    // 代码渲染线程
    private static final CodeRenderHandler codeRenderHandler = new CodeRenderHandler();

    /**
     * Rendered text per node, keyed by the node's own equals/hashCode. It is written by bindHolder
     * and by the main-thread callback of an async render, never by the render thread. clear and
     * clearNode are the only removals.
     */
    private final Map<Node, Spanned> cache = new HashMap<>();

    private final int layoutResId;
    private final int textViewIdRes;
    private final int languageTextIdRes;
    private final int copyCodeIdRes;

    public FenceCodeEntry(@LayoutRes int layoutResId,
                          @IdRes int textViewIdRes,
                          @IdRes int languageTextIdRes,
                          @IdRes int copyCodeIdRes) {
        this.layoutResId = layoutResId;
        this.textViewIdRes = textViewIdRes;
        this.copyCodeIdRes = copyCodeIdRes;
        this.languageTextIdRes = languageTextIdRes;
    }

    @NonNull
    public static FenceCodeEntry create(@LayoutRes int layoutResId,
                                        @IdRes int textViewIdRes,
                                        @IdRes int languageTextIdRes,
                                        @IdRes int copyCodeIdRes) {
        return new FenceCodeEntry(layoutResId, textViewIdRes, languageTextIdRes, copyCodeIdRes);
    }

    @Deprecated
    private CharSequence highlightCode(FencedCodeBlock fencedCodeBlock) {
        final Prism4jSyntaxHighlight syntaxHighlight = Prism4jSyntaxHighlight.create(
                new Prism4jFixScript(new GrammarLocatorDef()),
                Prism4jThemeDefault.create(0),
                "java"
        );
        String language = fencedCodeBlock.getInfo();
        String code = fencedCodeBlock.getLiteral();

        // 去掉末尾的一个\n
        if (!TextUtils.isEmpty(code) && code.endsWith("\n")) {
            code = code.substring(0, code.length()-1);
        }
        return syntaxHighlight.highlight(language, code);
    }

    /***
     * 异步渲染代码
     *
     * @param markwon    Markwon对象
     * @param holder     Holder
     * @param productRef 代码块
     */
    public void bindFencedCodeBlockAsync(@NonNull final Markwon markwon,
                                             @NonNull final Holder holder,
                                             @NonNull final FencedCodeBlock productRef) {

        // The holder serves as the message token, so an older render still queued for this holder
        // is dropped and each holder has at most one pending render. A render that is already
        // running is not stopped.
        codeRenderHandler.removeCallbacksAndMessages(holder);
        // A post made while another render is running waits 1000 ms first. During that wait, a
        // quick rebind of the same holder can still cancel it through the token above.
        HandlerCompat.postDelayed(codeRenderHandler, new Runnable() {
            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                // Runs on the render thread. If it throws, CodeRenderHandler logs the error,
                // nothing is cached and the holder keeps its current text.
                final Spanned spanned = markwon.render(productRef);
                ArchTaskExecutor.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is cached even if the holder has moved on, so the next bind
                        // of this node renders synchronously from the cache.
                        cache.put(productRef, spanned);
                        // This rebind now finds the node in the cache, so it does not go async
                        // again. It only runs if the holder is still bound to this node.
                        if (holder.boundNode == productRef) {
                            bindHolder(markwon, holder, productRef);
                        }
                    }
                });
            }
        }, holder, codeRenderHandler.getDelayMillis());
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void bindHolder(@NonNull Markwon markwon, @NonNull Holder holder, @NonNull FencedCodeBlock node) {
        // Recorded before any early return so the async callback can tell whether this holder
        // still shows this node.
        holder.boundNode = node;
        Spanned spanned = this.cache.get(node);

        if (spanned == null) {
            try {
                // 注1：文本长度超过100，则异步渲染
                if (node.getLiteral().length() > 100) {
                    bindFencedCodeBlockAsync(markwon, holder, node);
                    return;
                }

                spanned = markwon.render(node);
                this.cache.put(node, spanned);
            } catch (Throwable e) {
                Log.w("FencedCodeRender", "language: " + node.getInfo() + ", content: " + node.getLiteral(), e);
                return;
            }
        }

        // 设置复制内容
        if (holder.copyCodeView != null) {
            // The copy listener in Holder reads the node back from this tag.
            holder.copyCodeView.setTag(R.id.fenced_code_productRef_id, node);
        }

        // 设置语言
        if (holder.languageTextView != null) {
            holder.languageTextView.setText(node.getInfo());
        }

        markwon.setParsedMarkdown(holder.textView, spanned);
    }

    public void clearNode(FencedCodeBlock node) {
        this.cache.remove(node);
    }

    /**
     * Takes a pooled code block view when the parent is a MarkdownLayout with one to spare.
     */
    @NonNull
    @Override
    public Holder createHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The class hash serves as the pool key for MarkdownLayout; any other parent always
        // inflates a new view.
        int viewType = FencedCodeBlock.class.hashCode();
        View reusableView = parent instanceof MarkdownLayout ? ((MarkdownLayout) parent).getCacheItemView(viewType) : null;
        return createHolder(inflater, parent, viewType, reusableView);
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        holder.onViewRecycled();
    }

    @NonNull
    public Holder createHolder(@NonNull LayoutInflater inflater,
                               @NonNull ViewGroup parent,
                               int viewType,
                               @Nullable View reusableView) {

        final View view;
        if (reusableView == null) {
            view = inflater.inflate(layoutResId, parent, false);
        } else {
            view = reusableView;
        }

        return new Holder(textViewIdRes, languageTextIdRes, copyCodeIdRes, view);
    }

    /**
     * Holder class for {@link FenceCodeEntry}.
     *
     * @see FenceCodeEntry
     */
    public static class Holder extends MarkwonAdapter.Holder {

        final TextView textView;
        final TextView languageTextView;
        final View copyCodeView;
        FencedCodeBlock boundNode;

        /**
         * An id of 0 has a fixed meaning for each view. For the text view, the root view itself
         * must be a TextView or construction throws. For the language and copy views, they are
         * left null and bindHolder skips them.
         */
        public Holder(@IdRes int textViewIdRes,
                      @IdRes int languageTextIdRes,
                      @IdRes int copyCodeIdRes,
                      @NonNull View view) {
            super(view);

            TextView textView;

            if (textViewIdRes == 0) {
                // check provided `view` - if it is TextView use it
                if (view instanceof TextView) {
                    textView = (TextView) view;
                } else {
                    throw new IllegalStateException("TextView is not root of layout (specify TextView ID explicitly): " + view);
                }
            } else {
                textView = (TextView) requireView(textViewIdRes);
            }

            this.textView = textView;
            this.textView.setSpannableFactory(NoCopySpannableFactory.getInstance());


            TextView languageTextView;
            if (languageTextIdRes == 0) {
                languageTextView = null;
            } else {
                languageTextView = (TextView) requireView(languageTextIdRes);
            }
            this.languageTextView = languageTextView;

            View copyCodeView;
            if (copyCodeIdRes == 0) {
                copyCodeView = null;
            } else {
                copyCodeView = requireView(copyCodeIdRes);
                // Copies the raw literal, not the highlighted text. Clicks before any successful
                // bind find no FencedCodeBlock tag and do nothing.
                copyCodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object productRef = v.getTag(R.id.fenced_code_productRef_id);
                        if (productRef instanceof FencedCodeBlock) {
                            FencedCodeBlock codeBlock = ((FencedCodeBlock) productRef);

                            ClipboardUtils.copyToClipboard(v.getContext(), codeBlock.getLiteral());
                            Toast.makeText(v.getContext(), "已复制到剪切板", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            this.copyCodeView = copyCodeView;
        }

        /**
         * Clearing boundNode makes any async render still in flight for the old node skip its
         * rebind into this recycled holder.
         */
        public void onViewRecycled() {
            textView.setText("");
            boundNode = null;
        }

    }

    /**
     * 在单独的线程上渲染代码, 忙碌时延迟投递
     */
    public static class CodeRenderHandler extends Handler {
        /**
         * Written on the render thread around each message and read by getDelayMillis on whichever
         * thread posts.
         */
        private boolean isIdle = true;

        public CodeRenderHandler() {
            super(createLooper());
        }

        /**
         * Each handler starts its own thread. The static field above means all entries of this
         * class share that one thread, so blocks render one at a time.
         */
        private static Looper createLooper() {
            HandlerThread handlerThread = new HandlerThread("Code-Render-Thread");
            handlerThread.start();
            return handlerThread.getLooper();
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Catching here keeps the render thread's looper alive after a failing render, and
            // isIdle is always restored to true.
            isIdle = false;
            try {
                super.dispatchMessage(msg);
            } catch (Throwable e) {
                Log.w("FencedCodeRenderHandler", e);
            }
            isIdle = true;
        }

        /**
         * 空闲时不延迟, 否则延迟 1000ms
         */
        public int getDelayMillis() {
            return isIdle ? 0 : 1000;
        }
    }

}
