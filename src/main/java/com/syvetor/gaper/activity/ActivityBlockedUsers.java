/*
 * Shows a paged list of blocked profiles fetched with the stored token, and lets a long press on a
 * row unblock that user. onCreate builds the views and runs QueryBlockedUsers, whose branch is
 * chosen by flash_type. The first load, onRefresh (pull-down or the refresh icon) and onUpLoad
 * (pull-up) each set flash_type and page before calling it. Every response callback stops the
 * loading dialog, the icon spin and the swipe spinner, and clears mIsRefreshing. The inner adapter
 * reads userInfoList and total directly, so it draws whatever the callbacks and UnBlockUser leave
 * in them.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.model.UserInfoList;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own listener for the refresh icon and for the list's pull-down and pull-up events.
 */
public class ActivityBlockedUsers extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener,View.OnClickListener{
	
	private LinearLayout layout_info;
	private LinearLayout layout_noinfo;
	private ImageView img_refresh;
	
	private Context mContext;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	/**
	 * True from onRefresh or onUpLoad until a response callback runs; while it is true the list's
	 * touch listener swallows touches.
	 */
	private boolean mIsRefreshing = false;
    private SwipeRecyclerView listview; 
    
	private List<UserInfo> userInfoList;
	private UserInfoListAdapter userInfoListAdapter;
	private WrapContentLinearLayoutManager mLayoutManager;
	/**
	 * 1-based page sent to the server; onRefresh resets it to 1, onUpLoad adds 1, and a failed
	 * append subtracts the 1 again.
	 */
	private int page = 1;
	private int per_page = 20;
	/**
	 * Count the server reports; the footer compares userInfoList.size() against it to hide its
	 * spinner, and UnBlockUser lowers it by one for each removed row.
	 */
	private int total;
	/**
	 * Selects the load mode in QueryBlockedUsers: 1 is the first load, 3 appends the next page, and
	 * 4 replaces the list after a pull-down refresh or the refresh button.
	 */
	private int flash_type = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// requestWindowFeature has to run before setContentView, because Android refuses window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blockedusers);
		LinearLayout container=(LinearLayout)findViewById(R.id.layout);
		//将加载的布局添加到容器中
		SetContentLayout(container);

		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.blocked_profiles));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		initView();
		// flash_type is still 1 here, so this is the first load, shown with the loading dialog.
		QueryBlockedUsers();
	}
	
	private void initView(){
		layout_info = (LinearLayout) findViewById(R.id.layout_info);
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
		img_refresh = (ImageView) findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(this);
		
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		listview = (SwipeRecyclerView) findViewById(R.id.listview);

		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// The spinner starts 50 px above the top and travels to 50 dp, converted to pixels for the
		// screen density.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		// Passes the SwipeRefreshLayout to the list together with this activity, whose onRefresh
		// and onUpLoad answer the pull gestures.
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		listview.setHasFixedSize(true);
		mLayoutManager = new WrapContentLinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false);
		listview.setLayoutManager(mLayoutManager);
		listview.setItemAnimator(new DefaultItemAnimator()); // 设置item动画
		// Returning true consumes the touch, so the list can't be scrolled or tapped while a load
		// is in flight; touches pass through again once a callback clears mIsRefreshing.
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing;
			}
		});
	}
	
	private void StartTurnRound(){
		 // Spins the refresh icon at constant speed with the turnaround animation; each response
		 // callback stops it through EndTurnRound.
		 Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);   
            operatingAnim.setInterpolator(new LinearInterpolator());  
            img_refresh.startAnimation(operatingAnim);   
	}
	
	private void EndTurnRound(){
		img_refresh.clearAnimation();
	}
	
	private void QueryBlockedUsers(){
		// The first load runs only while the list is still empty, so a mode-1 call after rows have
		// arrived does nothing.
		if(flash_type == 1){
			if(userInfoList == null || userInfoList.size() <= 0){
				if (dialog_loading_1 != null) {
					dialog_loading_1.create().show();
				}
			}else{
				return;
			}
			ApiClient.getApiService().queryBlockUserList(token,page,per_page).enqueue(new BaseCallback<UserInfoList>() {
				
				@Override
				protected void onSuccess(Call<Result<UserInfoList>> call,UserInfoList data) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}
					EndTurnRound();
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// The first page replaces the list and total; a null or empty list shows the
					// no-info layout and attaches no adapter.
					userInfoList = data.users;
					total = data.total;
					if(userInfoList != null && userInfoList.size()>0){
						layout_info.setVisibility(View.VISIBLE);
						layout_noinfo.setVisibility(View.GONE);
						// The new adapter reads the new userInfoList reference, and the earlier
						// adapter is dropped.
						userInfoListAdapter = new UserInfoListAdapter();
						listview.setAdapter(userInfoListAdapter);
					}else{
						layout_info.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}
				}

				@Override
				protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t,
						@Nullable Response<Result<UserInfoList>> response) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}
					EndTurnRound();
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// Any failure of the first load hides the list and shows the no-info layout.
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
					super.onFail(call, t, response);
				}
			});
		}else if(flash_type == 3 || flash_type == 4){
			// Refresh (4) and append (3) send the same request; flash_type is read again when the
			// reply arrives, and its value at that moment decides how the reply is handled.
			ApiClient.getApiService().queryBlockUserList(token,page,per_page).enqueue(new BaseCallback<UserInfoList>() {
				
				@Override
				protected void onSuccess(Call<Result<UserInfoList>> call,UserInfoList data) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}
					EndTurnRound();
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// Mode 4 rebuilds the list and total the same way the first load does.
					if(flash_type == 4){
						userInfoList = data.users;
						total = data.total;
						if(userInfoList != null && userInfoList.size()>0){
							layout_info.setVisibility(View.VISIBLE);
							layout_noinfo.setVisibility(View.GONE);
							userInfoListAdapter = new UserInfoListAdapter();
							listview.setAdapter(userInfoListAdapter);
						}else{
							layout_info.setVisibility(View.GONE);
							layout_noinfo.setVisibility(View.VISIBLE);
						}
					}else{
						// Mode 3 ends the list's loading state, appends the page to the shared
						// list and refreshes the existing adapter; e.g. 20 rows plus a page of 5
						// make 25, and with total 25 the footer spinner is then hidden.
						listview.completeLoad();
						for(int i=0;i<data.users.size();i++){
							userInfoList.add(data.users.get(i));
						}
						userInfoListAdapter.notifyDataSetChanged();
					}
				}

				@Override
				protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t,
						@Nullable Response<Result<UserInfoList>> response) {
					if (dialog_loading_1 != null) {
						dialog_loading_1.DialogStop();
					}
					EndTurnRound();
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// A failed next page is asked again at the next pull-up; the rows stay.
					if(flash_type == 3){
						page = page - 1;
						listview.completeLoad();
					}else{
						// A failed refresh hides the rows and shows the no-info layout.
						layout_info.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}
					super.onFail(call, t, response);
				}
			});
		}
	}

	/**
	 * Asks the server to unblock user_id; only after success is the first row with that id removed
	 * and total lowered, e.g. 20 rows of total 25 become 19 of 24, which keeps the footer's size
	 * >= total check in step. On failure the list is left as it was.
	 */
	private void UnBlockUser(final int user_id){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().unblockUser(token,user_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				for(int i=0;i<userInfoList.size();i++){
					UserInfo model = userInfoList.get(i);
					if(model.user_id == user_id){
						userInfoList.remove(model);
						total = total - 1;
						break;
					}
				}
				// Skips the redraw when no adapter has been attached yet.
				if(userInfoListAdapter != null){
					userInfoListAdapter.notifyDataSetChanged();
				}
			}
	
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
			                      @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
		
	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes this screen and reports the key as handled; other keys go to the base
		// class.
		boolean ret=true;
		//当按下的是返回键时，关闭该窗口
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		// The icon spins, then the same reload as a pull-down runs.
		if(v == img_refresh){
			StartTurnRound();
			onRefresh();
		}
	}
	
	@Override
	public void onUpLoad() {
		// 上拉加载
		mIsRefreshing = true;
		flash_type = 3;
		// Asks for the next page, e.g. page 2 after the first 20 rows; onFail steps page back so
		// the next pull-up asks for the same page.
		page = page +1;
		QueryBlockedUsers();
	}

	@Override
	public void onRefresh() {
		// 下拉刷新
		mIsRefreshing = true;
		flash_type = 4;
		// A refresh always restarts at page 1 and replaces the rows.
		page = 1;
		QueryBlockedUsers();
	}
	
	/**
	 * Draws the rows of userInfoList plus a last slot, which is either a loading footer or an
	 * empty placeholder depending on the isFullScreen flag.
	 */
	public class UserInfoListAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;  //页脚部的位置
	    private static final int TYPE_NULL = -1; //不显示部分
	    protected static final int TYPE_ITEM = 10; //内容部分
	    
		public UserInfoListAdapter(){
			
		}
		
		@Override
		public int GetItemCount() {
			// Counts only the data rows; getItemViewType checks the last position against
			// getItemCount instead.
			return userInfoList.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			// The last position becomes the footer when isFullScreen is set and an empty TextView
			// placeholder when it is not; every earlier position is a user row.
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
				int viewType) {
			RecyclerView.ViewHolder holder = null;
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(layoutParams);
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				TextView textview = new TextView(parent.getContext());
				holder = new NullViewHolder(textview);
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(layoutParams);
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
				int position) {
			if (holder instanceof FooterViewHolder) {
				final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// When every reported row is loaded, e.g. 20 of total 20, the footer spinner is
				// hidden; otherwise it starts rotating only if it is visible and isComplete is
				// false.
				if(userInfoList.size() >= total){
					footerViewHolder.footerRiv.setVisibility(View.GONE);
				}else{
					if (footerViewHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
						footerViewHolder.footerRiv.startRotate();
					}
				}
			}else if (holder instanceof ItemViewHolder){
				// model is final, so the click listeners below act on this row's user.
				final UserInfo model = userInfoList.get(position);

				((ItemViewHolder) holder).img_like.setVisibility(View.GONE);
				((ItemViewHolder) holder).img_message.setVisibility(View.GONE);
				
				// An empty photo_url shows the default head instead.
				if(!model.photo_url.equals("")){
					// Loads the photo cropped to a circle, with the default head shown until it
					// arrives.
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder)holder).img_head);
				}else{
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder)holder).img_head);
				}
				((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityUserHomePage.class);
						// Opens the profile with the row's user_id and nickname as extras.
						intent.putExtra("user_id", model.user_id);
						intent.putExtra("nickname", model.nickname);
						startActivity(intent);
					}
				});
				
				((ItemViewHolder) holder).tv_name.setText(model.nickname);
				
				// Genders other than 1 and 2 show no sex icon.
				if(model.gender == 1){
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
				}else if(model.gender == 2){
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
				}else{
					((ItemViewHolder) holder).img_sex.setImageDrawable(null);
				}
				// Both badges are set on every bind, so a recycled holder doesn't keep the
				// previous row's badges.
				if(model.verified ==1){
					((ItemViewHolder) holder).img_verified.setVisibility(View.VISIBLE);
				}else{
					((ItemViewHolder) holder).img_verified.setVisibility(View.GONE);
				}
					
				if(model.is_vip ==1){
					((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
				}else{
					((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
				}
				
				((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press opens a confirm dialog; only its yes button calls
						// UnBlockUser, and cancel just closes it.
						Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
						builder.setCannel(true);
						builder.setTitle(getResources().getString(R.string.unblock_tip));
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getResources().getString(R.string.yes),
						new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								UnBlockUser(model.user_id);
								dialog.dismiss();
							}
						});
						builder.create().show();
						return false;
					}
				});
			}
		}
	
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			 public LinearLayout layout_item;
			 public ImageView img_head;
			 public ImageView img_like;
			 public ImageView img_message;
			 public TextView tv_name;
			 public ImageView img_sex;
			 public ImageView img_likeme;
			 public ImageView img_verified;
			 public ImageView img_vip;
			
		        public ItemViewHolder(View itemView) {
		            super(itemView);
		            layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
		            img_head = (ImageView) itemView.findViewById(R.id.img_head);
		            img_like = (ImageView) itemView.findViewById(R.id.img_like);
		            img_message = (ImageView) itemView.findViewById(R.id.img_message);
		            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
		            img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
		            img_likeme = (ImageView) itemView.findViewById(R.id.img_likeme);
		            // The verified badge is looked up under the img_renzheng id.
		            img_verified = (ImageView) itemView.findViewById(R.id.img_renzheng);
		            img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
		        }
		    }
	}
}
