/*
 * Renders one knowledge entry as a card from the item_knowledge_card layout, filled from a
 * KnowledgeItem, a KnowledgeReference or a ReferenceData. Each public setData overload works out
 * its type-specific values and passes them to the shared updateDataUI. These values are the number
 * badge, icon placeholder, description text and whether a cover shows. updateDataUI then sets the
 * title, summary, type text and Glide-loaded images. The reference overloads then call
 * updateRightInteractive, which shows the trailing selector and sets one alpha across the content
 * views; the item overload hides the selector instead. updateStatus can override the type line
 * with a file status, so it belongs after setData.
 */
package com.ralrolix.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ralrolix.R;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;

public class KnowledgeCardView extends ConstraintLayout {

    private static final String TAG = "KnowledgeCardView";

    /**
     * Child views found once in initViews; every update method uses them without null checks, so
     * the layout must contain all these ids.
     */
    private TextView numberTv;
    private TextView titleTv;
    private TextView summaryTv;
    private TextView typeNameTv;
    private TextView typeDescTv;
    private TextView statusTv;
    private ImageView typeIconIv;
    private ImageView coverIv;
    private ImageView rightInteractiveIv;
    private View rightInteractiveView;

    public KnowledgeCardView(Context context) {
        this(context, null);
    }

    public KnowledgeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors chain here, so the layout is inflated exactly once per instance however the
     * view is created.
     */
    public KnowledgeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root and attach set to true puts the layout's children directly
        // under this ConstraintLayout, which is what the findViewById calls below search.
        LayoutInflater.from(context).inflate(R.layout.item_knowledge_card, this, true);

        numberTv = findViewById(R.id.tvNumber);
        titleTv = findViewById(R.id.tvTitle);
        summaryTv = findViewById(R.id.tvSummary);
        typeNameTv = findViewById(R.id.tvTypeName);
        typeDescTv = findViewById(R.id.tvTypeDesc);
        statusTv = findViewById(R.id.tv_status);
        typeIconIv = findViewById(R.id.ivTypeIcon);
        coverIv = findViewById(R.id.ivCover);
        rightInteractiveIv=findViewById(R.id.ivInteractive);
        rightInteractiveView=findViewById(R.id.groupLayout);
    }

    /**
     * Shows num in the badge with the yellow drawable and text colour for web sources, or the blue
     * pair otherwise; both branches set background and colour, so a reused card never keeps the
     * other style.
     */
    private void updateNumberTv(String num,boolean isWeb){
        numberTv.setText(num);
        numberTv.setVisibility(View.VISIBLE);
        if(isWeb){
            numberTv.setBackgroundResource(R.drawable.shape_knowledge_item_icon_web_yellow);
            numberTv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_knowledge_item_icon_yellow));
        }else{
            numberTv.setBackgroundResource(R.drawable.shape_knowledge_item_icon_normal_blue);
            numberTv.setTextColor(ContextCompat.getColor(getContext(),R.color.text_knowledge_item_icon_blue));
        }
    }

    /**
     * Fills the card from a stored item, with the number badge hidden. Only type "web" and type
     * "file" get a description: the creation time or the file size. Any other type leaves it
     * empty, which updateDataUI turns into a hidden description view.
     */
    public void setData(KnowledgeItem item) {
        if(item==null) return;

        boolean withCover = false;
        int placeholderRes = R.mipmap.img_content_normal1;
        String typeDesc = "";

        numberTv.setVisibility(View.GONE);
        String type=item.getType();
        if("web".equals(type)){
            typeDesc = item.getCreateTime();
        }else if(!"chat".equals(type) && "file".equals(type)){
            String fileSize = item.getFileSize();
            // A null or empty size counts as zero bytes; a non-numeric string makes Long.parseLong
            // throw NumberFormatException, which is not caught here.
            long sizeBytes=fileSize!=null && !fileSize.isEmpty() ? Long.parseLong(fileSize) : 0;
            // Sizes step by 1024 with two decimals: 1536 bytes gives 1536 / 1024.0 = 1.5, shown as
            // 1.50KB, while 5 bytes stays 5B. String.format uses the default locale, so the
            // decimal separator can vary.
            if (sizeBytes < 1024) {
                typeDesc = sizeBytes + "B";
            } else if (sizeBytes < 1024 * 1024) {
                typeDesc = String.format("%.2fKB", sizeBytes / 1024.0);
            } else if (sizeBytes < 1024 * 1024 * 1024) {
                typeDesc = String.format("%.2fMB", sizeBytes / (1024.0 * 1024));
            } else {
                typeDesc = String.format("%.2fGB", sizeBytes / (1024.0 * 1024 * 1024));
            }
            // Only files show a cover, and their icon placeholder comes from the file type instead
            // of the generic image.
            withCover = true;
            placeholderRes = KnowledgeItem.getFileIconResource(item.getFileType());
        }

        // The item's icon name fills the type name slot.
        updateDataUI(item.getName(),item.getSummary(),item.getIconName(),item.getIconUrl()
                ,placeholderRes,typeDesc,item.getCoverUrl(), R.mipmap.img_content_normal1,withCover);

        // Items never show the right-side selector, so both its icon and its group are hidden.
        rightInteractiveIv.setVisibility(GONE);
        rightInteractiveView.setVisibility(GONE);
    }

    /**
     * Shorthand that uses the generic image as both icon and cover placeholder.
     */
    private void updateDataUI(@NonNull String title,String summary,String typeName
            ,String smallIconURL,String typeDesc,String cover,boolean coverOn){
        updateDataUI(title,summary,typeName
                ,smallIconURL,R.mipmap.img_content_normal1,typeDesc,cover,R.mipmap.img_content_normal1,coverOn);
    }
    /**
     * Shared renderer for every setData overload. It hides the status line and shows the type name
     * first, undoing whatever updateStatus left on a reused card. It then sets the title and
     * summary, the type description and both images.
     */
    private void updateDataUI(@NonNull String title, String summary,
                              String typeName,String smallIconURL, int iconPlaceholderRs,
                              String typeDesc,
                              String cover, int coverPlaceholderRs,boolean coverOn){
        statusTv.setVisibility(View.GONE);
        typeNameTv.setVisibility(View.VISIBLE);
        titleTv.setText(title);
        adjustTitleLines(summary);

        typeNameTv.setText(typeName);
        if (TextUtils.isEmpty(typeDesc)) {
            typeDescTv.setVisibility(View.GONE);
            // Clearing the text matters because updateStatus later decides this view's visibility
            // from its text.
            typeDescTv.setText("");
        } else {
            typeDescTv.setVisibility(View.VISIBLE);
            typeDescTv.setText(typeDesc);
        }

        loadSmallIcon(smallIconURL, iconPlaceholderRs);
        loadCover(cover, coverPlaceholderRs,coverOn);
    }

    /**
     * Fills the card from a reference at position index. The badge shows the reference's own
     * number, or index + 1 when that number is 0, so number 0 at index 2 shows 3. Web references
     * get the yellow badge and yellow icon placeholder, only type "file" shows a cover, and the
     * publish time is the description.
     */
    public void setData(KnowledgeReference reference, int index, boolean showRightInteractive) {
        if (reference == null) {
            return;
        }

        updateNumberTv(String.valueOf(reference.getNo()==0?index+1:reference.getNo()),reference.isWebReference());

        // Determine type icon placeholder
        String type=reference.getType();
        int placeholderRes = reference.isWebReference() ?  R.mipmap.img_content_web_yellow : R.mipmap.img_content_normal1;
        boolean withCover="file".equals(type);
        updateDataUI(reference.getName(),reference.getSummary(),reference.getIconName(),reference.getIconUrl()
                ,placeholderRes,reference.getPublishTime(),reference.getCoverUrl(), R.mipmap.img_content_normal1,withCover);

        // The feedback flag sets the selected state only for non-web references; web ones are
        // selected when the id is non-empty.
        updateRightInteractive(showRightInteractive,reference.isWebReference()
                ,reference.getId(),reference.isFeedbackSelected());
    }


    /**
     * Set data from a web reference
     *
     * @param knowledgeInfo reference to show
     * @param position      Position in list; shown as position + 1
     */
    public void setData(final ReferenceData knowledgeInfo,final int position ,final boolean showRightInteractive) {
        if (null == knowledgeInfo) {
            return;
        }

        // Web references always get the yellow badge numbered position + 1, an empty icon URL with
        // the yellow web placeholder, and no cover.
        updateNumberTv(String.valueOf(position + 1),true);

        int iconPlaceholderRs = R.mipmap.img_content_web_yellow;
        int coverPlaceholderRs= R.mipmap.img_content_normal1;
        updateDataUI(knowledgeInfo.getTitle(),knowledgeInfo.getSummary(),
                knowledgeInfo.getSiteName(),"",iconPlaceholderRs,
                knowledgeInfo.getPublishTime(),knowledgeInfo.getCoverImageUrl(),coverPlaceholderRs,false);
        // Selection follows whether the knowledge id is non-empty; the feedback flag passed as
        // false is not read on the web path.
        updateRightInteractive(showRightInteractive,true,knowledgeInfo.getKnowledgeId(),false);
    }

    /**
     * Trades title lines for the summary: with no summary the title gets two lines and the summary
     * is hidden and cleared; otherwise the title is cut to one line and the summary is shown.
     */
    private void adjustTitleLines(String summary) {
        if (TextUtils.isEmpty(summary)) {
            // No summary - show title with 2 lines
            titleTv.setMaxLines(2);
            summaryTv.setVisibility(View.GONE);
            summaryTv.setText("");
        } else {
            // Summary present - show title with 1 line and summary
            titleTv.setMaxLines(1);
            summaryTv.setVisibility(View.VISIBLE);
            summaryTv.setText(summary);
        }
    }

    /**
     * Shows or hides the selector per easyData. For web data the icon is selected when id is
     * non-empty; otherwise it is selected when isH is true, which also dims the content. Alpha
     * starts at 1, so a hidden selector or an unselected entry restores full opacity on a reused
     * card.
     */
    public void updateRightInteractive(boolean easyData,boolean isWebData,String id,boolean isH) {
        rightInteractiveIv.setVisibility(easyData?VISIBLE:GONE);
        rightInteractiveView.setVisibility(easyData?VISIBLE:GONE);
        float iViewAlpha=1;
        if(easyData){
            if(isWebData){
                boolean isWS = !TextUtils.isEmpty(id);
                rightInteractiveIv.setSelected(isWS);
                rightInteractiveIv.setBackgroundResource(R.drawable.ic_select);
            }else{
                rightInteractiveIv.setBackgroundResource(R.drawable.shape_tv_transparent_border_deep_black_round_4);
                rightInteractiveIv.setSelected(isH);
                // Selected non-web entries fade to 0.3 alpha; unselected ones stay at 1.
                iViewAlpha = isH?0.3f:1f;
            }
        }

        // The same alpha goes to every content view, badge and status included, so the card fades
        // as a whole while the selector icon keeps full opacity.
        numberTv.setAlpha(iViewAlpha);
        titleTv.setAlpha(iViewAlpha);
        summaryTv.setAlpha(iViewAlpha);
        typeIconIv.setAlpha(iViewAlpha);
        typeNameTv.setAlpha(iViewAlpha);
        typeDescTv.setAlpha(iViewAlpha);
        statusTv.setAlpha(iViewAlpha);
        coverIv.setAlpha(iViewAlpha);
    }

    /**
     * Overlays the file processing state on the type line. Call it after setData, because the
     * default branch reads the description text that setData wrote. A null item, or a null status
     * in the switch, throws NullPointerException.
     */
    public void updateStatus(KnowledgeItem item){
        switch (item.getFileStatus()) {
            case NO_TEXT:
                statusTv.setText("未提取到文字");
                statusTv.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the type name's space in the layout while the
                // status shows in its place.
                typeNameTv.setVisibility(View.INVISIBLE);
                typeDescTv.setVisibility(View.GONE);
                statusTv.setTextColor(Color.parseColor("#F96161"));
                break;

            case PROCESSING:
                statusTv.setVisibility(View.VISIBLE);
                typeNameTv.setVisibility(View.INVISIBLE);
                typeDescTv.setVisibility(View.GONE);
                statusTv.setText("解析中");
                statusTv.setTextColor(Color.parseColor("#4B6EFE"));
                break;

            default:
                statusTv.setVisibility(View.GONE);
                typeNameTv.setVisibility(View.VISIBLE);
                // The description comes back only if setData left text in it, which is why
                // updateDataUI clears the text when empty.
                typeDescTv.setVisibility(TextUtils.isEmpty(typeDescTv.getText()) ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Load small type icon with placeholder
     */
    private void loadSmallIcon(@NonNull String smallIcon,int placeholderRes) {

        // Glide binds the request to this view's context and shows placeholderRes until the image
        // arrives.
        Glide.with(getContext())
                .load(smallIcon)
                .placeholder(placeholderRes)
                .into(typeIconIv);
    }

    private void loadCover(@NonNull String coverUrl, int placeholderRes,boolean coverOn) {
        // The cover is requested only when coverOn is true; otherwise the view is hidden and
        // nothing is loaded.
        if(coverOn){
            coverIv.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(coverUrl)
                    .placeholder(placeholderRes)
                    .into(coverIv);
        }else{
            coverIv.setVisibility(View.GONE);
        }
    }
}
