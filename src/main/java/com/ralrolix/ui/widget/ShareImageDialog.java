/*
 * Turns a base64 image from a share response into a bitmap and shows it full screen with options
 * to send it to a WeChat friend, post it to Moments, or save it to the gallery. The constructor
 * decodes the image and reads shareId, onCreate wires the layout and buttons, and onStart loads
 * the bitmap into the preview with Glide. Every button runs handleShare with a local type code and
 * then dismisses. If decoding yields no bitmap, the preview stays empty and every share or save
 * does nothing.
 */
package com.ralrolix.ui.widget;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ralrolix.R;
import com.ralrolix.utils.ImageUtils;
import com.ralrolix.utils.WechatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class ShareImageDialog extends Dialog {
    private final AppCompatActivity activity;
    /**
     * Null when the bytes do not decode to an image; handleShare and onStart check for this.
     */
    private final Bitmap shareBitmap;
    private final String shareId;

    public ShareImageDialog(AppCompatActivity activity, JSONObject jsonObject) {
        super(activity, R.style.share_image_dialog);
        this.activity = activity;
        // base64 图片转换为 bitmap
        String shareImgStr = jsonObject.optString("shareImg", "");
        // Drops everything up to the first comma, so "data:image/png;base64,AAAA" keeps "AAAA";
        // with no comma, indexOf gives -1 and the whole string is kept.
        String base64String = shareImgStr.substring(shareImgStr.indexOf(",") + 1);
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and no alpha, so a 1080x1920 image takes 4,147,200
        // bytes instead of 8,294,400 in ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        this.shareBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);
        shareId = jsonObject.optString("shareId", "");
        WechatUtils.getApi(activity);// 注册
    }

    /**
     * These codes are local to this dialog and differ from ShareDialog's. handleShare maps them to
     * 0 and 1 for WechatUtils.
     */
    public static final int WECHAT_FRIEND = 1;// 微信好友
    public static final int WECHAT_MOMENTS = 2;// 朋友圈

    private ImageView ivShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_image);
        // Assigned here so that onStart, which runs after onCreate, has a target for Glide.
        ivShare = findViewById(R.id.iv_share);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The dialog covers the whole screen and dims what is behind it by half.
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
        initClickEvents();
    }

    /**
     * 初始化按钮事件
     */
    private void initClickEvents() {
        // 关闭按钮
        ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
        // Each option runs handleShare and then dismisses, whether or not the share succeeds.
        iv_close.setOnClickListener(this::closeDialog);
        LinearLayout llWechatFriend = findViewById(R.id.ll_wechat_friend);
        // 微信好友
        llWechatFriend.setOnClickListener(this::shareToWechatFriend);
        LinearLayout llWechatMoments = findViewById(R.id.ll_wechat_moments);
        // 朋友圈
        llWechatMoments.setOnClickListener(this::shareToWechatMoments);
        LinearLayout llSaveImage = findViewById(R.id.ll_save_image);
        // 保存图片
        llSaveImage.setOnClickListener(this::saveImage);
    }

    private void closeDialog(View view) {
        dismiss();
    }

    /**
     * 处理分享
     * type 分享类型（1-微信好友，2-朋友圈，3-保存图片）
     */
    private void handleShare(int type) {
        // Without a decoded bitmap, every share type, saving included, returns silently.
        if (shareBitmap == null) {
            return;
        }
        if (type == WECHAT_FRIEND) {
            // 分享微信好友
            WechatUtils.shareImage(shareBitmap, activity, 0, shareId);
        } else if (type == WECHAT_MOMENTS) {
            // 分享到朋友圈
            WechatUtils.shareImage(shareBitmap, activity, 1, shareId);
        } else if (type == 3) {
            AppCompatActivity context = activity;
            // 保存到相册
            Bitmap imageBitmap = shareBitmap;
            // 生成唯一文件名
            String filename = "pic_" + System.currentTimeMillis();
            boolean saved = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Files go under Pictures/Ralrolix in shared storage.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Ralrolix");

                ContentResolver resolver = context.getContentResolver();
                // A null Uri from insert leaves saved false, so the toast reports failure.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        // Quality 100 is the JPEG maximum; saved is true only when compress
                        // reports success, and an IOException leaves it false.
                        saved = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        ImageUtils.getPathFromUri(context, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Android 9 及以下使用传统方式
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // File joins parent and child, so the leading slash still yields
                // Pictures/Ralrolix/<name>.jpg.
                File file = new File(picturesDir, "/Ralrolix/" + filename + ".jpg");

                // Creates Pictures/Ralrolix on the first save.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                try (FileOutputStream out = new FileOutputStream(file)) {
                    saved = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // 通知媒体库刷新
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(file));
                    context.sendBroadcast(mediaScanIntent);

                    // The authority must match a FileProvider declared under the package name plus
                    // ".fileprovider", or getUriForFile throws.
                    Uri imageUri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider", file);
                    imageUri.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 显示成功提示
            Toast.makeText(activity, saved ? "图片保存成功" : "图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 微信好友分享
     */
    private void shareToWechatFriend(View view) {
        // Code 1 is WECHAT_FRIEND in this dialog's numbering.
        handleShare(1);
        // 关闭弹窗
        dismiss();
    }

    /**
     * 朋友圈分享
     */
    private void shareToWechatMoments(View view) {
        // Code 2 is WECHAT_MOMENTS here, which handleShare maps to the Moments scene value 1.
        handleShare(2);
        // 关闭弹窗
        dismiss();
    }

    /**
     * 保存图片
     */
    private void saveImage(View view) {
        // Code 3 selects the save branch; the dialog closes even when saving fails.
        handleShare(3);
        // 关闭弹窗
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the dialog starts; centerInside keeps the aspect ratio and
        // RoundedCorners(30) rounds the corners by 30 pixels.
        if (shareBitmap != null) {
            Glide.with(activity)
                    .load(shareBitmap)
                    .centerInside()// 保持原图比例
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                    .into(ivShare);
        }
    }
}
