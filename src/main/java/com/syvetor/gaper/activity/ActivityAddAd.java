/*
 * Screen for creating, editing or deleting one ad with a title, a text and an optional picture.
 * onCreate builds the layout through ActivityBase and reads an AdInfo extra. If the extra is
 * present the screen is in edit mode (type 2, delete button shown, save label); if it is absent
 * the screen is in create mode (type 1, post label). Tapping the picture checks permissions, opens
 * a camera-or-gallery chooser, and onActivityResult passes the chosen path to OperatePicture.
 * OperatePicture shows a preview and stores an encoded thumbnail with its size. The done button
 * checks both fields and then calls SendAd or UpdateAd, while delete asks for confirmation first.
 * Every successful request broadcasts a refresh or delete action and closes the screen.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoisePicture;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.DoubleUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityAddAd extends ActivityBase implements View.OnClickListener {
    private EditText et_title,et_content;
    private ImageView img_pic;
    private TextView tv_done,tv_del;
    private int type;//1：添加 2：修改
    private AdInfo model;
    private String title,content;
    /**
     * pic_width and pic_height stay 0 and photo stays null until OperatePicture succeeds, so a
     * request sent without a new picture carries those values. is_delete_photo keeps its initial 0
     * in every update sent from here.
     */
    private int ads_id,pic_width = 0,pic_height = 0,is_delete_photo=0;
    private String photo;
    private Context mContext;
    /**
     * Request codes for the gallery and camera pickers; onActivityResult tells the two results
     * apart by these codes.
     */
    private static final int REQUEST_LIST_CODE=0;
    private static final int REQUEST_CAMERA_CODE=1;
    /**
     * Request code for the runtime permission dialog, checked in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, or the platform throws. The
        // header is configured before super.onCreate runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addad);
        LinearLayout layout=(LinearLayout)findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.ads));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);
        this.mContext = this;
        initParam();
        initView();
        // The AdInfo extra selects edit mode. Its ads_id is kept for the update and delete calls,
        // and the form is filled from it.
        if (model!=null){
            type=2;
            ads_id=model.ads_id;
            setView();
            tv_del.setVisibility(View.VISIBLE);
            tv_done.setText(getResources().getString(R.string.save));
        }else {
            type=1;
            tv_del.setVisibility(View.GONE);
            tv_done.setText(getResources().getString(R.string.post));
        }
        // Gives the image picker library a Glide-based loader so it can draw thumbnails. This runs
        // again each time the screen is created.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    private void initParam() {
        // Null when no model extra was passed, which puts the screen in create mode.
        model=(AdInfo)getIntent().getSerializableExtra("model");
    }
    private void initView() {
        et_title=(EditText)findViewById(R.id.et_title);
        et_content=(EditText)findViewById(R.id.et_content);
        img_pic=(ImageView)findViewById(R.id.img_pic);
        tv_done=(TextView)findViewById(R.id.tv_done);
        tv_del=(TextView)findViewById(R.id.tv_del);
        img_pic.setOnClickListener(this);
        tv_done.setOnClickListener(this);
        tv_del.setOnClickListener(this);
    }
    private void setView(){
        // The stored title and content go through Html.fromHtml, so any entities or tags in them
        // become styled text in the editors.
        et_title.setText(Html.fromHtml(model.title));
        et_content.setText(Html.fromHtml(model.content));
        if (!TextUtils.isEmpty(model.photo_url)){
            // Disk caching is turned off so a replaced picture at the same URL is loaded again;
            // ad_add is shown while it loads.
            RequestOptions options= new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.ad_add);
            Glide.with(mContext).load(model.photo_url).apply(options).into(img_pic);
        }
    }
    /**
     * On API 23 and later, collects only the permissions still missing and requests them together
     * in one dialog. If none are missing, or below 23 where grants are made at install, it goes
     * straight to the chooser.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        //判断是否是6.0版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //首先创建一个保存需要授权的信息的集合
            List<String> lackedPermission = new ArrayList<>();
            //添加需要授权的信息
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            //判断是否需要授权
            if (lackedPermission.size() == 0) {
                //说明权限都已经通过，可以做你想做的事情去
                choisePicture();
            } else {

                //请求权限方法
                String[] requestPermissions = new String[lackedPermission.size()];//创建需要授权的数组
                lackedPermission.toArray(requestPermissions);//将需要授权的集合数据转换到数组
                //requestPermissions(必须要实现的方法，需要授权的数组，请求码);  实现这个方法回调 onRequestPermissionsResult
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }else {
            //6.0才用动态权限
            choisePicture();
        }

    }
    private void choisePicture(){
        // The dialog offers camera capture without cropping or a gallery pick. Each result returns
        // through onActivityResult under its own request code.
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false)
                        .build();
                ISNav.getInstance().toCameraActivity(ActivityAddAd.this, config, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // multiSelect is on but maxNum is 1, so the returned list holds at most one path.
                ISListConfig config = new ISListConfig.Builder()
                        // 是否多选
                        .multiSelect(true)
                        // 是否记住上次选中记录
                        .rememberSelected(false)
                        // 状态栏颜色
                        .statusBarColor(Color.parseColor("#2DADCC"))
                        // 标题栏背景色
                        .titleBgColor(Color.parseColor("#2DADCC"))
                        //不显示相机
                        .needCamera(false)
                        // 最大选择图片数量
                        .maxNum(1)
                        .build();
                ISNav.getInstance().toListActivity(ActivityAddAd.this, config, REQUEST_LIST_CODE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    //根据选择的图片进行操作
    private void OperatePicture(String path){
        // An empty result from GetPictureType rejects the path with a toast before any file
        // access.
        String pictureType = MarketUtils.GetPictureType(path);
        if (TextUtils.isEmpty(pictureType)) {
            Toast.makeText(mContext, "未能识别的图片", Toast.LENGTH_SHORT).show();
        } else {
            File mFile = new File(path);
            //若该文件存在
            if (mFile.exists()) {
                RequestOptions options= new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.ad_add);
                Glide.with(mContext).load(mFile).apply(options).into(img_pic);
                // Decodes the full image to read its size and to build the thumbnail from it.
                Bitmap bitmap=BitmapFactory.decodeFile(path);
                // A damaged file decodes to null and is rejected like an unknown type.
                if (bitmap == null) {
                    Toast.makeText(mContext, "未能识别的图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                int picWidth = bitmap.getWidth();
                int picHeight = bitmap.getHeight();
                // Width is capped at 512 pixels, and narrower images keep their own width.
                // Example: a 2048-wide image gets pic_width 512, while a 400-wide image stays 400.
                if (picWidth>512){
                    pic_width = 512;
                }else {
                    pic_width = picWidth;
                }
                // Height is picHeight scaled by DoubleUtils.div of the new width and the original
                // width, then truncated by the int cast.
                pic_height = (int) (picHeight* DoubleUtils.div(pic_width,picWidth));
                // extractThumbnail scales and center-crops the bitmap to pic_width by pic_height.
                // MarketUtils.bitmapToBase64 turns the result into the string sent as photo.
                photo= MarketUtils.bitmapToBase64(ThumbnailUtils.extractThumbnail(bitmap,pic_width, pic_height));
            }
        }
    }
    private void SendAd(){
        // The loading dialog stays up while the request is in flight, and both callbacks stop it
        // before doing anything else.
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // token is not declared in this class and comes from ActivityBase. photo, pic_width and
        // pic_height come from the last OperatePicture call, if there was one.
        ApiClient.getApiService().sendAd(token,title,content,photo,pic_width,pic_height).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext,getResources().getString(R.string.successfully),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The refreshads broadcast is sent before this screen closes, so listeners can
                // reload the ad list.
                intent.setAction("com.syvetor.gaper.refreshads");
                mContext.sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // After hiding the dialog, hands the failure to BaseCallback's default handling.
                super.onFail(call, t, response);
            }
        });
    }
    private void UpdateAd(){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        // Sends the edited title and content together with ads_id from the model. Picture fields
        // are those of any newly chosen image.
        ApiClient.getApiService().UpdateAd(token,ads_id,title,content,photo,pic_width,
                pic_height,is_delete_photo).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.refreshads");
                mContext.sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }
    private void DeleteAd(){
        // Delete uses the second loading dialog, dialog_loading_1, instead of the one used by send
        // and update.
        if (dialog_loading_1!=null){
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().deleteAd(token,ads_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading_1!=null){
                    dialog_loading_1.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The delete_ads broadcast carries ads_id so receivers can identify which ad was
                // removed.
                intent.setAction("com.syvetor.gaper.delete_ads");
                intent.putExtra("ads_id",ads_id);
                mContext.sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading_1!=null){
                    dialog_loading_1.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }
    @Override
    public void TopLeftButtonClick() {
        // The header back button closes the screen without saving, just like the hardware back key
        // below.
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监控/拦截/屏蔽返回键
            // Returning true consumes the key, so the default back handling does not also run.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // A picture tap always goes through the permission check first; the chooser opens from
        // there.
        if (v==img_pic){
            checkAndRequestPermission();
        }else if (v==tv_done){//发帖保存
            // Both fields are trimmed, so input made only of whitespace counts as empty. The title
            // is checked first, and content is read only once the title is filled.
            title=et_title.getEditableText().toString().trim();
            if (title.equals("")){
                Toast.makeText(mContext, getResources().getString(R.string.ad_title_empty_tip),
                        Toast.LENGTH_SHORT).show();
            }else {
                content=et_content.getEditableText().toString().trim();
                if (content.equals("")){
                    Toast.makeText(mContext, getResources().getString(R.string.ad_content_empty_tip),
                            Toast.LENGTH_SHORT).show();
                }else {//发帖
                    // type was fixed in onCreate, and any value other than 1 or 2 sends nothing.
                    if (type==1){
                        SendAd();
                    }else if (type==2){//更新
                        UpdateAd();
                    }
                }
            }

        }else if (v==tv_del){
            // Delete asks for confirmation first; only the positive button calls DeleteAd, and
            // cancel just closes the dialog.
            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
            builder.setCannel(true);
            builder.setTitle(getResources().getString(R.string.ad_delete_tip));
            builder.setTitleColor(R.color.bg_red);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeleteAd();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery returns a list under "result" and the camera a single path. Only the first
        // list entry is used, and cancelled or empty results are ignored.
        if (requestCode == REQUEST_LIST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            if (pathList != null && pathList.size() > 0) {
                OperatePicture(pathList.get(0));
            }
        }else if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            OperatePicture(path);
        }
    }
    /**
     * 权限处理回调结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and empty result arrays, which the platform delivers when
        // the permission request is interrupted.
        if (requestCode != REQUEST_CODE_ASK_PERMISSIONS || grantResults == null || grantResults.length <=0){
            return;
        }
        // The chooser opens only if every requested permission was granted. Any denial leaves the
        // screen unchanged until the picture is tapped again.
        boolean is_all=true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                is_all=false;
                break;
            }
        }
        if (is_all) {//判断允许通过的权限是否完全等于需要授权的权限
            //说明全部都允许了
            choisePicture();
        }
    }
}
