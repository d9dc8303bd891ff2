/*
 * Lets the user pick up to six photos from the gallery or the camera, arrange and rotate them in a
 * grid, and upload them as the user's details. Picked paths go into two parallel lists: pictureVec
 * holds the paths and pictureInfoVec holds the matching PhotoInfo entries with a rotation degree.
 * PhotoAdapter draws both lists into six fixed cells. Tapping an empty cell checks permissions,
 * opens the source chooser, and the picker's result comes back through onActivityResult. The done
 * button encodes the photos on a worker thread and uploads them. It then reloads the user info,
 * saves it and switches to ActivityMain.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoisePicture;
import com.syvetor.gaper.common.XGridView;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.GlideCircleAndRotateTransform;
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
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityMoreInfo extends ActivityBase implements View.OnClickListener{

    /**
     * Request codes passed to the picker and camera screens; onActivityResult uses them to tell
     * the two results apart.
     */
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;

    private Context mContext;
    private PhotoAdapter photoAdapter;
    private XGridView gridview;
    /**
     * Picked paths in grid order; every add, move and delete must also be applied to
     * pictureInfoVec so the two lists keep the same indexes.
     */
    private ArrayList<String> pictureVec;

    private TextView tv_done;

    /**
     * One field per upload slot, filled by index in UpdateUserDetails; a slot past the photo count
     * keeps its empty default.
     */
    private String photo_1 = "";
    private String photo_2 = "";
    private String photo_3 = "";
    private String photo_4 = "";
    private String photo_5 = "";
    private String photo_6 = "";

    /**
     * Same order as pictureVec; each entry also carries the rotation degree the user has applied.
     */
    private ArrayList<PhotoInfo> pictureInfoVec;

    /**
     * Read in onCreate before PhotoAdapter is built, because the adapter's constructor sizes its
     * cells from it.
     */
    private int ScreenWidth;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout and top bar are set up before super.onCreate runs, and the views are read
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.activity_moreinfo);
        LinearLayout container = (LinearLayout) findViewById(R.id.layout);
        super.SetContentLayout(container);

        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.upload_photo));
        super.SetIsShowLeftButton(false);

        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);

        super.onCreate(savedInstanceState);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Needed before PhotoAdapter is created below, since its constructor divides this width
        // into cells.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        mContext = this;

        pictureVec = new ArrayList<>();
        pictureInfoVec = new ArrayList<>();

        // Must run before the adapter is attached, because it assigns gridview.
        initView();

        photoAdapter = new PhotoAdapter(mContext);
        gridview.setAdapter(photoAdapter);

        // Gives the picker library a Glide-based loader, which its list and camera screens use to
        // show thumbnails.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    private void initView() {
        gridview = (XGridView) findViewById(R.id.gridview);
        tv_done = (TextView) findViewById(R.id.tv_done);
        tv_done.setOnClickListener(this);

        //不要进行拖拽排序
        gridview.setDrag(false);

        // Positions at or past the photo count are the empty add cells, so they start the
        // permission check and the picker. Tapping a filled cell only redraws the grid.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= pictureVec.size()) {
                    checkAndRequestPermission();
                } else {
                    photoAdapter.notifyDataSetChanged();
                }
            }
        });

        // Moves one photo from index from to index to in both lists, shifting the photos in
        // between by one. The guard ignores a drop onto an empty add cell. Example with [A,B,C]
        // moving from 0 to 2: the swaps give [B,A,C] and then [B,C,A], and the final set writes A
        // back at index 2.
        gridview.setOnItemChangeListener(new XGridView.OnItemChangeListener() {
            @Override
            public void onChange(int from, int to) {
                if (to <= pictureVec.size() - 1) {
                    String tempStr = pictureVec.get(from);
                    PhotoInfo tempPhoto = pictureInfoVec.get(from);
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(pictureVec, i, i + 1);
                            Collections.swap(pictureInfoVec, i, i + 1);
                        }
                    } else if (from > to) {
                        for (int i = from; i > to; i--) {
                            Collections.swap(pictureVec, i, i - 1);
                            Collections.swap(pictureInfoVec, i, i - 1);
                        }
                    }
                    // After the swaps the moved item already sits at to, so these sets rewrite it
                    // with the saved copy.
                    pictureVec.set(to, tempStr);
                    pictureInfoVec.set(to, tempPhoto);

                    photoAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Below API level M, permissions are granted at install time, so the chooser opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only the permissions still missing among storage read, camera and storage
            // write, so the request asks just for those.
            List<String> lackedPermission = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (lackedPermission.size() == 0) {
                choisePicture();
            } else {
                String requestPermissions[] = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                // The answer arrives in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_PERMISSIONS, which opens the chooser only if everything was
                // granted.
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }
    }

    /**
     * Shows a two-choice dialog: the camera returns one path under REQUEST_CAMERA_CODE, and the
     * multi-select list returns several under REQUEST_LIST_CODE.
     */
    private void choisePicture(){
        // 自定义单项选择对话框
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        // 是否显示取消按钮
        builder.setCannel(true);
        // 添加Button的显示
        builder.setCameraButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // Cropping is off, so the returned path is the captured photo itself.
                ISCameraConfig config = new ISCameraConfig.Builder().needCrop(false).build();
                ISNav.getInstance().toCameraActivity(ActivityMoreInfo.this, config, REQUEST_CAMERA_CODE);

                dialog.dismiss();
            }
        });
        // 添加Button的显示
        builder.setListButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                ISListConfig config = new ISListConfig.Builder()
                        // 是否多选
                        .multiSelect(true)
                        // 是否记住上次选中记录
                        .rememberSelected(false)
                        // 状态栏颜色
                        .statusBarColor(Color.parseColor("#2DADCC"))
                        // 标题背景色
                        .titleBgColor(Color.parseColor("#2DADCC"))
                        // 第一个图片是否显示相机
                        .needCamera(false)
                        // 最大选择图片数量
                        .maxNum(6 - pictureVec.size())
                        .build();
                ISNav.getInstance().toListActivity(ActivityMoreInfo.this, config, REQUEST_LIST_CODE);

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        if(v == tv_done)
        {
            // Nothing is uploaded when no photo has been picked.
            if(pictureVec == null || pictureVec.size() == 0){
                return;
            }
            else{
                UpdateUserDetails();
            }
        }
    }

    //上传用户信息
    private void UpdateUserDetails()
    {
        if(dialog_loading != null)
        {
            dialog_loading.create().show();
        }

        // Encoding the images is done off the UI thread; the upload request is queued from this
        // worker thread once every slot is filled.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Maps list index 0 to 5 onto photo_1 to photo_6 in the current grid order. Each
                // image is encoded with the degree the user chose, so rotations made in the grid
                // are part of the upload. Slots past the count are emptied first, so a photo
                // deleted after a failed upload is not sent again.
                photo_1 = photo_2 = photo_3 = photo_4 = photo_5 = photo_6 = "";
                for(int i=0; i<pictureInfoVec.size(); i++){
                    PhotoInfo model = pictureInfoVec.get(i);
                    if(i == 0){
                        photo_1 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                    else if(i == 1){
                        photo_2 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                    else if(i == 2){
                        photo_3 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                    else if(i == 3){
                        photo_4 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                    else if(i == 4){
                        photo_5 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                    else if(i == 5){
                        photo_6 = MarketUtils.GetBase64ByImagePath(model.url, model.degree);
                    }
                }

                // Sends the photo count along with all six slots, so the unused slots go out as
                // their empty defaults. The callbacks run on the main thread and interrupt this
                // worker, not themselves.
                final Thread worker = Thread.currentThread();
                ApiClient.getApiService().updateUserDetails(token, pictureInfoVec.size(), photo_1, photo_2, photo_3,
                        photo_4, photo_5, photo_6).enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        worker.interrupt();
                        if(dialog_loading != null)
                        {
                            dialog_loading.DialogStop();
                        }
                        tv_done.setClickable(true);//解除禁用
                        // A successful upload is followed by a reload of the user info, which is
                        // what leaves this screen.
                        GetUserInfo();
                    }
                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        worker.interrupt();
                        if(dialog_loading != null)
                        {
                            dialog_loading.DialogStop();
                        }
                        tv_done.setClickable(true);//解除禁用
                        // The base class's handling of the failure still runs after the loading
                        // dialog is stopped.
                        super.onFail(call, t, response);
                    }
                });
            }
        }).start();
    }

    //获取用户信息
    private void GetUserInfo()
    {
        // Only success is handled here, so on failure the user stays on this screen.
        ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {

                // The fresh user info is saved to sp before ActivityMain starts.
                MarketUtils.SaveUserInfo(sp, data);

                Intent intent = new Intent(ActivityMoreInfo.this, ActivityMain.class);
                // CLEAR_TOP with SINGLE_TOP reuses an ActivityMain already in the task and removes
                // the activities above it. finish then also closes this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Back returns false without calling super, so the base back handling is never reached
            // from here, and the back key does not leave this screen.
            case KeyEvent.KEYCODE_BACK:// 监听返回键
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list picker returns a list of paths under "result". Each path is appended to both
        // lists together with the EXIF-style degree read by getBitmapDegree.
        if(requestCode == REQUEST_LIST_CODE && resultCode == Activity.RESULT_OK && data != null){
            List<String> pathList = data.getStringArrayListExtra("result");
            for (int i = 0; i < pathList.size(); i++) {
                String path = pathList.get(i);
                pictureVec.add(path);

                PhotoInfo model = new PhotoInfo();
                int degree = MarketUtils.getBitmapDegree(path);
                model.url = path;
                model.degree = degree;
                pictureInfoVec.add(model);
            }

            // Reordering is only turned on once there are at least two photos to swap.
            if(pictureInfoVec.size() > 1){
                gridview.setDrag(true);//照片大于1个时可以进行拖拽排序
            }

            photoAdapter.notifyDataSetChanged();
        }
        else if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The camera returns a single path under "result", which is added the same way as one
            // list pick.
            String path = data.getStringExtra("result");
            pictureVec.add(path);

            PhotoInfo model = new PhotoInfo();
            int degree = MarketUtils.getBitmapDegree(path);
            model.url = path;
            model.degree = degree;
            pictureInfoVec.add(model);

            if(pictureInfoVec.size() > 1){
                gridview.setDrag(true);//照片大于1个时可以进行拖拽排序
            }

            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 响应授权
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result array, which happens when the request is interrupted, does
                // nothing. The chooser opens only when every requested permission was granted.
                if ((grantResults != null
                        && grantResults.length > 0)) {
                    boolean is_all = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            is_all = false;
                            break;
                        }
                    }

                    if (is_all) {
                        choisePicture();
                    }
                    break;
                }
        }
    }

    /**
     * Always draws six cells. The first pictureInfoVec.size() cells show photos with delete and
     * rotate buttons, and the rest show the add image.
     */
    public class PhotoAdapter extends BaseAdapter {

        private int cellSize = 0;
        /**
         * Reassigned in getView to the holder of the view being drawn, so it is only meaningful
         * during that call.
         */
        private myHolder holder = new myHolder();
        private LayoutInflater _mInflater;

        public PhotoAdapter(Context context) {
            _mInflater = LayoutInflater.from(ActivityMoreInfo.this);

            // Cell side in pixels: the screen width minus 80dp of margins, split into three
            // columns. For example, with a width of 1080 and 80dp converting to 240px, each cell
            // is (1080-240)/3 = 280px.
            cellSize = (ScreenWidth - MarketUtils.dip2px(mContext, 80)) / 3;
        }

        @Override
        public int getCount() {
            // A fixed count, so the grid keeps six slots whatever the number of photos. This
            // matches the maxNum limit in choisePicture.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture, null);
                holder = new myHolder();
                holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                holder.item_image = (ImageView) convertView.findViewById(R.id.item_image);
                holder.item_image_del = (ImageView) convertView.findViewById(R.id.item_image_del);
                holder.item_image_operate = (ImageView) convertView.findViewById(R.id.item_image_operate);

                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            // The item layout and the image are both resized to the square cell on every call,
            // recycled views included.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    cellSize, cellSize);
            holder.layout_item.setLayoutParams(itemParams);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    cellSize, cellSize);
            holder.item_image.setLayoutParams(params);

            if (position <= pictureInfoVec.size() - 1) {
                holder.item_image_del.setVisibility(View.VISIBLE);
                holder.item_image_operate.setVisibility(View.VISIBLE);

                final String path = pictureInfoVec.get(position).url;
                File file = new File(path);

                // Finds the degree by matching the path, so when the same path appears twice, both
                // cells use the first entry's degree.
                int degree = 0;
                for (int i = 0; i < pictureInfoVec.size(); i++) {
                    PhotoInfo model = pictureInfoVec.get(i);
                    if(model.url.equals(path)){
                        degree = model.degree;
                        break;
                    }
                }

                // Disk caching is off, so a changed degree is applied to a fresh load instead of
                // an earlier cached result.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(new GlideCircleAndRotateTransform(mContext, degree))
                        .placeholder(R.mipmap.add_default);

                Glide.with(mContext).load(file)
                        .apply(options)
                        .into(holder.item_image);

                holder.item_image_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap adds 90 to the stored degree, with no wrap at 360. The redraw
                        // then loads the image again with the new rotation, and UpdateUserDetails
                        // encodes it with that same degree.
                        for (int i = 0; i < pictureInfoVec.size(); i++) {
                            PhotoInfo model = pictureInfoVec.get(i);
                            if(model.url.equals(path)){
                                model.degree = model.degree + 90;
                                break;
                            }
                        }

                        photoAdapter.notifyDataSetChanged();
                    }
                });

                holder.item_image_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The path list is trimmed by the cell's position and the info list by
                        // its first path match, so both lose one entry and keep the same order.
                        pictureVec.remove(position);
                        for (int i = 0; i < pictureInfoVec.size(); i++) {
                            PhotoInfo model = pictureInfoVec.get(i);
                            if(model.url.equals(path)){
                                pictureInfoVec.remove(model);
                                break;
                            }
                        }
                        // Drag is switched off only when no photos remain, not when one is left.
                        if(pictureVec.size() == 0){
                            gridview.setDrag(false);//没有照片时，不可以拖拽排序
                        }

                        photoAdapter.notifyDataSetChanged();
                    }
                });

                return convertView;
            }
            else {
                // Empty cell: the delete button is removed from layout, the rotate button is
                // hidden but keeps its space, and the add image is shown, which is the cell
                // onItemClick treats as add.
                holder.item_image_del.setVisibility(View.GONE);
                holder.item_image_operate.setVisibility(View.INVISIBLE);
                holder.item_image.setImageResource(R.mipmap.add_default);

                return convertView;
            }
        }

        /**
         * Cached on each cell view through setTag, so recycled views skip the findViewById
         * lookups.
         */
        public class myHolder {
            public ImageView item_image;//上传图标
            public ImageView item_image_del;//删除图标
            public ImageView item_image_operate;//操作图标
            public RelativeLayout layout_item;//图标layout
        }
    }
}
