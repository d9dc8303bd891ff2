/*
 * Collects a feedback message, a contact email and up to three pictures, and submits them. A grid
 * of three cells shows the chosen pictures followed by "add" cells. Tapping an add cell checks the
 * storage and camera permissions and then offers either the camera or a multi-select gallery. The
 * resulting file paths come back through onActivityResult and are appended to pictureVec.
 * Submitting validates the text and email, then FeedBack, on a worker thread, turns each picture
 * into Base64 in photo_1 to photo_3 and sends everything with the token. On success it shows a
 * toast and closes one second later.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoisePicture;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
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

public class ActivityContactUs extends ActivityBase implements View.OnClickListener{
	
	private EditText et_content;
	private GridView gridview;
	private EditText et_email;
	private TextView tv_submit;
	
	private String content;
	private String email;
	
	/**
	 * These hold the Base64 text of pictureVec entries 0, 1 and 2 for the current submission; any
	 * slot without a picture stays null.
	 */
	private String photo_1;
	private String photo_2;
	private String photo_3;
	
	private PhotoAdapter photoAdapter;
	/**
	 * Holds the file paths in display order; the adapter and FeedBack both read it by index.
	 */
	private ArrayList<String> pictureVec;
	
	private Context mContext;
	
	/**
	 * These codes tell gallery results apart from camera results in onActivityResult.
	 */
	private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123; //权限请求标示

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contactus);
		LinearLayout container = findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.contact_us));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
		
		pictureVec = new ArrayList<String>();
        photoAdapter = new PhotoAdapter();
        gridview.setAdapter(photoAdapter);

        // Gives the image selector a Glide-backed loader so its screens can draw thumbnails from
        // file paths.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
	}
	
	private void initView(){
		et_content = findViewById(R.id.et_content);
		gridview = findViewById(R.id.gridview);
		et_email = findViewById(R.id.et_email);
		tv_submit = findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
		
		// The title takes focus so that neither input field holds focus when the screen opens.
		tv_title.setFocusable(true);
        tv_title.setFocusableInTouchMode(true);
        tv_title.requestFocus();
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the picture count are add cells. Tapping a cell that
                // already holds a picture does nothing here; removal goes through its delete icon.
                if(position>=pictureVec.size()) {
                    checkAndRequestPermission();
                }
            }
        });
	}
	
	/**
	 * Expects content and email to have been set by onClick. Base64 encoding of the pictures runs
	 * off the main thread.
	 */
	private void FeedBack(){
		if(dialog_loading!=null){dialog_loading.create().show();}
		new Thread(new Runnable() {
            @Override
            public void run() {
            	// a picture deleted since a failed submit leaves no earlier value in its field
            	photo_1 = photo_2 = photo_3 = null;
            	// Index 0 goes to photo_1, 1 to photo_2 and 2 to photo_3; entries past the third
            	// are not read.
            	for (int i=0;i<pictureVec.size();i++) {
                    String path = pictureVec.get(i);
                    if(i==0){photo_1 = MarketUtils.GetBase64ByImagePath(path,0);}else if(i==1){photo_2 = MarketUtils.GetBase64ByImagePath(path,0);}else if(i==2){photo_3 = MarketUtils.GetBase64ByImagePath(path,0);}
                }
            	
            	// Retrofit on Android runs enqueue callbacks on the main thread, so the Handler
            	// created in onSuccess posts back to that thread.
            	ApiClient.getApiService().feedBack(token, content, photo_1, photo_2, photo_3, email).enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                    	if(dialog_loading!=null){dialog_loading.DialogStop();}
                    	Toast toast = Toast.makeText(ActivityContactUs.this, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show(); 
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	finish();
                            }
                        }, 1000);
                    }
                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                    	if(dialog_loading!=null){dialog_loading.DialogStop();}
                        super.onFail(call, t, response);
                    }
                });
            	
            }
        }).start();
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onClick(View v) {
		
		// Content is checked before email; the email only has to be non-empty, and its format is
		// not validated.
		if(v == tv_submit){
			content = et_content.getEditableText().toString().trim();
			if(content.equals("")){
				Toast.makeText(ActivityContactUs.this, getResources().getString(R.string.feedback_content_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			email = et_email.getEditableText().toString().trim();
			if(email.equals("")){
				Toast.makeText(ActivityContactUs.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			FeedBack();
		}
		
	}

    /**
     * Requests only the permissions that are missing. For example, if storage is granted but the
     * camera is not, the request array is just the camera permission. The picture dialog then
     * opens from onRequestPermissionsResult, and only if every requested permission was granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        //判断当前版本是否需要添加权限，默认android系统版本小于23的话是默认添加了所有权限的
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //进入这里说明系统版本够高，里面逻辑执行动态添加权限

            //创建存放待添加权限的容器
            List<String> lackedPermission = new ArrayList<String>();
            //判断需要添加的权限
            if (!(checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            if (!(checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add("android.permission.CAMERA");
            }
            if (!(checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
            //判断是否需要添加
            if (lackedPermission.size() == 0) {
                //不需要,调用下一步该做的就行
                choisePicture();
            } else {
                //需要权限的话，按缺少的权限数量建数组
                String[] requestPermissins = new String[lackedPermission.size()];
                //都放进数组里面
                lackedPermission.toArray(requestPermissins);
                //请求权限
                requestPermissions(requestPermissins, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            //系统版本不需要添加权限，调用下一步
            choisePicture();
        }
    }
    
    /**
     * Offers camera or gallery. Either choice starts the selector with a request code, and the
     * selector's result arrives in onActivityResult.
     */
    private void choisePicture(){
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false) // 裁剪功能
                        .build();
                // The camera flow returns one path under "result", with no cropping.
                ISNav.getInstance().toCameraActivity(ActivityContactUs.this, config, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISListConfig config = new ISListConfig.Builder()
                        .multiSelect(true) // 多选
                        .rememberSelected(false) // 记住当前已选图片，之后可以继续选(图片墙)
                        .statusBarColor(Color.parseColor("#2DADCC")) // 状态栏颜色
                        .titleBgColor(Color.parseColor("#2DADCC")) // 标题栏背景色
                        .needCamera(false) // 第一个是否显示相机
                        .maxNum(3 - pictureVec.size()) // 最大选择图片数量
                        .build();
                ISNav.getInstance().toListActivity(ActivityContactUs.this, config, REQUEST_LIST_CODE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 如果请求被取消，那么结果数组就是空的。
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            // If any permission is refused, nothing opens. Tapping an add cell again repeats the
            // request.
            boolean is_all = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // 权限被用户拒绝了。
                    is_all = false;
                    break;
                }
            }
            if(is_all) {
                // 权限被用户同意
                choisePicture();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            // Paths are appended in the order the gallery returns them, after any pictures already
            // chosen.
            List<String> pathList = data.getStringArrayListExtra("result");
            for (int i = 0;i<pathList.size();i++){
                pictureVec.add(pathList.get(i));
            }
            photoAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            pictureVec.add(path);
            photoAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Always reports three cells. Cells below pictureVec.size() show a picture with a delete icon,
     * and the rest show the add icon. For example, with one picture, cell 0 shows it and cells 1
     * and 2 are add cells.
     */
    public class PhotoAdapter extends BaseAdapter {

        private int cellSize = 0;

        private myHolder holder;

        private LayoutInflater _mInflater;

        public PhotoAdapter() {
            holder = new myHolder();
            _mInflater = LayoutInflater.from(mContext);
            // The 90dp cell size is converted to pixels once. Each bind then applies it to both
            // the item layout and the image.
            cellSize = MarketUtils.dip2px(mContext, 90);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New cells are inflated and their views cached in a myHolder tag, while recycled
            // cells reuse the tag. Because of this, the code below must reset every view state,
            // visibility and image, for either branch.
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_feedback_picture,
                        null);
                holder = new myHolder();
                holder.layout_item = (RelativeLayout) convertView.findViewById(R.id.layout_item);
                holder.item_image = (ImageView) convertView.findViewById(R.id.item_image);
                holder.item_image_del = (ImageView) convertView.findViewById(R.id.item_image_del);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
            holder.layout_item.setLayoutParams(params);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(cellSize, cellSize);
            holder.item_image.setLayoutParams(imageParams);

            // Equivalent to position < pictureVec.size().
            if (position <= pictureVec.size() - 1) {
                holder.item_image_del.setVisibility(View.VISIBLE);
                String path = pictureVec.get(position);
                File file = new File(path);
                // Local picture files are not written to Glide's disk cache; the placeholder shows
                // while a file loads.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.add_default);
                Glide.with(mContext).load(file).apply(options).into(holder.item_image);
                // The listener captures this cell's position. Removing an entry shifts later
                // pictures left; for example, deleting position 0 of [a, b] leaves [b], which the
                // refresh then shows in cell 0.
                holder.item_image_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pictureVec.remove(position);
                        photoAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                holder.item_image_del.setVisibility(View.GONE);
                holder.item_image.setImageResource(R.mipmap.ad_add);
            }
            return convertView;
        }

        /**
         * Caches the three child views of a cell so recycled cells skip findViewById.
         */
        public class myHolder {
            public RelativeLayout layout_item;
            public ImageView item_image;
            public ImageView item_image_del;
        }
    }
	
}
