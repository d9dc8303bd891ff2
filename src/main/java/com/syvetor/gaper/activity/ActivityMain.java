/*
 * Registers one receiver for twelve prefixed actions, initialises WsManagerNew, and loads matching
 * members into a two-column grid that reloads on a swipe and grows by pages. QueryMeet is the
 * single loader: onRefresh sets page back to 1, which also rereads the filter, and onUpLoad
 * advances it. Its callback then replaces or extends userInfoList, which MeetAdapter reads
 * directly. The preference in_Main is set on resume and cleared on pause, and it decides whether
 * this screen shows video-call problems. Most badges are set from broadcast counts, but the match
 * badge is read from preferences.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.dbutils.DbNotification;
import com.syvetor.gaper.dbutils.DbSearchFilter_New_1;
import com.syvetor.gaper.model.NotificationInfo_1;
import com.syvetor.gaper.model.SearchFilterInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.model.UserInfoList;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The home screen: the members that match the stored search filter, the entries to the other
 * screens with their badges, and the app-wide broadcasts while the user is logged in.
 */
public class ActivityMain extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	/**
	 * View types for MeetAdapter: the last adapter position is a footer or an empty placeholder,
	 * and every other position is a member tile.
	 */
	private static final int TYPE_NULL = -1;
	private static final int TYPE_FOOTER = 1;
	private static final int TYPE_ITEM = 10;

	private Context mContext;
	private TextView tv_message_cnt, tv_like_cnt, tv_match_cnt;
	private LinearLayout layout_noinfo;
	private SwipeRefreshLayout mSwipeRefreshWidget_meet;
	private SwipeRecyclerView listview_meet;
	private MeetAdapter meetAdapter;
	private MyBroadcastReciver myReceiver;

	private SearchFilterInfo searchFilterInfo;
	private List<UserInfo> userInfoList;
	/**
	 * page is the 1-based page that QueryMeet asks for next. total is the server's count of all
	 * matches, which hides the footer spinner once that many are loaded: with total 45 and
	 * per_page 20, pages 1 to 3 are needed.
	 */
	private int page = 1, per_page = 20, total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.app_name));
		super.onCreate(savedInstanceState);
		mContext = this;

		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		// Each action is prefixed with the package name here, and the receiver strips the prefix
		// again before matching.
		for (String action : new String[]{"search", "refresh_meet", "like_user", "message_unread_cnt",
				"like_unread_cnt", "matches_list_cnt", "videochat_wait", "refreshuserinfo_1", "userblock", "logout",
				"videochat_insufficient_balance", "videochat_error"}) {
			intentFilter.addAction("com.syvetor.gaper." + action);
		}
		// With BROADCAST_PERMISSION, only senders that hold it reach this receiver. It is
		// unregistered in onDestroy, which pairs each creation with one unregistration.
		registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

		initView();
		WsManagerNew.getInstance().init();
		// start_showreviewinapp is sent only when the token is non-empty.
		if (!TextUtils.isEmpty(token)) {
			sendBroadcast(new Intent("com.syvetor.gaper.start_showreviewinapp"));
		}
		// The launch intent may carry a tapped notification's no_id, and onNewIntent handles the
		// same for intents that reach an existing instance.
		ShowNotification(getIntent());
		// First load: page is still 1 here, so QueryMeet reads the filter before asking.
		QueryMeet();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ShowNotification(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// apply updates the in-memory value at once, so the receiver and the two overrides below
		// see the change immediately.
		sp.edit().putBoolean("in_Main", true).apply();
		// The matches_list_cnt broadcast carries no count, so the stored count is reread each time
		// the screen returns.
		setBadge(tv_match_cnt, sp.getInt("match_list_cnt", 0));
	}

	@Override
	public void onPause() {
		super.onPause();
		sp.edit().putBoolean("in_Main", false).apply();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, because a receiver left registered would outlive
		// this activity.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initView() {
		// Ten entries: any id that onClick's switch does not name, which here is only
		// tv_video_chat, goes to the default case.
		int[] entries = {R.id.tv_feed, R.id.tv_like, R.id.tv_match, R.id.tv_message, R.id.tv_me, R.id.tv_filter,
				R.id.tv_setting, R.id.tv_vip, R.id.tv_coins, R.id.tv_video_chat};
		for (int id : entries) {
			findViewById(id).setOnClickListener(this);
		}
		tv_message_cnt = (TextView) findViewById(R.id.tv_message_cnt);
		tv_like_cnt = (TextView) findViewById(R.id.tv_like_cnt);
		tv_match_cnt = (TextView) findViewById(R.id.tv_match_cnt);
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
		mSwipeRefreshWidget_meet = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_meet);
		mSwipeRefreshWidget_meet.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		listview_meet = (SwipeRecyclerView) findViewById(R.id.listview_meet);
		listview_meet.setLayoutManager(new GridLayoutManager(mContext, 2));
		// The list gets the swipe widget and this listener, and calls back onRefresh and onUpLoad.
		listview_meet.setOnRefreshAndLoadListener(mSwipeRefreshWidget_meet, this);
	}

	/**
	 * The user's stored filter; with none, the default that the feed stores.
	 */
	private void initFilterData() {
		DbSearchFilter_New_1 dbSearchFilter = new DbSearchFilter_New_1(mContext);
		// The lookup is keyed by the stored user_id, which is 0 when none is stored.
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
		if (searchFilterInfo == null) {
			searchFilterInfo = new SearchFilterInfo();
			searchFilterInfo.user_id = sp.getInt("user_id", 0);
			// The default looks for the other gender. A stored gender of 1, or none (read as 1),
			// gives 2, and anything else gives 1. Orientation then follows from that chosen
			// gender.
			searchFilterInfo.gender = sp.getInt("gender", 1) == 1 ? 2 : 1;
			searchFilterInfo.orientation = searchFilterInfo.gender == 2 ? "1101" : "1011";
			searchFilterInfo.country_id = "0";
			searchFilterInfo.country_name = "Anywhere";
			searchFilterInfo.country_iso = "anywhere";
			searchFilterInfo.state_id = searchFilterInfo.state_name = "";
			searchFilterInfo.city_id = searchFilterInfo.city_name = "";
			searchFilterInfo.min_age = 18;
			searchFilterInfo.max_age = 99;
			dbSearchFilter.insertSearchFilter(searchFilterInfo);
		}
	}

	/**
	 * Page 1 replaces the list, a later page adds to it.
	 */
	private void QueryMeet() {
		// Only page 1 rereads the filter, so a changed filter takes effect on a refresh, and later
		// pages use the filter their first page used.
		if (page == 1) {
			initFilterData();
		}
		// The call is asynchronous. The callback reads the page field when the answer arrives, not
		// the page this request asked for.
		ApiClient.getApiService().queryMeet(token, searchFilterInfo.gender, searchFilterInfo.orientation, searchFilterInfo.country_id,
				searchFilterInfo.state_id, searchFilterInfo.city_id, searchFilterInfo.verified, searchFilterInfo.min_age,
				searchFilterInfo.max_age, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
			@Override
			protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
				mSwipeRefreshWidget_meet.setRefreshing(false);
				total = data.total;
				// Page 1, or no list yet, replaces the list and builds a new adapter; otherwise
				// the page is appended. For example, after 20 members a second page of 20 gives
				// 40, and the adapter is only notified.
				if (page == 1 || userInfoList == null) {
					userInfoList = data.users != null ? data.users : new Vector<UserInfo>();
					meetAdapter = new MeetAdapter();
					listview_meet.setAdapter(meetAdapter);
				} else {
					listview_meet.completeLoad();
					userInfoList.addAll(data.users);
					meetAdapter.notifyDataSetChanged();
				}
				// The no-results view is shown only when the list is empty after this answer.
				layout_noinfo.setVisibility(userInfoList.size() > 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
				// Ends both the refresh spinner and the load-more state, so neither stays on after
				// a failure, then leaves the error to BaseCallback.
				mSwipeRefreshWidget_meet.setRefreshing(false);
				listview_meet.completeLoad();
				super.onFail(call, t, response);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Back to the first page, whose answer replaces the whole list.
		page = 1;
		QueryMeet();
	}

	@Override
	public void onUpLoad() {
		page = page + 1;
		QueryMeet();
	}

	/**
	 * A tapped match notification opens the conversations with its match dialog.
	 */
	private void ShowNotification(Intent intent) {
		// no_id is 0 when no notification id was passed, which skips the database lookup.
		int no_id = intent.getIntExtra("no_id", 0);
		if (no_id > 0) {
			Vector<NotificationInfo_1> list = new DbNotification(mContext).selectNotificationInfoById(no_id);
			// Only the first stored row for that id is checked. Only a match push opens the
			// conversations; other push types do nothing here.
			if (list.size() > 0 && "match".equals(list.get(0).push_type)) {
				Intent intent_match = new Intent(mContext, ActivityMessageList.class);
				intent_match.putExtra("match_info", list.get(0));
				startActivity(intent_match);
			}
		}
	}

	/**
	 * While this screen is not in front, ActivityBase's receiver tells of a call's balance and
	 * errors on the other screens (only non-main ones react there); this one leaves them to those.
	 */
	@Override
	protected void ShowInsufficientBalance() {
		// The in_Main check lets ActivityBase's calls act only while this screen is in front, the
		// same test the receiver below makes.
		if (sp.getBoolean("in_Main", false)) {
			super.ShowInsufficientBalance();
		}
	}

	@Override
	protected void ShowVideoChatError(String error) {
		if (sp.getBoolean("in_Main", false)) {
			super.ShowVideoChatError(error);
		}
	}

	private void setBadge(TextView badge, int cnt) {
		// Zero or less hides the badge, and counts above 99 are capped: 150 shows 99.
		badge.setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
		badge.setText(cnt > 99 ? "99" : String.valueOf(cnt));
	}

	private void GetUserInfo() {
		// Hands the fetched profile and sp to MarketUtils.SaveUserInfo. On failure, BaseCallback's
		// own onFail applies, since it is not overridden.
		ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				MarketUtils.SaveUserInfo(sp, data);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// tv_like and tv_match open the same connections screen, told apart by the index extra: 1
		// for likes, 2 for matches.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.tv_feed: intent.setClass(mContext, ActivityFeed.class); break;
			case R.id.tv_like: intent.setClass(mContext, ActivityConnection.class).putExtra("index", 1); break;
			case R.id.tv_match: intent.setClass(mContext, ActivityConnection.class).putExtra("index", 2); break;
			case R.id.tv_message: intent.setClass(mContext, ActivityMessageList.class); break;
			case R.id.tv_me: intent.setClass(mContext, ActivityMe.class); break;
			case R.id.tv_filter: intent.setClass(mContext, ActivityFilter.class); break;
			case R.id.tv_setting: intent.setClass(mContext, ActivitySetting.class); break;
			case R.id.tv_vip: intent.setClass(mContext, ActivityVIPInfo.class); break;
			case R.id.tv_coins: intent.setClass(mContext, ActivityCoinsInfo.class); break;
			default: intent.setClass(mContext, ActivityVideoChatInfo.class); break;
		}
		startActivity(intent);
	}

	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the prefix's length, so com.syvetor.gaper.logout becomes logout for the
			// comparisons below.
			String action = intent.getAction().substring("com.syvetor.gaper.".length());
			if (action.equals("search") || action.equals("refresh_meet")) {
				onRefresh();
			} else if (action.equals("like_user")) {
				// Marks each listed member with the liked user_id, and the adapter then shows the
				// like icon on that tile.
				for (UserInfo model : userInfoList) {
					if (model.user_id == intent.getIntExtra("user_id", 0)) {
						model.is_liked = 1;
					}
				}
				meetAdapter.notifyDataSetChanged();
			} else if (action.equals("message_unread_cnt")) {
				setBadge(tv_message_cnt, intent.getIntExtra("cnt", 0));
			} else if (action.equals("like_unread_cnt")) {
				setBadge(tv_like_cnt, intent.getIntExtra("cnt", 0));
			} else if (action.equals("matches_list_cnt")) {
				setBadge(tv_match_cnt, sp.getInt("match_list_cnt", 0));
			} else if (action.equals("videochat_wait")) {
				Intent intent_video = new Intent(mContext, ActivityVideoConnect.class);
				// All of the broadcast's extras are passed on to the video connect screen.
				intent_video.putExtras(intent);
				startActivity(intent_video);
			} else if (action.equals("refreshuserinfo_1")) {
				GetUserInfo();
			} else if (action.equals("userblock")) {
				// A blocked user's stored data is cleared, the login screen opens with userblock
				// set to 1, and this screen closes.
				MarketUtils.ClearUserInfo(sp);
				Intent intent_block = new Intent(mContext, ActivityLogOrReg.class);
				intent_block.putExtra("userblock", 1);
				startActivity(intent_block);
				finish();
			} else if (action.equals("logout")) {
				finish();
			} else if (sp.getBoolean("in_Main", false)) {
				// in front, this screen tells of the call's balance and errors (ActivityBase's
				// receiver leaves them to it)
				if (action.equals("videochat_insufficient_balance")) {
					ShowInsufficientBalance();
				} else {
					// Of the twelve actions, only videochat_error is left to reach here.
					ShowVideoChatError(intent.getStringExtra("error"));
				}
			}
		}
	}

	public class MeetAdapter extends SwipeRecyclerViewAdapter {
		@Override
		public int GetItemCount() {
			// Reads the activity's userInfoList directly, so the list must be set before the
			// adapter is attached, as QueryMeet's callback does.
			return userInfoList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The last adapter position is the footer slot: a spinner when isFullScreen is set,
			// otherwise an empty placeholder.
			if (position + 1 == getItemCount()) {
				return isFullScreen ? TYPE_FOOTER : TYPE_NULL;
			}
			return TYPE_ITEM;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				footerHolder = new FooterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.refresh_footer, parent, false));
				return footerHolder;
			} else if (viewType == TYPE_NULL) {
				// A bare TextView fills the slot and shows nothing.
				return new NullViewHolder(new TextView(mContext));
			}
			return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_main_user, parent, false));
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder footer = (FooterViewHolder) holder;
				// The spinner is hidden once the list holds total members or more, and it rotates
				// unless isComplete is set.
				footer.footerRiv.setVisibility(userInfoList.size() >= total ? View.GONE : View.VISIBLE);
				if (!isComplete) {
					footer.footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				final UserInfo model = userInfoList.get(position);
				ItemViewHolder item = (ItemViewHolder) holder;
				// With a photo url, the default head is shown until Picasso loads the photo;
				// without one, the default head stays.
				if (!TextUtils.isEmpty(model.photo_url)) {
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).into(item.img_head);
				} else {
					item.img_head.setImageResource(R.mipmap.head_default);
				}
				item.tv_name.setText(model.nickname);
				item.img_like.setVisibility(model.is_liked == 1 ? View.VISIBLE : View.GONE);
				item.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The whole loaded list is handed over through the application object, and
						// the next screen gets the tapped member's user_id.
						GaperApplication.getInstance().setUserInfoVec_meet(userInfoList);
						Intent intent = new Intent(mContext, ActivityMeetList.class);
						intent.putExtra("current_id", model.user_id);
						startActivity(intent);
					}
				});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ImageView img_head, img_like;
			public TextView tv_name;

			public ItemViewHolder(View itemView) {
				super(itemView);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_like = (ImageView) itemView.findViewById(R.id.img_like);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
			}
		}
	}
}
