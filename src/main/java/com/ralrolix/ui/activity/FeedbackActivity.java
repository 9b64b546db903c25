/*
 * Feedback form that collects a required message, an optional phone number and up to four
 * pictures. pictures backs the adapter: selected entries are chosen images, and one unselected
 * entry without a file is the add slot, kept last while fewer than four are chosen. Tapping the
 * slot opens a permission dialog. onActivityResult checks and appends picked images and passes
 * each to uploadPicture, whose observers mark it uploaded (status 1, with a URL) or failed (status
 * 2). Submit requires the message, a valid phone if one is typed, and no picture at status 0 or 2.
 */
package com.ralrolix.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolix.R;
import com.ralrolix.model.PictureData;
import com.ralrolix.ui.adapter.PictureAdapter;
import com.ralrolix.ui.widget.CustomDialog;
import com.ralrolix.utils.UIUtils;
import com.ralrolix.utils.Utils;
import com.ralrolix.viewModel.FeedbackViewModel;
import com.ralrolix.viewModel.UploadViewModel;

import java.io.File;
import java.util.ArrayList;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

    public EditText feedbackEdit, phoneEdit;
    public Button submitButton;
    public RecyclerView pictureList;
    public Toolbar toolbar;
    public PictureAdapter pictureAdapter;
    /**
     * Backing list for the adapter: chosen pictures plus at most one add-slot entry, with at most
     * four files.
     */
    public final ArrayList<PictureData> pictures = new ArrayList<>();

    /**
     * Created on the first submit that passes validation, not in initData.
     */
    public FeedbackViewModel feedbackViewModel;

    /**
     * Created on the first upload.
     */
    public UploadViewModel uploadViewModel;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public final void initView() {
        // Seeds the list with the add slot, an entry that is unselected and has no file.
        PictureData addData = new PictureData();
        addData.setSelected(false);
        pictures.add(addData);
    }

    @Override
    public final void initData() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pictureList = findViewById(R.id.picture_list);
        submitButton = findViewById(R.id.feedback_submit_button);
        feedbackEdit = findViewById(R.id.feedback_edit);
        phoneEdit = findViewById(R.id.phone_edit);

        feedbackEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(view -> finish());

        pictureAdapter = new PictureAdapter(this);
        pictureList.setAdapter(pictureAdapter);
        // The adapter is given this list; the handlers below edit pictures and then call
        // notifyDataSetChanged.
        pictureAdapter.submitList(pictures);

        // Delete removes the tapped entry. If the adapter's last item is then a chosen picture, no
        // add slot is left, so one is appended. For example, deleting one of four pictures leaves
        // three and the slot returns. With two pictures and the slot, the slot is already last and
        // nothing is added.
        pictureAdapter.addOnItemChildClickListener(R.id.iv_del,(baseQuickAdapter, view, i) -> {
            PictureData data = baseQuickAdapter.getItems().get(i);
            pictures.remove(data);
            int index = pictureAdapter.getItemCount() - 1;
            PictureData item = baseQuickAdapter.getItems().get(index);
            if (item.isSelected()){
                PictureData addData = new PictureData();
                addData.setSelected(false);
                pictures.add(addData);
            }
            pictureAdapter.notifyDataSetChanged();
        });
        // Only the add slot reacts to a tap; tapping a chosen picture does nothing.
        pictureAdapter.addOnItemChildClickListener(R.id.iv_picture,(baseQuickAdapter, view, i) -> {
            PictureData item = baseQuickAdapter.getItems().get(i);
            if (!item.isSelected()){
                CustomDialog d = new CustomDialog(this);
                // PermissionClickListener, passed here, dismisses this dialog and requests image
                // read permission when it is clicked.
                Dialog permissionDialog = d.createPermissionDialog(this,new PermissionClickListener(this,d));
                permissionDialog.show();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a request-code-101 result that carries several Uris in ClipData or one Uri in
        // getData; anything else returns without changing the list.
        if (requestCode == 101){
            if (resultCode == RESULT_OK){
                if (data != null) {
                    if (data.getData() == null && data.getClipData() == null) {
                        return;
                    }
                    // Counts the pictures already chosen; the add slot has no file, so it is not
                    // counted.
                    int count = 0;
                    for (PictureData pictureData : pictures) {
                        if (pictureData.getFile() != null) {
                            count++;
                        }
                    }
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        Log.d("ralrolix_feedback", "count = " + count);
                        // The batch is all or nothing: 2 chosen plus 3 picked makes 5, which is
                        // over 4, so a toast is shown and nothing is added.
                        if (data.getClipData().getItemCount() + count > 4) {
                            UIUtils.showToast(this,"超出最大数量4个，请重新选择");
                            return;
                        }
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            boolean formatSuccess;
                            try {
                                String mimeType = getContentResolver().getType(uri);
                                formatSuccess = mimeType != null && mimeType.startsWith("image/");
                            } catch (Throwable e){
                                formatSuccess = false;
                            }
                            if (!formatSuccess) {
                                UIUtils.showToast(this,"请上传图片");
                                return;
                            }
                        }
                        // Drops the add slot so new pictures follow the existing ones; the slot is
                        // added back at the end if there is room.
                        ArrayList<PictureData> removeData = new ArrayList<>();
                        for (PictureData item : pictures) {
                            if (item.getFile() == null){
                                removeData.add(item);
                            }
                        }
                        pictures.removeAll(removeData);

                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();
                            File file = Utils.getFileFromUri(this, uri);
                            PictureData pictureData = new PictureData();
                            pictureData.setFile(file);
                            pictureData.setSelected(true);
                            // Status 0 marks the picture as uploading until an upload observer
                            // sets it to 1 or 2.
                            pictureData.setUpdateStatus(0);
                            pictures.add(pictureData);
                            // Each file starts its own upload, and results are matched back to it
                            // by File identity.
                            uploadPicture(file);
                        }
                    } else {
                        if (data.getData() == null) {
                            return;
                        }
                        // A single pick adds one picture, so with 4 already chosen the total of 5
                        // exceeds the limit.
                        int size = count+1;
                        if (size > 4) {
                            UIUtils.showToast(this,"超出最大数量4个，请重新选择");
                            return;
                        }
                        Uri uri = data.getData();
                        boolean formatSuccess;
                        try {
                            String mimeType = getContentResolver().getType(uri);
                            formatSuccess = mimeType != null && mimeType.startsWith("image/");
                        } catch (Throwable e){
                            formatSuccess = false;
                        }
                        if (!formatSuccess) {
                            UIUtils.showToast(this,"请上传图片");
                            return;
                        }
                        ArrayList<PictureData> removeData = new ArrayList<>();
                        for (PictureData item : pictures) {
                            if (item.getFile() == null){
                                removeData.add(item);
                            }
                        }
                        pictures.removeAll(removeData);

                        File file = Utils.getFileFromUri(this, data.getData());
                        PictureData pictureData = new PictureData();
                        pictureData.setFile(file);
                        pictureData.setSelected(true);
                        pictureData.setUpdateStatus(0);
                        pictures.add(pictureData);
                        uploadPicture(file);
                    }
                    // Restores the add slot only below four entries. For example, 1 existing plus
                    // 2 new gives 3 pictures and the slot, while 4 pictures leave no slot.
                    if (pictures.size() < 4){
                        PictureData addData = new PictureData();
                        addData.setSelected(false);
                        pictures.add(addData);
                    }
                    pictureAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == submitButton){
            // 手机号选填，填写时需为11位大陆手机号
            String phone = phoneEdit.getText().toString().trim();
            // The regex requires a 1, then a digit from 3 to 9, then nine more digits; the check
            // runs on the trimmed text.
            if (!TextUtils.isEmpty(phoneEdit.getText()) && (phone.length() != 11 || !phone.matches("^1[3456789]\\d{9}$"))){
                UIUtils.showToast(this,"请填写正确的手机号码");
                return;
            }
            String content = feedbackEdit.getText().toString();
            String mobilePhone = phoneEdit.getText().toString();
            // An empty message shows a toast instead of submitting.
            if (!TextUtils.isEmpty(content)){
                ArrayList<String> uploadImages = new ArrayList<>();
                // Any chosen picture still uploading (0) or failed (2) blocks the whole submit;
                // uploaded pictures with a URL are collected in list order.
                for (int i = 0; i < pictures.size(); i++) {
                    PictureData item = pictures.get(i);
                    if (item.isSelected()){
                        if (item.getUpdateStatus()==0 || item.getUpdateStatus()==2){
                            UIUtils.showToast(this, "照片上传中或上传失败，请稍后或处理后重试");
                            return;
                        }
                        if (item.isSelected() && !TextUtils.isEmpty(item.getUrlFile())){
                            uploadImages.add(item.getUrlFile());
                        }
                    }
                }
                try {
                    // The view model and its observers are set up once, on the first submit that
                    // passes validation, so repeated submits do not add more observers.
                    if (feedbackViewModel == null){
                        feedbackViewModel = new ViewModelProvider(this).get(FeedbackViewModel.class);
                        feedbackViewModel.getFeedbackResult().observe(this, item -> {
                            // Only a success is posted here; failures go to the error observers.
                            if (item != null) {
                                UIUtils.showToast(this, "感谢反馈");
                                // On success the app opens HomeActivity and this screen finishes.
                                startActivity(new Intent(this,HomeActivity.class));
                                finish();
                            }
                        });
                        feedbackViewModel.getError().observe(this,(item)->{
                            UIUtils.showToast(this, "网络异常");
                        });
                        feedbackViewModel.getInvalidInfo().observe(this,(item)->{
                            UIUtils.handleInvalidInfo(this, item);
                        });
                    }
                    // Any exception while setting up or sending is swallowed, leaving the form as
                    // it is.
                    feedbackViewModel.feedbackRequest(mobilePhone,content, uploadImages);
                }catch (Throwable ignore){
                }
            } else {
                UIUtils.showToast(this,"请填写您的建议与反馈");
            }
        }
    }

    /**
     * Matches by File identity, not by path, and only while uploading. Returns -1 when nothing
     * matches.
     */
    public final int findPictureIndex(File file){
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).getFile() != null && pictures.get(i).getFile() == file && pictures.get(i).getUpdateStatus() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Observers are registered once. Each result carries its file and goes to the picture still
     * uploading that file (findPictureIndex).
     */
    public final void uploadPicture(File file){
        try {
            if (uploadViewModel == null){
                uploadViewModel = new ViewModelProvider(this).get(UploadViewModel.class);
                uploadViewModel.getUploadSuccessLiveData().observe(this,(item)->{
                    // item.first is the uploaded URL and item.second is the File that was sent. A
                    // negative index means the picture was deleted or already resolved, so the
                    // result is dropped.
                    int index = findPictureIndex(item.second);
                    if (index < 0) return;
                    PictureData picture = pictures.get(index);
                    picture.setUpdateStatus(1);
                    picture.setUrlFile(item.first);
                    pictureAdapter.notifyDataSetChanged();
                });
                uploadViewModel.getErrorMessageLiveData().observe(this,(s)->{
                    int index = findPictureIndex(s.second);
                    // Failure sets status 2, which blocks submit until that picture is deleted.
                    if (index >= 0) pictures.get(index).setUpdateStatus(2);
                    pictureAdapter.notifyDataSetChanged();
                    // s.first is an optional message, shown as a toast only when it is non-empty.
                    if (!TextUtils.isEmpty(s.first)){
                        UIUtils.showToast(this,s.first);
                    }
                });
                uploadViewModel.getInvalidInfo().observe(this,(item)->{
                    int index = findPictureIndex(item.second);
                    if (index >= 0) pictures.get(index).setUpdateStatus(2);
                    pictureAdapter.notifyDataSetChanged();
                    UIUtils.handleInvalidInfo(this, item.first);
                });
            }
            // Each call sends one file; an exception here is swallowed and leaves the picture at
            // status 0.
            uploadViewModel.uploadImage(file);
        } catch (Throwable e){
        }
    }
}
