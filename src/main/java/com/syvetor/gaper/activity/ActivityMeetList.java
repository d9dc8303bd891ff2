/*
 * Shows a vertical, card-by-card pager of user profiles taken from the application's meet list,
 * with upsell cards inserted every 30 users for accounts that lack some combination of the VIP and
 * boost flags. onCreate reads the list and the requested user id, initData builds the mixed card
 * list, and MeetAdapter renders each card, building its photo, bio and post pages through
 * GetListView and MyViewPagerAdapter. Like, block, unblock and report requests go to the API
 * service, then update the card list in place and announce the change with app broadcasts. Block
 * and report requests coming from the user page arrive through MyBroadcastReciver, which is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.Dialog_Report;
import com.syvetor.gaper.common.Dialog_ShowMoreContent;
import com.syvetor.gaper.common.MyViewPager;
import com.syvetor.gaper.common.PopWindow_OperateUser;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.dbutils.DbSearchFilter_New_1;
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.SearchFilterInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.model.UserInfo_Meet_1;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.ClickUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Handles only the back-button click itself; the swipe list's refresh and load-more callbacks are
 * implemented with empty bodies because pull-to-refresh is switched off in initView.
 */
public class ActivityMeetList extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	private ImageView img_back;
	private TextView tv_title_name;
	private ImageView img_refresh;
	private LinearLayout layout_info;
	private LinearLayout layout_noinfo;
	private SwipeRefreshLayout mSwipeRefreshWidget_meet;
	private SwipeRecyclerView listview_meet;
	/**
	 * Stays null when the meet list is empty, which is why the request callbacks check it before
	 * calling notifyDataSetChanged.
	 */
	private MeetAdapter meetAdapter = null;

	private Context mContext;
	/**
	 * Read in onCreate before the adapter is built, because MeetAdapter's card-width fields are
	 * computed from it when the adapter is constructed.
	 */
	private int ScreenWidth;
	private SearchFilterInfo searchFilterInfo;
	private DbSearchFilter_New_1 dbSearchFilter;

	/**
	 * User id passed in by the opening screen under "current_id" (0 when absent); initData looks
	 * up its card position from it.
	 */
	private int current_id;
	/**
	 * Position in the card list of the user with current_id. If no user card matches, it keeps the
	 * int default 0 and the list opens at the first card.
	 */
	private int current_index;

	/**
	 * The cards built in initData point at the same UserInfo objects as this list, so flags
	 * changed through a card (is_liked, is_blocked) are visible in these objects too.
	 */
	private List<UserInfo> userInfoVec_meet;
	/**
	 * Adapter data: user cards (type 1) carrying a UserInfo, and upsell cards (type 2) carrying
	 * only ad_type (1 VIP, 2 top pick). Every index lookup in the adapter and the scroll listener
	 * reads this list.
	 */
	private List<UserInfo_Meet_1> userInfoVec_meet_show;
	private MyBroadcastReciver myReceiver;
	private WrapContentLinearLayoutManager mLayoutManager_meet;
	/**
	 * Card index of the most recently liked user; LikeUser compares it with the last index to
	 * choose between scrolling on and closing the screen.
	 */
	private int like_index = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android needs window features requested before content is set, so this call must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meetlist);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);

		mContext = this;

		dbSearchFilter = new DbSearchFilter_New_1(mContext);

		// Listens for the block and report requests the user page sends; each one ends up in
		// BlockUser, UnBlockUser or ReportUser here.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.gaper.userpage_block");
		intentFilter.addAction("com.syvetor.gaper.userpage_report");
		// On Android 13 and later the receiver is registered as not exported; on older releases
		// only senders holding BROADCAST_PERMISSION can reach it, and a null handler runs
		// onReceive on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);
		}

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();

		initParam();
		initView();

		// With a null or empty list no adapter is set and userInfoVec_meet_show stays null, which
		// the receiver checks before doing anything.
		if (userInfoVec_meet != null && userInfoVec_meet.size() > 0) {
			initData();
			meetAdapter = new MeetAdapter();
			listview_meet.setAdapter(meetAdapter);

			// Jumps straight to the chosen user's card and shows that user's nickname, since the
			// scroll listener only updates the title after a scroll comes to rest.
			if (current_index >= 0) {
				listview_meet.scrollToPosition(current_index);

				UserInfo_Meet_1 model = userInfoVec_meet_show.get(current_index);
				if (model.type == 1) {
					tv_title_name.setText(model.userInfo.nickname);
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		//注销广播
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initParam(){
		userInfoVec_meet = GaperApplication.getInstance().getUserInfoVec_meet();
		// A missing extra gives 0, which matches a card only if some user has id 0.
		current_id = getIntent().getIntExtra("current_id", 0);
	}

	private void initView(){
		img_back = (ImageView) findViewById(R.id.img_back);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		img_refresh = (ImageView) findViewById(R.id.img_refresh);
		layout_info = (LinearLayout) findViewById(R.id.layout_info);
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);

		img_back.setOnClickListener(this);
		img_refresh.setOnClickListener(this);

		mSwipeRefreshWidget_meet = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_meet);
		listview_meet = (SwipeRecyclerView) findViewById(R.id.listview_meet);
		mSwipeRefreshWidget_meet.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
		mSwipeRefreshWidget_meet.setProgressViewOffset(true,-50, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_meet.setSize(SwipeRefreshLayout.DEFAULT);
		listview_meet.setOnRefreshAndLoadListener(mSwipeRefreshWidget_meet, this);
		listview_meet.setHasFixedSize(true);
		mLayoutManager_meet =new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_meet.setLayoutManager(mLayoutManager_meet);
		listview_meet.setItemAnimator(new DefaultItemAnimator());
		// Makes each fling settle on a single card, so the first completely visible position read
		// in the scroll listener is the card on screen.
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(listview_meet);

		// Pull-to-refresh is disabled, which is why onRefresh and onUpLoad can stay empty.
		mSwipeRefreshWidget_meet.setEnabled(false);

		//监听Recyclerview滑动
		listview_meet.addOnScrollListener(new RecyclerView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				switch(newState) {
					// The title is only refreshed once snapping has
					// stopped. During a scroll, or when no item is fully visible, the position is
					// -1 and the title is skipped.
					case RecyclerView.SCROLL_STATE_IDLE:
						int tmpFirst = mLayoutManager_meet.findFirstCompletelyVisibleItemPosition();
						if(tmpFirst >= 0) {
							UserInfo_Meet_1 model = userInfoVec_meet_show.get(tmpFirst);
							if (model.type == 1){
								tv_title_name.setText(model.userInfo.nickname);
							}
						}
						break;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	private void initData(){
		userInfoVec_meet_show = new ArrayList<UserInfo_Meet_1>();
		for (int i = 0; i < userInfoVec_meet.size(); i++){
			// An upsell card goes in front of every 30th user (i = 30, 60, 90 …). Example for an
			// account with no VIP and no boost and 65 users: users 0 to 29 take positions 0 to 29,
			// an ad sits at 30, users 30 to 59 take 31 to 60, an ad sits at 61 and users 60 to 64
			// take 62 to 66, so the list holds 67 cards. An ad always comes before a user, so the
			// last card is always a user.
			if (i > 0 && i % 30 == 0){
				// Neither VIP nor boost: odd blocks (i / 30 = 1, 3 …) get the VIP card, and even
				// blocks (i = 60, 120 …) get the top-pick card when can_boost is 1, otherwise the
				// VIP card. VIP without boost gets only top-pick cards, and only when can_boost is
				// 1. Boost without VIP gets VIP cards. VIP together with boost gets no upsell
				// cards.
				if(sp.getInt("is_vip", 0) == 0 && sp.getInt("is_boost", 0) == 0){
					UserInfo_Meet_1 adCard = new UserInfo_Meet_1();
					adCard.type = 2;
					if ((i / 30) % 2 == 0){
						if(sp.getInt("can_boost", 0) == 1){
							adCard.ad_type = 2;
						}else {
							adCard.ad_type = 1;
						}
					}else {
						adCard.ad_type = 1;
					}
					userInfoVec_meet_show.add(adCard);
				}else if (sp.getInt("is_vip", 0) > 0 && sp.getInt("is_boost", 0) == 0){
					if (sp.getInt("can_boost", 0) == 1){
						UserInfo_Meet_1 adCard = new UserInfo_Meet_1();
						adCard.type = 2;
						adCard.ad_type = 2;
						userInfoVec_meet_show.add(adCard);
					}
				}else if (sp.getInt("is_vip", 0) == 0 && sp.getInt("is_boost", 0) > 0){
					UserInfo_Meet_1 adCard = new UserInfo_Meet_1();
					adCard.type = 2;
					adCard.ad_type = 1;
					userInfoVec_meet_show.add(adCard);
				}
			}

			UserInfo_Meet_1 userCard = new UserInfo_Meet_1();
			userCard.type = 1;
			userCard.userInfo = userInfoVec_meet.get(i);
			userInfoVec_meet_show.add(userCard);
		}

		// The search runs over the card list rather than the user list because upsell cards shift
		// positions; in the 65-user example, user 45 is at card index 46.
		for (int i = 0; i < userInfoVec_meet_show.size(); i++){
			UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
			if (model.type == 1 && model.userInfo.user_id == current_id){
				current_index = i;
				break;
			}
		}
	}

	/**
	 * Switches to the no-info layout and spins the refresh icon; EndTurnRound only stops the spin
	 * and leaves both layouts as they are.
	 */
	private void StartTurnRound(){
		layout_info.setVisibility(View.GONE);
		layout_noinfo.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
		operatingAnim.setInterpolator(new LinearInterpolator());
		img_refresh.startAnimation(operatingAnim);
	}

	private void  EndTurnRound(){
		img_refresh.clearAnimation();
	}

	/**
	 * After the server confirms, the matching card is marked liked, other screens are told through
	 * a like_user broadcast, and the list moves on to the next card after 500 ms. Liking the last
	 * card instead sends refresh_meet and closes the screen after 500 ms.
	 */
	private void LikeUser(final int user_id){
		ApiClient.getApiService()
				.likeUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						// Finds the liked user's card index, which also counts upsell cards. If no
						// card matches, like_index keeps the value from the previous like and the
						// scroll below uses that value.
						for (int i = 0; i < userInfoVec_meet_show.size(); i++){
							UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
							if (model.type == 1){
								UserInfo userInfo = model.userInfo;
								if (userInfo.user_id == user_id){
									like_index = i;

									userInfo.is_liked = 1;

									Intent intent = new Intent();
									intent.setAction("com.syvetor.gaper.like_user");
									intent.putExtra("user_id", userInfo.user_id);
									mContext.sendBroadcast(intent);

									if (meetAdapter != null){
										meetAdapter.notifyDataSetChanged();
									}
									break;
								}
							}
						}


						// Example with 67 cards: liking card 20 scrolls to 21, while liking card
						// 66 (size − 1) broadcasts the refresh and finishes the activity.
						if (like_index != userInfoVec_meet_show.size() - 1){
							new Handler().postDelayed(new Runnable() {
								public void run() {
									listview_meet.smoothScrollToPosition(like_index+1);
								}
							}, 500);
						}else if (like_index == userInfoVec_meet_show.size() - 1){
							// Sent before finishing so that the screen that launched this one can
							// reload its meet list.
							Intent intent = new Intent();
							intent.setAction("com.syvetor.gaper.refresh_meet");
							mContext.sendBroadcast(intent);

							new Handler().postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 500);
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Shows the loading dialog, then on success removes the user's card from the list and
	 * broadcasts block_user with is_blocked = 1. The dialog is stopped on both success and failure
	 * so it never stays up.
	 */
	private void BlockUser(final int user_id){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}

		ApiClient.getApiService()
				.blockUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}

						Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

						for (int i = 0; i < userInfoVec_meet_show.size(); i++) {
							UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
							if (model.type == 1) {
								UserInfo userInfo = model.userInfo;
								if (userInfo.user_id == user_id) {
									// The loop breaks right after removing, so removing from the
									// list it is walking over cannot skip or repeat a card.
									// Removing a card shifts every later index down by one.
									userInfoVec_meet_show.remove(model);

									if (meetAdapter != null) {
										meetAdapter.notifyDataSetChanged();
									}

									Intent intent = new Intent();
									intent.setAction("com.syvetor.gaper.block_user");
									intent.putExtra("user_id", userInfo.user_id);
									intent.putExtra("is_blocked", 1);
									mContext.sendBroadcast(intent);

									break;
								}
							}
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Unlike blocking, unblocking keeps the card in the list; only the flag changes and block_user
	 * is broadcast with is_blocked = 0.
	 */
	private void UnBlockUser(final int user_id){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}

		ApiClient.getApiService()
				.unblockUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}

						Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

						for (int i = 0; i < userInfoVec_meet_show.size(); i++) {
							UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
							if (model.type == 1) {
								UserInfo userInfo = model.userInfo;
								if (userInfo.user_id == user_id) {
									// No notifyDataSetChanged follows, because the card's visible
									// views do not show the blocked flag. The next More menu reads
									// the new value when it builds PopWindow_OperateUser.
									userInfo.is_blocked = 0;

									Intent intent = new Intent();
									intent.setAction("com.syvetor.gaper.block_user");
									intent.putExtra("user_id", userInfo.user_id);
									intent.putExtra("is_blocked", 0);
									mContext.sendBroadcast(intent);

									break;
								}
							}
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Sends the report with its reason; on success the reported user's card is removed exactly as
	 * in BlockUser, and the same block_user broadcast with is_blocked = 1 tells other screens to
	 * hide that user.
	 */
	private void ReportUser(final int user_id, String reason){
		if (dialog_loading != null){
			dialog_loading.create().show();
		}

		ApiClient.getApiService()
				.reportUser(token, user_id, reason)
				.enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void data) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}

						Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

						for (int i = 0; i < userInfoVec_meet_show.size(); i++) {
							UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
							if (model.type == 1) {
								UserInfo userInfo = model.userInfo;
								if (userInfo.user_id == user_id) {
									userInfoVec_meet_show.remove(model);

									if (meetAdapter != null) {
										meetAdapter.notifyDataSetChanged();
									}

									Intent intent = new Intent();
									intent.setAction("com.syvetor.gaper.block_user");
									intent.putExtra("user_id", userInfo.user_id);
									intent.putExtra("is_blocked", 1);
									mContext.sendBroadcast(intent);

									break;
								}
							}
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == img_back){
			finish();
		}
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	/**
	 * Back closes the screen directly and consumes the key; every other key goes to the base
	 * class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	//上拉加载
	@Override
	public void onUpLoad() {

	}
	//下拉刷新
	@Override
	public void onRefresh() {

	}

	/**
	 * Renders the card list as full-width pages: user cards with a photo pager and action buttons,
	 * and upsell cards with one of two offers. Sizing fields are computed once, when the adapter
	 * is created.
	 */
	public class MeetAdapter extends SwipeRecyclerViewAdapter {
		protected static final int TYPE_ITEM = 10;
		protected static final int TYPE_ITEM_1 = 11;
		private static final int TYPE_FOOTER = 1;  //说明是带有Footer的
		private static final int TYPE_NULL = -1;   //是否为空的状态
		/**
		 * Cards are 1.5 times as tall as wide. Example: with a 1080 px screen and dip2px giving
		 * 120 px for 40, cards measure 960 × 1440 px. Upsell cards use a 46 dp margin instead of
		 * 40.
		 */
		private int cardWidth = ScreenWidth - MarketUtils.dip2px(mContext, 40);
		private int adCardWidth = ScreenWidth - MarketUtils.dip2px(mContext, 46);

	@Override
	public int GetItemCount() {
			return userInfoVec_meet_show.size();
	}

	@Override
	public int getItemViewType(int position) {
			// The last position as counted by getItemCount becomes the footer when isFullScreen is
			// set and a blank placeholder otherwise; every other position maps to its card type,
			// and any unknown type is drawn as a user card.
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			}else if(isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			}else {
				int viewtype;
				UserInfo_Meet_1 model = userInfoVec_meet_show.get(position);
				if (model.type == 1){
					viewtype = TYPE_ITEM;
				}else if (model.type == 2){
					viewtype = TYPE_ITEM_1;
				}else {
					viewtype = TYPE_ITEM;
				}
				return viewtype;
			}

	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;

			if(viewType == TYPE_FOOTER){
				// The layout is inflated without a parent, so the root's XML layout params are
				// dropped; the explicit MATCH_PARENT × WRAP_CONTENT params that follow replace
				// them. The same applies to both card layouts below.
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				// 可以在这里进行View的参数设置
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if(viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			}else if (viewType == TYPE_ITEM){
				View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meetlist, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}else if (viewType == TYPE_ITEM_1) {
				View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meetlist_ad, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder_1(view);
			}
			return holder;
	}

	/**
	 * Rebuilds the page indicator from scratch, one dot per page, with the dot at index filled.
	 * All dots share one params object carrying a 10 dp right margin.
	 */
	private void setView_dots(LinearLayout layout_dots, int size, int index){
			layout_dots.removeAllViewsInLayout();
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);

			for(int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(mContext);
				if(i == index) {
					imageView.setImageResource(R.mipmap.user_dian_on);
				}else {
					imageView.setImageResource(R.mipmap.user_dian_off);
				}

				imageView.setLayoutParams(params);
				layout_dots.addView(imageView);
			}
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// The footer's progress view is always hidden here, since this list never loads more.
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				h.footerRiv.setVisibility(View.GONE);
			}else if (holder instanceof ItemViewHolder_1){
				UserInfo_Meet_1 model = userInfoVec_meet_show.get(position);
				// A recycled holder may have shown the other offer, so each branch sets both
				// cards' visibility. An ad_type other than 1 or 2 leaves the views and click
				// listeners from the holder's previous bind.
				if (model.ad_type == 1){
					((ItemViewHolder_1) holder).cardview_vip.setVisibility(View.VISIBLE);
					((ItemViewHolder_1) holder).cardview_toppick.setVisibility(View.GONE);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adCardWidth, (int)(adCardWidth*1.5));
					((ItemViewHolder_1) holder).layout_vip.setLayoutParams(params);

					((ItemViewHolder_1) holder).tv_try_vip.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The upgrade screen opens only when
							// MarketUtils.CheckSupportGooglePlay returns true; otherwise a
							// dismissible dialog shows the zhifu_tip message.
							if (MarketUtils.CheckSupportGooglePlay(mContext)){
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityPayVIP_New.class);
								startActivity(intent);
							}else {
								Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
								builder.setCannel(true);
								builder.setMessage(getResources().getString(R.string.zhifu_tip));
								builder.setPositiveButton(getResources().getString(R.string.done),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						}
					});
				}else if(model.ad_type == 2){
					((ItemViewHolder_1) holder).cardview_vip.setVisibility(View.GONE);
					((ItemViewHolder_1) holder).cardview_toppick.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adCardWidth, (int)(adCardWidth*1.5));
					((ItemViewHolder_1) holder).layout_toppick.setLayoutParams(params);

					((ItemViewHolder_1) holder).tv_try_toppick.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (MarketUtils.CheckSupportGooglePlay(mContext)){
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityPayTopPick_New.class);
								startActivity(intent);
							}else {
								Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
								builder.setCannel(true);
								builder.setMessage(getResources().getString(R.string.zhifu_tip));
								builder.setPositiveButton(getResources().getString(R.string.done),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						}
					});
				}
			}else if (holder instanceof ItemViewHolder) {
				// Only user cards reach this branch, so userInfo is set. The final local is
				// captured by every listener below, which tie the holder to this user until it is
				// bound again.
				final UserInfo model = userInfoVec_meet_show.get(position).userInfo;
				// Example title: "Anna, <orientation>, 27" when birth is set, and just "Anna,
				// <orientation>" when it is empty.
				if (TextUtils.isEmpty(model.birth)){
					((ItemViewHolder) holder).tv_name.setText(model.nickname + ", " + MarketUtils.GetFilterOrientationByInt(mContext, model.orientation));
				}else {
					((ItemViewHolder) holder).tv_name.setText(model.nickname + ", " + MarketUtils.GetFilterOrientationByInt(mContext, model.orientation) + ", " + MarketUtils.GetUserAgeByBirth(model.birth));
				}
				((ItemViewHolder) holder).img_more.setVisibility(View.VISIBLE);
				((ItemViewHolder) holder).img_sex.setVisibility(View.GONE);

				if (model.verified == 1){
					((ItemViewHolder) holder).img_verified.setVisibility(View.VISIBLE);
				}else {
					((ItemViewHolder) holder).img_verified.setVisibility(View.GONE);
				}

				if (model.is_vip == 1){
					((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
				}else {
					((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
				}

				if (model.is_liked == 1){
					((ItemViewHolder) holder).img_like.setImageResource(R.mipmap.user_like_on);
				}else {
					((ItemViewHolder) holder).img_like.setImageResource(R.mipmap.user_like_off);
				}

				if (model.is_online == 1){
					((ItemViewHolder) holder).img_online.setVisibility(View.VISIBLE);
				}else {
					((ItemViewHolder) holder).img_online.setVisibility(View.GONE);
				}

				// Missing country, state or city objects become empty strings before they are
				// passed to GetUserInfoByCondition_1.
				String country_iso = "", state_name = "", city_name = "";
				if (model.country != null){
					country_iso = model.country.iso;
				}
				if (model.state != null){
					state_name = model.state.name;
				}
				if (model.city != null){
					city_name = model.city.name;
				}
				((ItemViewHolder) holder).tv_info.setText(MarketUtils.GetUserInfoByCondition_1(country_iso, state_name, city_name));

				// One params object sizes both the photo pager and the VIP frame to the same
				// card-width × 1.5 box.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cardWidth, (int)(cardWidth*1.5));
				((ItemViewHolder) holder).viewpager.setLayoutParams(params);
				((ItemViewHolder) holder).layout_vip.setLayoutParams(params);

				if (model.is_vip == 1){
					((ItemViewHolder) holder).layout_vip.setVisibility(View.VISIBLE);
				}else {
					((ItemViewHolder) holder).layout_vip.setVisibility(View.GONE);
				}

				if (model.is_match == 1){
					((ItemViewHolder) holder).img_match.setVisibility(View.VISIBLE);
				}else {
					((ItemViewHolder) holder).img_match.setVisibility(View.GONE);
				}

				// Pages are rebuilt on every bind, so the page-change listener below replaces the
				// one of the user a recycled holder showed before, and the first page shows the
				// name and location overlay again.
				final List<View> pageViews = GetListView(model, cardWidth);
				((ItemViewHolder) holder).viewpager.setAdapter(new MyViewPagerAdapter(pageViews));

				// Dots start on page 0, matching the freshly set pager adapter. A user with no
				// photos, no photo_url, no bio and no posts gets no pages and no dots.
				setView_dots(((ItemViewHolder) holder).layout_dots, pageViews.size(), 0);
				((ItemViewHolder) holder).layout_user_info.setVisibility(View.VISIBLE);
				((ItemViewHolder) holder).tv_info.setVisibility(View.VISIBLE);

				((ItemViewHolder) holder).viewpager.clearOnPageChangeListeners();

				((ItemViewHolder) holder).viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {
						setView_dots(((ItemViewHolder) holder).layout_dots, pageViews.size(), position);

						// The match badge shows only on the first page, and only for matched
						// users.
						if (position == 0){
							if (model.is_match == 1){
								((ItemViewHolder) holder).img_match.setVisibility(View.VISIBLE);
							}else {
								((ItemViewHolder) holder).img_match.setVisibility(View.GONE);
							}
						}else {
							((ItemViewHolder) holder).img_match.setVisibility(View.GONE);
						}


						// The name and location overlay hides on pages after the photos, that is
						// the bio and post pages. Example: with 3 photos and a bio, page 3 hides
						// it. With no photo list, the condition is false and the overlay stays as
						// it was, even on bio and post pages.
						if (model.photos != null && model.photos.size() > 0){
							if (position >= model.photos.size()){
								((ItemViewHolder) holder).layout_user_info.setVisibility(View.GONE);
								((ItemViewHolder) holder).tv_info.setVisibility(View.GONE);
							}else {
								((ItemViewHolder) holder).layout_user_info.setVisibility(View.VISIBLE);
								((ItemViewHolder) holder).tv_info.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

				((ItemViewHolder) holder).img_like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Buttons do nothing on the signed-in user's own card; a second like on an
						// already-liked user only shows a toast, so no repeat request is sent.
						if(model.user_id != sp.getInt("user_id", 0)) {
							if (model.is_liked == 0) {
								LikeUser(model.user_id);
							} else {
								Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(model.user_id != sp.getInt("user_id", 0)) {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityMessage.class);
							intent.putExtra("user_id", model.user_id);
							startActivity(intent);
						}
					}
				});

				((ItemViewHolder) holder).img_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(model.user_id != sp.getInt("user_id", 0)) {
							// The menu receives the current blocked flag and user id; the block
							// and report requests it leads to come back as the broadcasts
							// MyBroadcastReciver handles.
							PopWindow_OperateUser pop = new PopWindow_OperateUser(mContext, model.is_blocked, model.user_id);
							pop.showPopupWindow(layout_bottom);
						}
					}
				});

				// api_version 4 marks users who can take a video chat; the same test decides
				// whether a tap starts a call or shows video_tip_3.
				if (model.api_version == 4){
					((ItemViewHolder) holder).img_video_chat.setImageResource(R.mipmap.ic_can_video_chat_on);
				}else {
					((ItemViewHolder) holder).img_video_chat.setImageResource(R.mipmap.ic_can_video_chat_off);
				}
				((ItemViewHolder) holder).img_video_chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model.api_version == 4){
							// A call starts only while the application holds no video chat id and
							// ClickUtils.isFastClick() returns true.
							if (TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
								MarketUtils.BeginVideoChat(model.user_id);
							}
						}else {
							Toast.makeText(mContext, getResources().getString(R.string.video_tip_3), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
	}

	/**
	 * Holds the views of one user card from item_meetlist, looked up once per holder so binding
	 * avoids repeated findViewById calls.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public CardView cardview;
		public MyViewPager viewpager;
		public TextView tv_name;
		public ImageView img_sex;
		public TextView tv_info;
		public ImageView img_message;
		public ImageView img_like;
		public LinearLayout layout_user_info;
		public ImageView img_verified;
		public ImageView img_vip;
		public ImageView img_more;
		public LinearLayout layout_dots;
		public ImageView img_video_chat;
		public ImageView img_online;
		public RelativeLayout layout_vip;
		public ImageView img_match;

		public ItemViewHolder(View itemView) {
			super(itemView);
			cardview = (CardView) itemView.findViewById(R.id.cardview);
			viewpager = (MyViewPager) itemView.findViewById(R.id.viewpager);
			tv_name = (TextView) itemView.findViewById(R.id.tv_name);
			img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
			tv_info = (TextView) itemView.findViewById(R.id.tv_info);
			img_message = (ImageView) itemView.findViewById(R.id.img_message);
			img_like = (ImageView) itemView.findViewById(R.id.img_like);
			layout_user_info = (LinearLayout) itemView.findViewById(R.id.layout_user_info);
			img_verified = (ImageView) itemView.findViewById(R.id.img_renzheng);
			img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
			img_more = (ImageView) itemView.findViewById(R.id.img_more);
			layout_dots = (LinearLayout) itemView.findViewById(R.id.layout_dian);
			img_video_chat = (ImageView) itemView.findViewById(R.id.img_video_chat);
			img_online = (ImageView) itemView.findViewById(R.id.img_online);
			layout_vip = (RelativeLayout) itemView.findViewById(R.id.layout_vip);
			img_match = (ImageView) itemView.findViewById(R.id.img_match);
		}
	}

	/**
	 * Holds both offer cards from item_meetlist_ad; binding shows one and hides the other
	 * according to ad_type.
	 */
	public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
		public CardView cardview_vip;
		public RelativeLayout layout_vip;
		public TextView tv_try_vip;
		public CardView cardview_toppick;
		public RelativeLayout layout_toppick;
		public TextView tv_try_toppick;

		public ItemViewHolder_1(View itemView) {
			super(itemView);
			cardview_vip = (CardView) itemView.findViewById(R.id.cardview_vip);
			layout_vip = (RelativeLayout) itemView.findViewById(R.id.layout_vip);
			tv_try_vip = (TextView) itemView.findViewById(R.id.tv_try_vip);
			cardview_toppick = (CardView) itemView.findViewById(R.id.cardview_toppick);
			layout_toppick = (RelativeLayout) itemView.findViewById(R.id.layout_toppick);
			tv_try_toppick = (TextView) itemView.findViewById(R.id.tv_try_toppick);
		}
	}
}

	// ViewPager适配器

	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the prebuilt view rather than destroying it; the view stays in mListViews and is
		 * added again when the user pages back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		/**
		 * The page view itself serves as the key, so isViewFromObject can compare by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Saved pager state is ignored; pages are rebuilt from the model on every bind.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}

	/**
	 * Builds a card's pages in this order: one photo page per entry in photos (or one page from
	 * photo_url when there are none), a bio page if bio is set, then one page per post in ads.
	 * Photo pages are width × 1.5 high; images load through Glide with no disk cache and a gray
	 * placeholder.
	 */
	private List<View> GetListView(UserInfo model, int width){
		List<View> pageViews = new ArrayList<View>();
		LayoutInflater _mInflater = LayoutInflater.from(mContext);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int)(width*1.5));
		// A photo with an empty url still gets a page, but no image is loaded into it, so page
		// counts match the photo count.
		for (int i = 0; model.photos != null && i < model.photos.size(); i++){
			final PhotoInfo photoInfo = model.photos.get(i);

			View view = _mInflater.inflate(R.layout.item_meetlist_sub_1, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setLayoutParams(params);
			if (photoInfo.url == null || photoInfo.url.equals("")) {

			}else {
				try {
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.placeholder(R.color.bg_gray_2);
					Glide.with(mContext).load(photoInfo.url).apply(options).into(imageView);
				} catch (Exception e) {

				}
			}

			pageViews.add(view);
		}

		// The fallback page is added only when photo_url is set; if photos and photo_url are both
		// missing there is no photo page at all.
		if (model.photos == null || model.photos.size() == 0){
			View view = _mInflater.inflate(R.layout.item_meetlist_sub_1, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			imageView.setLayoutParams(params);
			if(!TextUtils.isEmpty(model.photo_url)) {
				try {
					RequestOptions options = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.placeholder(R.color.bg_gray_2);
					Glide.with(mContext).load(model.photo_url).apply(options).into(imageView);
				} catch (Exception e) {

				}

				pageViews.add(view);
			}
		}

		if (!TextUtils.isEmpty(model.bio)){
			View view = _mInflater.inflate(R.layout.item_meetlist_sub_3, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);

			tv_title.setText(getResources().getString(R.string.about_me));
			tv_content.setText(model.bio);

			pageViews.add(view);
		}


		// Post pictures are square and 20 dp narrower than the card: 960 − 60 = 900 px in the
		// example with a 3x display.
		int picSize = width - MarketUtils.dip2px(mContext, 20);
		LinearLayout.LayoutParams picParams = new LinearLayout.LayoutParams(picSize, picSize);
		if (model.ads != null && model.ads.size() > 0){
			for (int i = 0; i < model.ads.size(); i++){
				final AdInfo adInfo = model.ads.get(i);

				View view = _mInflater.inflate(R.layout.item_meetlist_sub_2, null);
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
				TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
				ImageView img_pic = (ImageView) view.findViewById(R.id.img_pic);

				tv_title.setText(adInfo.title);
				tv_time.setText(MarketUtils.CompareDate(adInfo.created_at));

				// Posts without a picture show up to 1000 characters, posts with one up to 300.
				// Longer text is cut and given a colored "...more" link through Html.fromHtml, and
				// tapping it opens the full text in Dialog_ShowMoreContent. Example: a
				// 1200-character post with no picture shows its first 1000 characters.
				if (adInfo.photo_url == null || adInfo.photo_url.equals("")) {
					if (adInfo.content.length() > 1000){
						String shortContent = adInfo.content.substring(0, 1000) + "<font color='#2DADCC'>...more</font>";
						tv_content.setText(Html.fromHtml(shortContent));
						tv_content.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialog_ShowMoreContent.Builder builder = new Dialog_ShowMoreContent.Builder(mContext, adInfo.content);
								builder.setCannel(true);
								builder.create().show();
							}
						});
					}else {
						tv_content.setText(adInfo.content);
					}

					img_pic.setVisibility(View.GONE);
				}else {
					if (adInfo.content.length() > 300){
						String shortContent = adInfo.content.substring(0, 300) + "<font color='#2DADCC'>...more</font>";
						tv_content.setText(Html.fromHtml(shortContent));
						tv_content.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialog_ShowMoreContent.Builder builder = new Dialog_ShowMoreContent.Builder(mContext, adInfo.content);
								builder.setCannel(true);
								builder.create().show();
							}
						});
					}else {
						tv_content.setText(adInfo.content);
					}

					try {
						img_pic.setVisibility(View.VISIBLE);
						// picParams is shared by all post pages of this card, so the 10 dp top
						// margin set here applies to each picture.
						picParams.setMargins(0, MarketUtils.dip2px(mContext, 10), 0, 0);
						img_pic.setLayoutParams(picParams);
						RequestOptions options = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.placeholder(R.color.bg_gray_2);
						Glide.with(mContext).load(adInfo.photo_url).apply(options).into(img_pic);
					} catch (Exception e) {

					}
				}

				pageViews.add(view);
			}
		}

		return pageViews;
	}

	/**
	 * Handles the block and report requests the user page sends, asking for confirmation where
	 * needed before calling the request methods above.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts that arrive before the card list exists (empty meet list) are ignored, as
			// are intents without an action.
			if (action == null || userInfoVec_meet_show == null) {
				return;
			}
			if (action.equals("com.syvetor.gaper.userpage_block")) {
				final int user_id = intent.getIntExtra("user_id", 0);
				UserInfo_Meet_1 userCard = null;
				for (int i = 0; i < userInfoVec_meet_show.size(); i++) {
					UserInfo_Meet_1 model = userInfoVec_meet_show.get(i);
					if (model.type == 1) {
						UserInfo userInfo = model.userInfo;
						if (userInfo.user_id == user_id) {
							userCard = model;
							break;
						}
					}
				}

				// A user id that matches no card here, for example one already removed after a
				// block, is ignored.
				if (userCard == null) {
					return;
				}

				// Blocking asks for confirmation first, while unblocking (is_blocked 1) runs right
				// away; any other flag value does nothing.
				if (userCard.userInfo.is_blocked == 0) {
					Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
					builder.setCannel(false);
					builder.setTitle(getResources().getString(R.string.block_title));
					builder.setMessage(getResources().getString(R.string.block_msg));
					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.setPositiveButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									BlockUser(user_id);
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else if (userCard.userInfo.is_blocked == 1) {
					UnBlockUser(user_id);
				}
			} else if (action.equals("com.syvetor.gaper.userpage_report")) {
				// Reports go through without a card lookup, so a user id with no card still sends
				// a request; the success path then finds no card to remove.
				final int user_id = intent.getIntExtra("user_id", 0);

				final Dialog_Report.Builder builder = new Dialog_Report.Builder(mContext);
				builder.setCannel(false);
				builder.setNegativeButton(
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

				builder.setPositiveButton(
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String reason = builder.GetReportMessage();
								// An empty reason leaves the dialog open and sends nothing; only a
								// non-empty reason sends the report and closes it.
								if (reason == null || reason.equals("")) {

								} else {
									ReportUser(user_id, reason);
									dialog.dismiss();
								}
							}
						});
				builder.create().show();
			}
		}
	}
}
