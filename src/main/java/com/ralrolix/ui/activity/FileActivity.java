/*
 * Base activity for picking documents to import. openFilePicker launches the system document
 * picker with request code 200, and onActivityResult collects the returned URIs. It drops any URI
 * whose reported size exceeds maxFileSize and passes the rest to handleSelectedFiles. That method
 * caps the count at maxFileCount, builds a KnowledgeItem per file from its display name and hands
 * each one to onFileReady, an empty hook for subclasses. The limits and MIME types are read from
 * MmkvManager when each instance is created, with built-in defaults when a stored value can't be
 * used. A second path opens a mini program through the IWXAPI SDK, behind a guide dialog until a
 * stored flag is set.
 */
package com.ralrolix.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.ralrolix.R;
import com.ralrolix.log.Event;
import com.ralrolix.manager.ConfigManager;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.WechatUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;

public class FileActivity extends BaseAct {

    /**
     * MIME types passed to the picker as EXTRA_MIME_TYPES, filled once by the instance initializer
     * from a comma-separated stored string.
     */
    public final String[] allowedMimeTypes;

    /**
     * Byte limit per file; NO_LIMIT (0) turns the size check off, and the default is 50 * 1024 *
     * 1024 = 52428800 bytes.
     */
    public long maxFileSize;
    /**
     * Maximum number of files taken from one selection; NO_LIMIT (0) disables the cap.
     */
    public int maxFileCount;
    public static final int NO_LIMIT = 0;

    {
        ConfigManager.getInstance().getClass();
        String size = MmkvManager.getInstance().getString("config.sdk.param.knowledge.upload.max.size");
        // The initializer runs before any constructor body, so the limits reflect the stored
        // config at the moment this activity is created; Long.parseLong throws on null or
        // non-numeric text, and any exception falls back to 50 MiB.
        long sizeParsed = 0;
        try {
            sizeParsed = Long.parseLong(size);
        }catch (Exception e){
            sizeParsed = 50 * 1024 * 1024L;
        }
        maxFileSize = sizeParsed;

        ConfigManager.getInstance().getClass();
        String num = MmkvManager.getInstance().getString("config.sdk.param.knowledge.upload.max.num");
        // Same pattern: a missing or unparsable count falls back to 10.
        int numParsed = 0;
        try {
            numParsed = Integer.parseInt(num);
        }catch (Exception e){
            numParsed = 10;
        }

        maxFileCount = numParsed;

        // 支持的文件类型
        ConfigManager.getInstance().getClass();
        String types = MmkvManager.getInstance().getString("config.sdk.param.knowledge.android.upload.file.types");
        String[] typesArray = null;
        // Splitting a null string throws, so a missing setting yields the five default types; a
        // stored "application/pdf,text/plain" becomes two entries, and spaces around commas are
        // not trimmed.
        try {
            typesArray = types.split(",");
        }catch (Exception e){
            typesArray = new String[]{
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/msword",
                    "application/pdf",
                    "text/markdown",
                    "text/plain"
            };
        }

        allowedMimeTypes = typesArray;
    }

    /**
     * Called once per accepted file with the prepared item and its URI; it does nothing here, so a
     * subclass must override it to use the file.
     */
    public void onFileReady(KnowledgeItem item, Uri uri) {
    }

    public void openWeChatMiniProgram() {
        // If the SDK handle is null or the app isn't installed, only a toast is shown.
        IWXAPI api = WechatUtils.getApi(this);
        if (api != null && api.isWXAppInstalled()) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // 小程序原始 ID（在小程序后台查看）
            req.userName = "YOUR_MINI_PROGRAM_ID";

            // 可选参数（启动小程序的页面路径）
            String pay = "/pages/main/main?uid=%s";
            String uuid = MmkvManager.getInstance().getString("uid");
            // The stored uid fills the %s, e.g. uid abc gives /pages/main/main?uid=abc;
            // String.format renders a null uid as the text null.
            req.path = String.format(pay,uuid);
            // 小程序版本：0-正式版，1-开发版，2-体验版
            req.miniprogramType = 0;

            api.sendReq(req);
        } else {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With maxFileCount 10 and 12 URIs, subList keeps the first 10 as a view over the same list
     * and a toast reports the limit; with NO_LIMIT every URI is processed.
     */
    public void handleSelectedFiles(ArrayList<Uri> selectedFiles) {
        // 检查文件数量限制
        List<Uri> files = selectedFiles;
        int size = selectedFiles.size();
        if (maxFileCount != NO_LIMIT && size > maxFileCount) {
            files = selectedFiles.subList(0, maxFileCount);
            Toast.makeText(this, "最多选择 " + maxFileCount + " 个文件", Toast.LENGTH_SHORT).show();
        }

        for (Uri uri : files) {
            // Each file gets its own try, so a failing URI is logged and skipped while the rest
            // still reach onFileReady.
            try {
                String fileName = getFileName(uri);
                KnowledgeItem item = new KnowledgeItem(fileName);
                item.setFileStatus(KnowledgeItem.FileStatus.NORMAL);
                item.setType("file");
                // The type is derived from the display name, so it depends on getFileName
                // returning a name with its extension.
                item.setFileType(KnowledgeItem.FileType.getFileTypeFromName(fileName));
                onFileReady(item, uri);
            } catch (Exception e) {
                Log.e("FileActivity", "Error processing file: " + e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 matches the request code used by openFilePicker; cancelled or other results are
        // ignored.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Limit in whole MiB, used only for the toast text, e.g. 52428800 / 1024 / 1024 =
                // 50; integer division rounds down.
                long maxSize = maxFileSize / 1024 / 1024;
                // A multi-selection arrives as ClipData and a single pick only through getData, so
                // ClipData is checked first.
                if (data.getClipData() != null) {
                    // 多选文件
                    int count = data.getClipData().getItemCount();
                    ArrayList<Uri> selectedFiles = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        Uri fileUri = data.getClipData().getItemAt(i).getUri();
                        if (isWithinSizeLimit(fileUri)) {
                            selectedFiles.add(fileUri);
                        }
                    }
                    // Fewer kept than returned means at least one file was over the size limit.
                    if (selectedFiles.size() < count) {
                        Toast.makeText(this, "仅支持导入" + maxSize + "M以内的文件", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("FileActivity", "Selected files: " + "多选 " + selectedFiles.size());
                    // Called even when the list is empty, in which case no items are produced.
                    handleSelectedFiles(selectedFiles);
                } else if (data.getData() != null) {
                    // 单选文件
                    Uri fileUri = data.getData();
                    ArrayList<Uri> selectedFiles = new ArrayList<>();
                    if (isWithinSizeLimit(fileUri)) {
                        selectedFiles.add(fileUri);
                    } else {
                        Toast.makeText(this, "仅支持导入" + maxSize + "M以内的文件", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("FileActivity", "Selected files: " + "单选 " + selectedFiles.size());
                    handleSelectedFiles(selectedFiles);
                }
            }
        }
    }

    /**
     * Returns false only when the provider reports a SIZE above a non-zero maxFileSize. A null
     * cursor, no rows, a missing column or any exception all count as within the limit, so files
     * of unknown size are accepted.
     */
    public final boolean isWithinSizeLimit(Uri uri) {
        try {
            String[] projection = {MediaStore.Files.FileColumns.SIZE};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = 0;
                    sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                    long fileSize = cursor.getLong(sizeIndex);
                    if (maxFileSize != NO_LIMIT && fileSize > maxFileSize) {
                        return false;
                    }
                }
            } finally {
                // Closed in finally so the cursor is released on the early return false as well.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs; otherwise, or when no name is found,
     * it uses the last path segment, e.g. /storage/docs/report.pdf gives report.pdf.
     */
    public final String getFileName(Uri uri) {
        String result = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    public void openFilePicker() {
        // ACTION_OPEN_DOCUMENT honours EXTRA_MIME_TYPES, so the picker offers only
        // allowedMimeTypes even though setType is a wildcard.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, allowedMimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The result arrives in onActivityResult with code 200; the returned boolean is only
            // logged.
            boolean b = startActivityIfNeeded(intent, 200);
            Log.d("FileActivity", "startActivityIfNeeded success = " + b);
        } catch (ActivityNotFoundException e) {
            // Fallback when no app handles OPEN_DOCUMENT: GET_CONTENT with multiple selection but
            // without the MIME filter, so any type can be picked on this path.
            intent = new Intent();
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityIfNeeded(intent, 200);
        }
    }

    /**
     * 显示导入微信文件的引导弹窗
     */
    public final void showWeChatImportGuide() {
        MmkvManager manager = MmkvManager.getInstance();
        boolean showed = false;
        try {
            showed = manager.mmkv.decodeBool("showedWeChatDialog", false);
        } catch (Throwable e) {
            // 读取失败时按未显示过处理
        }
        // While the flag is false, the guide dialog is shown and the mini program is not opened
        // here; what follows depends on the dialog's button listeners. This method reads the flag
        // but does not write it.
        if (!showed){
            Event.sendEvent("showWeChatImportGuide");
            CustomDialog customDialog = new CustomDialog(this);
            customDialog.setTitle("导入微信文件")
                    .setContent("即将跳转微信，您可以自主选择将某个微信聊天中的历史文件内容导入云笺知识库中。\n请放心，此过程不会给微信聊天发送任何内容")
                    .setContentPosition(3)
                    .initLeftBtn("取消")
                    .initRightBtn("去导入", getColor(R.color.mainColor))
                    .setLeftBtnListener(new NavigationClickListener(customDialog, 2))
                    .setRightBtnListener(new ConfirmClickListener(this, customDialog))
                    .show();
        }else {
            openWeChatMiniProgram();
        }
    }

}
