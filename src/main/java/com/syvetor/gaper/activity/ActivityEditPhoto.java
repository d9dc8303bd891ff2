/*
 * Edits the user's set of up to six profile photos in a draggable grid. The list starts as a copy
 * of the photos saved in sp, and the camera or gallery picker adds new pictures after a runtime
 * permission check. Cells can be reordered, rotated or removed. photoList_new is the shared state
 * that the adapter, drag listener, picker results and upload all read and change. Done encodes
 * local images on a worker thread, uploads them with server photo ids and deleted ids, then
 * reloads and saves user info, broadcasts a refresh and closes.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.annotation.TargetApi;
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
import com.syvetor.gaper.utils.GlideCircleTransform;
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
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityEditPhoto extends ActivityBase implements View.OnClickListener {

	private TextView tv_done;
	private XGridView gridview;
	private int ScreenWidth;
	private static final int REQUEST_LIST_CODE = 0;
	private static final int REQUEST_CAMERA_CODE = 1;
	private Context mContext;
	/**
	 * Paths picked in this session, kept in step with the type 1 entries of photoList_new so the
	 * delete button can drop both.
	 */
	private ArrayList<String> pictureVec;
	/**
	 * photoList_old is loaded once from sp. photoList_new holds every edit in display order, which
	 * is also the upload order.
	 */
	private List<PhotoInfo> photoList_old,photoList_new;
	private PhotoAdapter photoAdapter;
	
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123; // 请求标识
	
	/**
	 * Comma-joined ids of server photos removed in the grid, grown by "id," per delete; the
	 * trailing comma is cut just before upload.
	 */
	private String delete_photo_ids = "";
	/**
	 * Upload slots filled by UpdateUserPhoto from grid positions 0 to 5; unused slots are sent as
	 * empty strings.
	 */
	private String photo_1 = "",photo_2 = "",photo_3 = "",photo_4 = "",photo_5 = "",photo_6 = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editphoto);
		LinearLayout container = (LinearLayout) this.findViewById(R.id.layout);
		SetContentLayout(container);

		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.upload_photo));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetIsShowRightButton(false);
		super.SetIsShowRightTextview(false);

		super.onCreate(savedInstanceState);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Screen width in pixels sizes each grid cell in PhotoAdapter, so it is read before
		// setView creates the adapter.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		mContext = this;
		pictureVec = new ArrayList<String>();
		// Loads the photos from the "photos" JSON in sp when no list is held yet.
		if(photoList_old == null || photoList_old.size() <= 0){
			String photos = sp.getString("photos", "");
			photoList_old = MarketUtils.GetPhotoListByJson(photos);
		}
		photoList_new = new ArrayList<PhotoInfo>();
		// Only the list is copied; the PhotoInfo objects are shared, so a rotation changes the
		// same entry seen through photoList_old.
		photoList_new.addAll(photoList_old);

		initView();
		setView();

		// The picker library draws its thumbnails through this loader, which hands each path to
		// Glide.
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
		gridview.setDrag(true);

		// A tap on an empty cell (past the shown photos) starts the permission check and picker;
		// a tap on a shown photo only redraws the grid.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 内容区域点击事件
					@RequiresApi(api = Build.VERSION_CODES.M)
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position >= photoList_new.size()) {
							checkAndRequestPermission();
						} else {
							photoAdapter.notifyDataSetChanged();
						}
					}
				});

		gridview.setOnItemChangeListener(new XGridView.OnItemChangeListener() {
			@Override
			public void onChange(int from, int to) {
				// Moves the dragged photo from index from to index to by swapping neighbours one
				// step at a time, e.g. from 0 to 2 in [A,B,C] gives [B,C,A]. A drop onto an empty
				// add cell (to past the last photo) is ignored, and any exception is swallowed.
				try {
					if (to <= photoList_new.size() - 1) {
						PhotoInfo tempPhoto = photoList_new.get(from);
						if (from < to) {
							for (int i = from; i < to; i++) {
								Collections.swap(photoList_new, i, i + 1);
							}
						} else if (from > to) {
							for (int i = from; i > to; i--) {
								Collections.swap(photoList_new, i, i - 1);
							}
						}
						photoList_new.set(to, tempPhoto);
						photoAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * Creates the adapter once and attaches it to the grid; later calls only redraw from
	 * photoList_new.
	 */
	private void setView() {

		if (photoAdapter != null)
			photoAdapter.notifyDataSetChanged();
		else {
			photoAdapter = new PhotoAdapter(mContext);
			gridview.setAdapter(photoAdapter);
		}
	}

	/**
	 * On API 23 and up, collects whichever of storage read, camera and storage write are not yet
	 * granted and asks for them together. The picker opens at once only when none are missing;
	 * otherwise onRequestPermissionsResult opens it. Older versions open it directly.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkAndRequestPermission() {
		// 6.0才用动态权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermission = new ArrayList<String>();
			if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(Manifest.permission.CAMERA);
			}
			if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			// 权限都已经有了，直接选择图片
			if (lackedPermission.size() == 0) {
				choisePicture();
			} else {
				// 请求权限方法
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
			}
		} else {
			choisePicture();
		}
	}

	/**
	 * The camera button returns one uncropped photo under REQUEST_CAMERA_CODE; the gallery button
	 * returns several paths under REQUEST_LIST_CODE.
	 */
	private void choisePicture() {
		Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
		builder.setCannel(true);
		builder.setCameraButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				ISCameraConfig config = new ISCameraConfig.Builder().needCrop(false).build();
				ISNav.getInstance().toCameraActivity(ActivityEditPhoto.this, config, REQUEST_CAMERA_CODE);
				dialog.dismiss();
			}
		});
		builder.setListButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// maxNum limits the pick to the free slots out of six, e.g. with four photos in
				// the grid only two more can be chosen.
				ISListConfig config = new ISListConfig.Builder()
						.multiSelect(true)
						.rememberSelected(false)
						.statusBarColor(Color.parseColor("#2DADCC"))
						.titleBgColor(Color.parseColor("#2DADCC"))
						.needCamera(false)
						.maxNum(6 - photoList_new.size())
						.build();
				ISNav.getInstance().toListActivity(ActivityEditPhoto.this, config, REQUEST_LIST_CODE);
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	/**
	 * Shows the loading dialog, then reads and encodes the images on a new thread before the
	 * request is enqueued.
	 */
	private void UpdateUserPhoto(){
		if(dialog_loading != null)
			dialog_loading.create().show();
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Each entry becomes one upload value in grid order. A type 1 picture is read and
				// Base64-encoded with its degree, and a type 2 photo is sent as its id. Any other
				// type is skipped, which shifts later values forward.
				Vector<String> dataVec = new Vector<>();
				for (int i = 0; i < photoList_new.size(); i++) {
					PhotoInfo model = photoList_new.get(i);
					if (model.type == 1) {
						dataVec.add(MarketUtils.GetBase64ByImagePath(model.url,model.degree));
					}else if (model.type == 2) {
						dataVec.add(String.valueOf(photoList_new.get(i).id));
					}
				}
				
				// Fills photo_1..photo_6 from dataVec positions 0..5 and leaves "" where dataVec
				// is shorter, e.g. three values fill photo_1 to photo_3 and send the rest empty.
				if(dataVec.size()-1 >= 0)
					photo_1 = dataVec.get(0);
				else
					photo_1 = "";
				
				if(dataVec.size()-1 >= 1)
					photo_2 = dataVec.get(1);
				else
					photo_2 = "";
				
				if(dataVec.size()-1 >= 2)
					photo_3 = dataVec.get(2);
				else
					photo_3 = "";
				
				if(dataVec.size()-1 >= 3)
					photo_4 = dataVec.get(3);
				else
					photo_4 = "";
				
				if(dataVec.size()-1 >= 4)
					photo_5 = dataVec.get(4);
				else
					photo_5 = "";
				
				if(dataVec.size()-1 >= 5)
					photo_6 = dataVec.get(5);
				else
					photo_6 = "";
				
				// 去掉末尾的逗号
				// The comma is cut from a copy, so an id deleted after a failed upload is still
				// appended after a comma.
				String delete_ids = delete_photo_ids;
				if(delete_ids.endsWith(",")){
					// e.g. "12,15," becomes "12,15"; an empty string is left as it is.
					delete_ids = delete_ids.substring(0,delete_ids.length()-1);
				}
				
				// Sends the token, deleted ids, photo count and six slots. Both callbacks stop the
				// loading dialog and make Done clickable again. Only success goes on to
				// GetUserInfo.
				ApiClient.getApiService().updateUserPhoto(token,delete_ids,photoList_new.size(),photo_1, photo_2, photo_3,photo_4,photo_5,photo_6)
                .enqueue(new BaseCallback<Void>() {

                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
						if(dialog_loading != null)
							dialog_loading.DialogStop();
						tv_done.setClickable(true);
						GetUserInfo();
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if(dialog_loading != null)
							dialog_loading.DialogStop();
						tv_done.setClickable(true);
                        super.onFail(call, t, response);
                    }
                });
			}
		}).start();
	}

	/**
	 * Reloads the profile, saves it to sp, broadcasts the com.syvetor.gaper.refreshuserinfo action,
	 * then closes. A failure gets the base handling and the screen stays open.
	 */
	private void GetUserInfo(){
		ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
				@Override
				 protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
					MarketUtils.SaveUserInfo(sp,data);
					Intent intent=new Intent();
					intent.setAction("com.syvetor.gaper.refreshuserinfo");
					sendBroadcast(intent);
					finish();
				}

				 @Override
				 protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
					super.onFail(call, t, response);
				 }
        });
	}
	
	@Override
	public void onClick(View v) {
		if (v == tv_done) {
			// Done is disabled when an upload starts so repeat taps cannot start a second one; the
			// upload callbacks make it clickable again, and nothing is sent when the grid holds no
			// photos.
			if(photoList_new.size()!=0){
				tv_done.setClickable(false);
				UpdateUserPhoto();
			}
		}
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	/**
	 * Back closes the screen and returns true so the event is consumed; other keys get default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LIST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			// The list picker returns its selected paths under the "result" extra; the camera
			// returns one path under the same key.
			List<String> pathList = data.getStringArrayListExtra("result");
			for (int i = 0; i < pathList.size(); i++) {
				PhotoInfo model = new PhotoInfo();
				model.type = 1;
				model.url = pathList.get(i);
				model.degree = MarketUtils.getBitmapDegree(model.url);
				
				photoList_new.add(model);
				pictureVec.add(pathList.get(i));
			}
			if(photoList_new.size()>0){
				gridview.setDrag(true);				
			}
			setView();
		} else if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK && data != null) {
			String path = data.getStringExtra("result");
			PhotoInfo model = new PhotoInfo();
			model.type = 1;
			model.url = path;
			model.degree = MarketUtils.getBitmapDegree(model.url);
			
			photoList_new.add(model);
			pictureVec.add(path);
			if(photoList_new.size()>0){
				gridview.setDrag(true);				
			}
			setView();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				if (grantResults != null && grantResults.length > 0) {
					boolean is_all = true;
					for(int i=0; i<grantResults.length; i++){
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
							is_all = false;
							break;
						}
					}
					if(is_all){
						choisePicture();
					}
				}
				break;
		}
	}

	/**
	 * Always reports six cells. Positions below photoList_new.size() show a photo with delete and
	 * rotate buttons, and the rest show the add placeholder.
	 */
	public class PhotoAdapter extends BaseAdapter {
		private int cellSize = 0;
		private myHolder holder = new myHolder();
		private LayoutInflater _mInflater;
		public PhotoAdapter(Context context) {
			this._mInflater = LayoutInflater.from(mContext);
			int grayviewWidth = MarketUtils.dip2px(mContext, 80.0f);
			// Square cell side in pixels is the screen width minus 80dp, split in three; e.g. on a
			// 1080px screen where 80dp is 240px, cells are 280px.
			cellSize = (ScreenWidth - grayviewWidth) / 3;
		}

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {

			// A cell's children are looked up once when it is inflated and cached in its tag, so a
			// recycled convertView only has its content rebound.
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

			// Cell size is set on every bind, so recycled views always match cellSize.
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(cellSize, cellSize);
			holder.layout_item.setLayoutParams(itemParams);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellSize, cellSize);
			holder.item_image.setLayoutParams(params);
			
			if (position <= photoList_new.size() - 1) {
				final PhotoInfo photoInfo = photoList_new.get(position);
				final String path = photoList_new.get(position).url;
				holder.item_image_del.setVisibility(View.VISIBLE);
				holder.item_image_operate.setVisibility(View.VISIBLE);
				
				// Local pictures load from the file with the stored degree applied by
				// GlideCircleAndRotateTransform and show the rotate button. Other entries load by
				// URL without rotation and hide that button. Disk caching is off for both.
				if (photoInfo.type == 1) {
					holder.item_image_operate.setVisibility(View.VISIBLE);
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.transform(new GlideCircleAndRotateTransform(mContext,photoInfo.degree))
							.placeholder(R.mipmap.add_default);
					File file = new File(path);
					Glide.with(mContext).load(file).apply(options).into(holder.item_image);
				} else{
					holder.item_image_operate.setVisibility(View.INVISIBLE);
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.transform(new GlideCircleTransform(mContext))
							.placeholder(R.mipmap.add_default);
					Glide.with(mContext).load(path).apply(options).into(holder.item_image);
				}
				
				holder.item_image_operate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adds 90 to the degree of the first entry whose url matches this cell's
						// path, then redraws so the transform is applied again. The degree keeps
						// growing past 360.
						for(int i=0;i<photoList_new.size();i++){
							PhotoInfo model = photoList_new.get(i);
							if(model.url.equals(path)){
								model.degree += 90;
								break;
							}
						}
						photoAdapter.notifyDataSetChanged();
					}
				});
					
				holder.item_image_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A local picture is removed from both pictureVec and the grid. A server
						// photo is removed and its id is appended to delete_photo_ids for the next
						// upload. position is the index captured when this cell was bound.
						if(photoInfo.type == 1){
							for (int i = 0; i < pictureVec.size(); i++) {
								if (pictureVec.get(i).equals(photoInfo.url)) {
									pictureVec.remove(i);
									break;
								}
							}
							photoList_new.remove(position);
						}else if(photoInfo.type == 2){
							photoList_new.remove(position);
							delete_photo_ids = delete_photo_ids + photoInfo.id + ",";
						}
						// Dragging is turned off once no photos remain.
						if(photoList_new.size() == 0){
							gridview.setDrag(false);				
						}
						photoAdapter.notifyDataSetChanged();
					}
				});
				
			} else {
				// Empty cells hide the delete button, keep the rotate button's space and show the
				// add image.
				holder.item_image_del.setVisibility(View.GONE);
				holder.item_image_operate.setVisibility(View.INVISIBLE);
				holder.item_image.setImageResource(R.mipmap.add_default);

			}
			return convertView;
		}

		public class myHolder {
			public RelativeLayout layout_item;
			public ImageView item_image, item_image_del, item_image_operate;
		}
	}
}
