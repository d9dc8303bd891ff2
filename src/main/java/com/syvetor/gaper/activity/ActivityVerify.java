/*
 * Lets the user take a photo and submit it for verification, showing the current verification
 * state stored in sp. Tapping the verify panel checks the runtime permissions, then opens the
 * ISNav camera. The captured image comes back in onActivityResult, is scaled to 1024 pixels,
 * Base64-encoded into photo, and sent by VerifyUser. The is_blocked extra changes the ending: at
 * 0, success shows a toast and the page closes; at 1, a confirmation dialog appears and user info
 * is cleared through MarketUtils.ClearUserInfo, which onDestroy also calls.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.DoubleUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.utils.PictureCompressUtil;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISCameraConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityVerify extends ActivityBase implements View.OnClickListener {

    /**
     * Matches the permission request to its callback in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Matches the camera screen's result in onActivityResult.
     */
    private static final int REQUEST_CAMERA_CODE = 1;

    private Context mContext;

    private LinearLayout layout_verify;
    private TextView tv_verify;
    private ImageView img_verify;

    /**
     * The Base64 image that VerifyUser sends; it must be filled before each VerifyUser call.
     */
    private String photo;
    private int is_blocked; // 为1时退出页面会清除用户信息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_verify);
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(parentLayout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.verify_title));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        mContext = this;

        initParam();
        initView();
        setView();
    }

    @Override
    protected void onDestroy() {
        // This runs whichever way the page closes, including back and the top-left button, so a
        // page opened with is_blocked 1 always calls ClearUserInfo on exit.
        if (is_blocked == 1) {
            MarketUtils.ClearUserInfo(sp);
        }

        super.onDestroy();
    }

    private void initParam() {
        // A missing extra defaults to 0, which gives the toast-and-finish behaviour after a
        // successful submission.
        is_blocked = getIntent().getIntExtra("is_blocked", 0);
    }

    private void initView(){
        layout_verify = findViewById(R.id.layout_verify);
        tv_verify = findViewById(R.id.tv_verify);
        img_verify = findViewById(R.id.img_verify);
        layout_verify.setOnClickListener(this);
    }

    private void setView(){
        // Only the values 0–3 of "verified" are handled. State 1 makes the panel unclickable and
        // shows img_verify. Any other value leaves the layout's defaults unchanged.
        if (sp.getInt("verified", 0) == 0) {
            layout_verify.setBackgroundResource(R.drawable.joinus_bg);
            tv_verify.setText(getResources().getString(R.string.verify_tip_6));
            layout_verify.setClickable(true);
            img_verify.setVisibility(View.GONE);
        } else if (sp.getInt("verified", 0) == 1) {
            layout_verify.setBackgroundResource(R.drawable.verify_bg);
            tv_verify.setText(getResources().getString(R.string.verify_tip_7));
            layout_verify.setClickable(false);
            img_verify.setVisibility(View.VISIBLE);
        } else if (sp.getInt("verified", 0) == 2) {
            layout_verify.setBackgroundResource(R.drawable.verify_bg_1);
            tv_verify.setText(getResources().getString(R.string.verify_tip_8));
            layout_verify.setClickable(true);
            img_verify.setVisibility(View.GONE);
        } else if (sp.getInt("verified", 0) == 3) {
            layout_verify.setBackgroundResource(R.drawable.verify_bg_1);
            tv_verify.setText(getResources().getString(R.string.verify_tip_9));
            layout_verify.setClickable(true);
            img_verify.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects files whose type MarketUtils.GetPictureType cannot name, shows a toast for them, and
     * does nothing if the file is missing. Otherwise it scales and encodes the image and submits
     * it.
     */
    private void OperatePicture(String path) {
        String type = MarketUtils.GetPictureType(path);
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(mContext, "未能识别的图片", Toast.LENGTH_SHORT).show();
        } else {
            File mFile = new File(path);
            if (mFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                int picWidth = bitmap.getWidth();
                int picHeight = bitmap.getHeight();
                int scaledWidth;
                // Width is capped at 1024: a 2048-pixel image becomes 1024 wide, while an
                // 800-pixel image keeps 800. Height is scaled by DoubleUtils.div(scaledWidth,
                // picWidth).
                if (picWidth > 1024) {
                    scaledWidth = 1024;
                } else {
                    scaledWidth = picWidth;
                }
                int scaledHeight = (int)(picHeight * DoubleUtils.div(scaledWidth, picWidth));
                Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, scaledHeight);
                photo = MarketUtils.bitmapToBase64(resizeBmp);
                VerifyUser();
            }
        }
    }

    /**
     * 实名认证
     */
    private void VerifyUser(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        // Sends the session token and the encoded photo; the response carries no body, so success
        // is signalled by onSuccess alone.
        ApiClient.getApiService().verifyUser(token, photo).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                if (is_blocked == 0) {
                    Toast toast = Toast.makeText(mContext, getResources().getString(R.string.profile_verify_tips), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // finish is posted 1000 ms later, so the page closes one second after the
                    // centered toast appears.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            finish();
                        }
                    }, 1000);
                } else {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.verify_tip_10));
                    builder.setMessage(getResources().getString(R.string.verify_tip_11));
                    // The positive button clears user info, dismisses the dialog and closes the
                    // page; onDestroy then calls ClearUserInfo once more because is_blocked is 1.
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MarketUtils.ClearUserInfo(sp);
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.create().show();
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // After the dialog is stopped, failure handling is left to BaseCallback, and the
                // user can tap the panel to try again.
                super.onFail(call, t, response);
            }
        });
    }

    private void showCameraAction() {
        //在 6.0 或者以上系统中，READ_EXTERNAL_STORAGE 是需要我们动态获取的权限
        //需要对系统SDK进行判断处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // When every permission is already granted, the camera opens without prompting.
            if (mPermissionList.size() == 0) {
                choisePicture();
            } else {
                //把List 转化成数组
                String[] permissions = new String[mPermissionList.size()];
                mPermissionList.toArray(permissions);
                //申请权限
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }
    }

    /**
     * 调用相机拍摄图片
     */
    private void choisePicture() {
        // Cropping is turned off, and the camera returns its file path in the "result" extra with
        // REQUEST_CAMERA_CODE.
        ISCameraConfig config = new ISCameraConfig.Builder()
                .needCrop(false)
                .build();
        ISNav.getInstance().toCameraActivity(this, config, REQUEST_CAMERA_CODE);
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page and consumes the event; every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == layout_verify){
            // State 3 leaves the panel clickable in setView, but taps are ignored here, so state 3
            // cannot start a new capture.
            if (sp.getInt("verified", 0) != 3) {
                showCameraAction();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a missing Intent is ignored, and no request is sent.
        if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            Bitmap bitmap = MarketUtils.openImage(path);
            // Scales the captured bitmap with bounds of 1024 by 1024 before encoding, to limit the
            // upload size.
            Bitmap mResizeBitmap = new PictureCompressUtil().ratio(bitmap, 1024, 1024);
            photo = MarketUtils.bitmapToBase64(mResizeBitmap);
            VerifyUser();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // The camera opens only if every requested permission was granted; one denial ends
                // the flow silently until the panel is tapped again.
                if (grantResults != null && grantResults.length > 0) {
                    boolean is_all = true;
                    for (int i = 0; i < grantResults.length; i++){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            is_all = false;
                            break;
                        }
                    }
                    if (is_all){
                        choisePicture();
                    }
                }
                break;
        }
    }
}
