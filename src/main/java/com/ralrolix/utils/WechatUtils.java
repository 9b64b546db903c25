/*
 * Wraps the WeChat open SDK for three outbound actions: asking for login authorization, sharing a
 * bitmap as an image message, and sharing a webpage link. Each action first calls getApi, which
 * lazily creates and registers one process-wide IWXAPI kept in a public static field. When the
 * WeChat app is not installed, each action shows a toast and sends nothing. Image sharing writes
 * the bitmap as a PNG under the app's external files directory and exposes it through a
 * FileProvider content URI that the WeChat package may read, with a 150x150 thumbnail attached.
 * toPngBytes produces the thumbnail bytes for both share methods and recycles the bitmap it is
 * given.
 */
package com.ralrolix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ralrolix.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class WechatUtils {

    /**
     * Shared by all callers; getApi sets it once and nothing in this class resets it.
     */
    public static IWXAPI api;
    /**
     * The first call creates the client with the given context and registers the app id literal on
     * it. Later calls return that same instance whatever context they pass.
     */
    public static IWXAPI getApi(Context context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, "wxbf92c89eb06a33d3", false);
            api.registerApp("wxbf92c89eb06a33d3");
        }
        return api;
    }

    public static void sendAuthRequest(Context context, String state) {
        IWXAPI api = getApi(context);
        // The toast asks the user to install the WeChat client first; no request is sent in that
        // case.
        if (api == null || !api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info authorization, and the caller's state string is copied into
        // the request unchanged.
        req.scope = "snsapi_userinfo";
        req.state = state;
        api.sendReq(req);
    }

    public static void shareImage(Bitmap bitmap, AppCompatActivity activity, int scene, String transaction) {
        IWXAPI api = WechatUtils.getApi(activity);
        if (api == null || !api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // --- 创建 WXImageObject 并设置 imagePath ---
        WXImageObject imageObject = new WXImageObject();

        // 2. 生成唯一的、有意义的图片文件名 (带 .png 扩展名)
        //    可以使用时间戳和 UUID 组合
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name is a timestamp to the second plus the first 8 characters of a random UUID, so
        // two shares within the same second still get distinct file names.
        String uniqueFileName = timeStamp + "_" + UUID.randomUUID().toString().substring(0, 8) + ".png";

        String imagePath = null;

        // 3. 获取应用外部文件目录下的指定子目录
        File externalFilesDir = activity.getExternalFilesDir(null);
        // If external storage is unavailable, or if the directory cannot be created below,
        // imagePath stays null and the message is still sent with only the thumbnail.
        if (externalFilesDir == null) {
            Log.e("ImageUtils", "External files directory not available.");
        } else {
            File shareDir = new File(externalFilesDir, "shareData");
            // mkdirs is only tried when the directory is missing, so an existing directory goes
            // straight to saving.
            if (!shareDir.exists() && !shareDir.mkdirs()) {
                // 创建失败，记录日志
                Log.e("ImageUtils", "Failed to create directory: " + shareDir.getAbsolutePath());
            } else {
                File imageFile = new File(shareDir, uniqueFileName);
                Uri imageUri = null;
                boolean success = false;

                // 4. 将 Bitmap 保存为 PNG 文件
                try {
                    boolean compressed;
                    try (OutputStream fos = new FileOutputStream(imageFile)) {
                        // compress reports failure through its return value rather than by
                        // throwing, so success comes from that value and is only set once the
                        // stream has closed.
                        compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // 100 表示质量 (PNG是无损的)
                        fos.flush();
                    }
                    success = compressed;
                } catch (IOException e) {
                    Log.e("ImageUtils", "IOException while saving bitmap: " + e.getMessage(), e);
                } catch (Exception e) {
                    Log.e("ImageUtils", "Exception while saving bitmap: " + e.getMessage(), e);
                    // 捕获其他可能的异常
                }

                if (success) {
                    // 5. 使用 FileProvider 获取 URI
                    // 注意: 这里的 "com.ralrolix.fileprovider" 必须与 AndroidManifest.xml 中的 authorities 完全一致
                    try {
                        imageUri = FileProvider.getUriForFile(
                                activity,
                                "com.ralrolix.fileprovider",
                                imageFile);

                        // Grants read access to this one URI to the WeChat package, which reads
                        // the image through the content URI rather than through a file path.
                        activity.grantUriPermission(
                                "com.tencent.mm",
                                imageUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );

                    } catch (IllegalArgumentException e) {
                        // 通常是因为 FileProvider 配置错误（authorities 不匹配或 file_provider_paths.xml 配置不正确）
                        Log.e("ImageUtils", "FileProvider error: Check authority and file_provider_paths.xml. " + e.getMessage(), e);
                        // The saved file is removed and imageUri stays null, so imagePath ends up
                        // null.
                        imageFile.delete();
                    }
                } else {
                    Log.e("ImageUtils", "Failed to compress bitmap to file: " + imageFile.getAbsolutePath());
                    // 保存失败，删除可能创建的不完整文件
                    imageFile.delete();
                }

                // imagePath holds the content URI string, not a filesystem path.
                imagePath = imageUri != null ? imageUri.toString() : null;
            }
        }

        // 6. 设置 WXImageObject
        imageObject.imagePath = imagePath;
        // --- WXImageObject 设置完成 ---

        // --- 构造 WXMediaMessage ---
        WXMediaMessage wxMediaMessage = new WXMediaMessage(imageObject);
        // --- WXMediaMessage 构造完成 ---

        int targetWidth = 150;
        int targetHeight = 150;
        // The thumbnail is scaled to a fixed 150x150 whatever the source aspect ratio. The
        // caller's bitmap is recycled straight after, so callers must not use it once shareImage
        // returns.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        bitmap.recycle();

        // toPngBytes also recycles thumbBmp.
        wxMediaMessage.thumbData = WechatUtils.toPngBytes(thumbBmp);

        // --- 构造 SendMessageToWX.Req ---
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = wxMediaMessage;
        req.scene = scene;

        // The result of sendReq is dropped here, whereas shareWebpage returns it.
        api.sendReq(req);
    }

    /**
     * Returns false when WeChat is missing; otherwise returns the result of sendReq.
     */
    public static boolean shareWebpage(Context context, String url, String title, String content, String transaction, int wxScene) {
        IWXAPI wxapi = WechatUtils.getApi(context);
        if (wxapi == null || !wxapi.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
            return false;
        }
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;

        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = content;
        // If decoding or compressing the app icon fails, the stack trace is printed and the link
        // is sent without thumbData.
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
            wxMediaMessage.thumbData = WechatUtils.toPngBytes(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = wxMediaMessage;
        req.scene = wxScene;
        return wxapi.sendReq(req);
    }

    /**
     * Compresses at quality 100 into memory, then recycles the input, so callers must not reuse
     * the bitmap they pass. Closing a ByteArrayOutputStream does nothing, and any exception from
     * it is only printed.
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bitmap.recycle();
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
