/*
 * Shows two paged user lists in tabs: users the viewer likes, and matches. Each list is fetched
 * from the API service page by page into a list field that a swipe recycler adapter reads
 * directly. onCreate registers a receiver for four app actions, then reads the starting tab, binds
 * the views, selects the tab and shows the stored match count. Each tab keeps its own page number,
 * total, loading flag and flashtype mode, which setView_top, onClick, onUpLoad, onRefresh and the
 * receiver set before calling that tab's query method. Long-pressing a row deletes that user
 * through the API and then refreshes the selected tab.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.syvetor.gaper.utils.GlideCircleWithBorder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityConnection extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	/**
	 * Selected tab: 1 is the liked-users tab and 2 is the matches tab. Any other value from the
	 * intent makes setView_top change nothing and start no load, and onRefresh and onUpLoad then
	 * do nothing either.
	 */
	private int index = 1;

	private LinearLayout layout_title_left;
	private TextView tv_i_like, tv_matches, tv_matches_cnt;
	private RelativeLayout layout_i_like, layout_matches;
	private LinearLayout layout_i_like_data, layout_noinfo_i_like;
	private SwipeRefreshLayout mSwipeRefreshWidget_i_like;
	private SwipeRecyclerView listview_i_like;
	private WrapContentLinearLayoutManager mLayoutManager_i_like;
	private UserInfoYouLikeAdapter userInfoAdapter_i_like;
	private LinearLayout layout_matches_data, layout_noinfo_matches;
	private SwipeRefreshLayout mSwipeRefreshWidget_matches;
	private SwipeRecyclerView listview_matches;
	private WrapContentLinearLayoutManager mLayoutManager_matches;
	private UserMatchesAdapter userInfoAdapter_matches;
	private ImageView img_refresh_i_like, img_refresh_matches;
	private LinearLayout layout_refresh;
	private ImageView img_refresh;
	private Context mContext;
	/**
	 * Page size sent with every list request. Page numbers start at 1.
	 */
	private int per_page = 20;
	/**
	 * Backing list for the liked tab's adapter. It stays null until the first successful response,
	 * is replaced by a first load or a refresh, and is appended to by load-more.
	 */
	private List<UserInfo> userInfoVec_i_like;
	/**
	 * Server total for the liked list. The footer compares the list size against it to decide
	 * whether more pages remain.
	 */
	private int total_i_like;
	/**
	 * True while a refresh or load-more for this tab is in flight. The list's touch listener
	 * returns it, so touches are swallowed until a response clears it.
	 */
	private boolean mIsRefreshing_i_like = false;
	private int page_i_like = 1;
	/**
	 * Mode read by QueryYouLikeUsers. 1 loads only when the list is empty, 3 appends the next
	 * page, and 4 replaces the list with page 1. Any other value sends no request.
	 */
	private int flashtype_i_like = 1;
	/**
	 * Counterparts of the liked-tab fields for the matches tab, following the same rules but
	 * filled from match_list instead of users.
	 */
	private List<UserInfo> userInfoVec_matches;
	private int total_matches;
	private boolean mIsRefreshing_matches = false;
	private int page_matches = 1;
	private int flashtype_matches = 1;
	private MyBroadcastReciver myReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connection);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		mContext = this;
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.gaper.refreshlikelist");
		intentFilter.addAction("com.syvetor.gaper.turnpage2");
		intentFilter.addAction("com.syvetor.gaper.matches_list_cnt");
		intentFilter.addAction("com.syvetor.gaper.block_user");
		// Only broadcasts from senders holding BROADCAST_PERMISSION are delivered. The null
		// handler makes onReceive run on the main thread, so the receiver can change views
		// directly.
		mContext.registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

		// initParam runs before setView_top because index decides which tab is shown and loaded.
		// initView must also precede setView_top and setView_count, since both write to the views
		// it looks up.
		initParam();
		initView();
		setView_top();
		setView_count();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		this.unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initParam() {
		Intent intent = getIntent();
		// Falls back to the liked tab when the extra is missing.
		index = intent.getIntExtra("index", 1);
	}

	private void initView() {
		layout_title_left = (LinearLayout) findViewById(R.id.layout_title_left);
		tv_i_like = (TextView) findViewById(R.id.tv_i_like);
		tv_matches = (TextView) findViewById(R.id.tv_matches);
		layout_i_like_data = (LinearLayout) findViewById(R.id.layout_i_like_data);
		layout_matches_data = (LinearLayout) findViewById(R.id.layout_matches_data);
		layout_noinfo_i_like = (LinearLayout) findViewById(R.id.layout_noinfo_i_like);
		layout_noinfo_matches = (LinearLayout) findViewById(R.id.layout_noinfo_matches);
		img_refresh_i_like = (ImageView) findViewById(R.id.img_refresh_i_like);
		img_refresh_matches = (ImageView) findViewById(R.id.img_refresh_matches);
		tv_matches_cnt = (TextView) findViewById(R.id.tv_matches_cnt);
		layout_refresh = (LinearLayout) findViewById(R.id.layout_refresh);
		img_refresh = (ImageView) findViewById(R.id.img_refresh);
		layout_i_like = (RelativeLayout) findViewById(R.id.layout_i_like);
		layout_matches = (RelativeLayout) findViewById(R.id.layout_matches);
		layout_i_like.setOnClickListener(this);
		layout_matches.setOnClickListener(this);
		img_refresh_i_like.setOnClickListener(this);
		img_refresh_matches.setOnClickListener(this);
		layout_title_left.setOnClickListener(this);


		mSwipeRefreshWidget_i_like = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_i_like);
		listview_i_like = (SwipeRecyclerView) findViewById(R.id.listview_i_like);
		mSwipeRefreshWidget_i_like.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// The refresh spinner starts 50 px above the top and comes to rest 50 dp down, converted
		// to pixels for the screen density.
		mSwipeRefreshWidget_i_like.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_i_like.setSize(SwipeRefreshLayout.DEFAULT);
		// Both lists report to this same listener, so onRefresh and onUpLoad choose the tab by
		// index rather than by which list fired.
		listview_i_like.setOnRefreshAndLoadListener(mSwipeRefreshWidget_i_like, this);
		listview_i_like.setHasFixedSize(true);
		mLayoutManager_i_like = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_i_like.setLayoutManager(mLayoutManager_i_like);
		listview_i_like.setItemAnimator(new DefaultItemAnimator());
		// Returning true from onTouch consumes the event, so the list ignores scrolls and taps
		// while a load for this tab is running.
		listview_i_like.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing_i_like;
			}
		});

		mSwipeRefreshWidget_matches = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_matches);
		listview_matches = (SwipeRecyclerView) findViewById(R.id.listview_matches);
		mSwipeRefreshWidget_matches.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget_matches.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_matches.setSize(SwipeRefreshLayout.DEFAULT);
		listview_matches.setOnRefreshAndLoadListener(mSwipeRefreshWidget_matches, this);
		listview_matches.setHasFixedSize(true);
		mLayoutManager_matches = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_matches.setLayoutManager(mLayoutManager_matches);
		listview_matches.setItemAnimator(new DefaultItemAnimator());
		listview_matches.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing_matches;
			}
		});
	}

	/**
	 * Styles the selected tab, shows only its data layout and starts its load in flashtype 1, in
	 * which the load runs only if that tab's list is still empty, so switching back to an already
	 * loaded tab does not fetch again.
	 */
	private void setView_top() {
		if (index == 1) {
			layout_i_like.setBackgroundResource(R.drawable.main_top_left_on);
			layout_matches.setBackgroundResource(R.drawable.main_top_right_off);
			tv_i_like.setTextColor(getResources().getColor(R.color.textcolor_blue));
			tv_matches.setTextColor(getResources().getColor(R.color.white));
			layout_i_like_data.setVisibility(View.VISIBLE);
			layout_matches_data.setVisibility(View.GONE);
			flashtype_i_like = 1;
			QueryYouLikeUsers();
		} else if (index == 2) {
			layout_i_like.setBackgroundResource(R.drawable.main_top_left_off);
			layout_matches.setBackgroundResource(R.drawable.main_top_right_on);
			tv_i_like.setTextColor(getResources().getColor(R.color.white));
			tv_matches.setTextColor(getResources().getColor(R.color.textcolor_blue));
			layout_i_like_data.setVisibility(View.GONE);
			layout_matches_data.setVisibility(View.VISIBLE);
			flashtype_matches = 1;
			QueryMatchesUsers();
		}
	}

	/**
	 * Badge from the stored match_list_cnt. For example, 7 shows "7", 150 is capped to "99", and
	 * zero or less hides the badge.
	 */
	private void setView_count() {
		int cnt = sp.getInt("match_list_cnt", 0);
		if (cnt > 0) {
			tv_matches_cnt.setVisibility(View.VISIBLE);
			if (cnt > 99) {
				tv_matches_cnt.setText("99");
			} else {
				tv_matches_cnt.setText(String.valueOf(cnt));
			}
		} else {
			tv_matches_cnt.setVisibility(View.GONE);
		}
	}

	/**
	 * During a first load, hides both data layouts behind the rotating refresh image. EndTurnRound
	 * undoes this.
	 */
	private void StartTurnRound() {
		layout_i_like_data.setVisibility(View.GONE);
		layout_matches_data.setVisibility(View.GONE);
		layout_refresh.setVisibility(View.VISIBLE);
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
		operatingAnim.setInterpolator(new LinearInterpolator());
		img_refresh.startAnimation(operatingAnim);
	}

	/**
	 * Reveals the data layout of the tab that is selected when the response arrives, which can
	 * differ from the tab that started the load.
	 */
	private void EndTurnRound() {
		if (index == 1) {
			layout_i_like_data.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			layout_matches_data.setVisibility(View.VISIBLE);
		}
		layout_refresh.setVisibility(View.GONE);
		img_refresh.clearAnimation();
	}

	/**
	 * Liked-list loader. In mode 1 it fires only when nothing is loaded yet; with rows present it
	 * does nothing, leaving the flag, page and spinners untouched. Every path that replaces the
	 * list also builds a new adapter, and an empty or null users list swaps the list for the
	 * no-info layout.
	 */
	private void QueryYouLikeUsers() {
		if (flashtype_i_like == 1) {
			if (userInfoVec_i_like == null || userInfoVec_i_like.size() <= 0) {
				StartTurnRound();
				ApiClient.getApiService().queryYouLikeUsers(token, page_i_like, per_page).enqueue(new BaseCallback<UserInfoList>() {
					@Override
					protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
						EndTurnRound();
						mIsRefreshing_i_like = false;
						mSwipeRefreshWidget_i_like.setRefreshing(false);
						// A null body stops the spinners but leaves the list and layouts as they
						// were.
						if (data != null) {
							userInfoVec_i_like = data.users;
							total_i_like = data.total;
							if (userInfoVec_i_like != null && userInfoVec_i_like.size() > 0) {
								mSwipeRefreshWidget_i_like.setVisibility(View.VISIBLE);
								layout_noinfo_i_like.setVisibility(View.GONE);
								userInfoAdapter_i_like = new UserInfoYouLikeAdapter();
								listview_i_like.setAdapter(userInfoAdapter_i_like);
							} else {
								mSwipeRefreshWidget_i_like.setVisibility(View.GONE);
								layout_noinfo_i_like.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
						EndTurnRound();
						mIsRefreshing_i_like = false;
						mSwipeRefreshWidget_i_like.setRefreshing(false);
						// Any failure of the first load hides the list and shows the no-info
						// layout.
						mSwipeRefreshWidget_i_like.setVisibility(View.GONE);
						layout_noinfo_i_like.setVisibility(View.VISIBLE);
					}
				});
			}
		} else if (flashtype_i_like == 3 || flashtype_i_like == 4) {
			// onFail also branches on this copy, so only a failed load-more rolls its page back.
			final int type = flashtype_i_like;
			ApiClient.getApiService().queryYouLikeUsers(token, page_i_like, per_page).enqueue(new BaseCallback<UserInfoList>() {
				@Override
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					mIsRefreshing_i_like = false;
					mSwipeRefreshWidget_i_like.setRefreshing(false);
					if (data != null) {
						// The mode is the one the request was sent in, so a refresh started in
						// between does not make an older load-more response replace the list.
						if (type == 4) {
							userInfoVec_i_like = data.users;
							total_i_like = data.total;
							if (userInfoVec_i_like != null && userInfoVec_i_like.size() > 0) {
								mSwipeRefreshWidget_i_like.setVisibility(View.VISIBLE);
								layout_noinfo_i_like.setVisibility(View.GONE);
								userInfoAdapter_i_like = new UserInfoYouLikeAdapter();
								listview_i_like.setAdapter(userInfoAdapter_i_like);
							} else {
								mSwipeRefreshWidget_i_like.setVisibility(View.GONE);
								layout_noinfo_i_like.setVisibility(View.VISIBLE);
							}
						} else {
							// completeLoad ends the recycler's load-more state even when the page
							// has no users list. Rows are appended in place and the same adapter
							// is notified, because it reads the field list directly. Example: 20
							// rows plus a page of 20 gives 40; with a total of 45 the footer keeps
							// spinning until page 3 brings the last 5.
							listview_i_like.completeLoad();
							if (data.users != null) {
								for (int i = 0; i < data.users.size(); i++) {
									userInfoVec_i_like.add(data.users.get(i));
								}
								userInfoAdapter_i_like.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
					mIsRefreshing_i_like = false;
					mSwipeRefreshWidget_i_like.setRefreshing(false);
					// Only load-more undoes its page increment. A failed refresh keeps page 1 and
					// the old rows, and neither case changes which layout is visible.
					if (type == 3) {
						page_i_like -= 1;
						listview_i_like.completeLoad();
					}
				}
			});
		}
	}

	/**
	 * Same flow as QueryYouLikeUsers for the matches tab. It calls queryMatchesUsers and reads
	 * rows from match_list instead of users.
	 */
	private void QueryMatchesUsers() {
		if (flashtype_matches == 1) {
			if (userInfoVec_matches == null || userInfoVec_matches.size() <= 0) {
				StartTurnRound();
				ApiClient.getApiService().queryMatchesUsers(token, page_matches, per_page).enqueue(new BaseCallback<UserInfoList>() {
					@Override
					protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
						EndTurnRound();
						mIsRefreshing_matches = false;
						mSwipeRefreshWidget_matches.setRefreshing(false);
						if (data != null) {
							userInfoVec_matches = data.match_list;
							total_matches = data.total;
							if (userInfoVec_matches != null && userInfoVec_matches.size() > 0) {
								mSwipeRefreshWidget_matches.setVisibility(View.VISIBLE);
								layout_noinfo_matches.setVisibility(View.GONE);
								userInfoAdapter_matches = new UserMatchesAdapter();
								listview_matches.setAdapter(userInfoAdapter_matches);
							} else {
								mSwipeRefreshWidget_matches.setVisibility(View.GONE);
								layout_noinfo_matches.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
						EndTurnRound();
						mIsRefreshing_matches = false;
						mSwipeRefreshWidget_matches.setRefreshing(false);
						mSwipeRefreshWidget_matches.setVisibility(View.GONE);
						layout_noinfo_matches.setVisibility(View.VISIBLE);
					}
				});
			}
		} else if (flashtype_matches == 3 || flashtype_matches == 4) {
			// As in the liked loader, the mode is copied so a refresh started meanwhile does not
			// change how this response is applied.
			final int type = flashtype_matches;
			ApiClient.getApiService().queryMatchesUsers(token, page_matches, per_page).enqueue(new BaseCallback<UserInfoList>() {
				@Override
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					mIsRefreshing_matches = false;
					mSwipeRefreshWidget_matches.setRefreshing(false);
					if (data != null) {
						if (type == 4) {
							userInfoVec_matches = data.match_list;
							total_matches = data.total;
							if (userInfoVec_matches != null && userInfoVec_matches.size() > 0) {
								mSwipeRefreshWidget_matches.setVisibility(View.VISIBLE);
								layout_noinfo_matches.setVisibility(View.GONE);
								userInfoAdapter_matches = new UserMatchesAdapter();
								listview_matches.setAdapter(userInfoAdapter_matches);
							} else {
								mSwipeRefreshWidget_matches.setVisibility(View.GONE);
								layout_noinfo_matches.setVisibility(View.VISIBLE);
							}
						} else {
							// Appends the next page to the existing matches list and notifies the
							// current adapter, leaving total_matches unchanged.
							listview_matches.completeLoad();
							if (data.match_list != null) {
								for (int i = 0; i < data.match_list.size(); i++) {
									userInfoVec_matches.add(data.match_list.get(i));
								}
								userInfoAdapter_matches.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
					mIsRefreshing_matches = false;
					mSwipeRefreshWidget_matches.setRefreshing(false);
					// Rolls back the page that onUpLoad advanced, so the next load-more requests
					// it again.
					if (type == 3) {
						page_matches -= 1;
						listview_matches.completeLoad();
					}
				}
			});
		}
	}

	/**
	 * Shows the loading dialog when one exists and asks the server to remove to_id from the liked
	 * list. On success it reloads page 1 of the selected tab through onRefresh. The dialog is
	 * stopped on both outcomes.
	 */
	private void DeleteYouLike(final int to_id) {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteYouLikeList(token, to_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				onRefresh();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// Beyond stopping the dialog, failures are left to BaseCallback's own onFail.
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * Matches-side delete. It follows the same dialog, request and onRefresh sequence, calling
	 * deleteLikeYouList.
	 */
	private void DeleteLikeYou(final int to_id) {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteLikeYouList(token, to_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				onRefresh();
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
		// Tapping the tab that is already selected does nothing. Switching runs setView_top, which
		// loads only if that tab is still empty.
		if (v == layout_i_like) {
			if (index != 1) {
				index = 1;
				setView_top();
			}
		} else if (v == layout_matches) {
			if (index != 2) {
				index = 2;
				setView_top();
			}
		} else if (v == img_refresh_i_like) {
			// Mode 1 retries only an empty list, so with rows loaded this click sends no request.
			flashtype_i_like = 1;
			QueryYouLikeUsers();
		} else if (v == img_refresh_matches) {
			flashtype_matches = 1;
			QueryMatchesUsers();
		} else if (v == layout_title_left) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is consumed here and simply finishes the activity. Other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Load-more for the current tab. The page number goes up before the request, and a failed
	 * request brings it back down, so the next load-more asks for the same page again.
	 */
	@Override
	public void onUpLoad() {
		if (index == 1) {
			mIsRefreshing_i_like = true;
			flashtype_i_like = 3;
			page_i_like += 1;
			QueryYouLikeUsers();
		} else if (index == 2) {
			mIsRefreshing_matches = true;
			flashtype_matches = 3;
			page_matches += 1;
			QueryMatchesUsers();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh for the selected tab: the page resets to 1, and mode 4 replaces the
		// whole list when the response arrives. DeleteYouLike and DeleteLikeYou also call this
		// after a successful delete.
		if (index == 1) {
			mIsRefreshing_i_like = true;
			flashtype_i_like = 4;
			page_i_like = 1;
			QueryYouLikeUsers();
		} else if (index == 2) {
			mIsRefreshing_matches = true;
			flashtype_matches = 4;
			page_matches = 1;
			QueryMatchesUsers();
		}
	}

	/**
	 * Adapter over userInfoVec_i_like. It is created only after a response that contains rows, and
	 * it reads the field each time rather than keeping its own copy.
	 */
	public class UserInfoYouLikeAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_NULL = -1;

		@Override
		public int GetItemCount() {
			return userInfoVec_i_like.size();
		}

		@Override
		public int getItemViewType(int position) {
			int type_temp;
			// Only the last position gets a special row: a footer when isFullScreen is set, and a
			// blank TextView row when it is not. Every other position is a user row.
			if (!isFullScreen && position + 1 == getItemCount()) {
				type_temp = TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				type_temp = TYPE_FOOTER;
			} else {
				type_temp = TYPE_ITEM;
			}
			return type_temp;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View view;
			RecyclerView.ViewHolder holder = null;
			if (viewType == TYPE_FOOTER) {
				// Inflating with a null parent drops the root's XML layout params, so full width
				// and wrap-content height are set explicitly.
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The footer holder is also kept in the base adapter's footerHolder field.
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// The footer spinner hides once the list holds at least the total, for example 45
				// of 45. Otherwise it starts rotating only while it is visible and isComplete is
				// false.
				if (userInfoVec_i_like.size() >= total_i_like) {
					h.footerRiv.setVisibility(View.GONE);
				} else {
					if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
						h.footerRiv.startRotate();
					}
				}
			} else if (holder instanceof ItemViewHolder) {
				// Positions index the list directly, so user rows map one-to-one onto
				// userInfoVec_i_like.
				final UserInfo model = userInfoVec_i_like.get(position);
				((ItemViewHolder) holder).img_like.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(model.photo_url)) {
					// VIP photos load through Glide with a coloured 3-wide ring and no disk cache.
					// Other photos go through Picasso with a plain circle crop. Rows without a
					// photo_url show the default head.
					if (model.is_vip == 1) {
						RequestOptions options = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideCircleWithBorder(mContext, 3, getResources().getColor(R.color.vip_color)))
								.placeholder(R.mipmap.head_default);
						Glide.with(mContext)
								.load(model.photo_url)
								.apply(options)
								.into(((ItemViewHolder) holder).img_head);
					} else {
						Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
					}
				} else {
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
				}
				((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Accounts with status 1 only get a toast. Others open the profile with
						// show_like false, and the message icon likewise opens a chat keyed by
						// user_id.
						if (model.status == 1) {
							Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityUserHomePage.class);
							intent.putExtra("user_id", model.user_id);
							intent.putExtra("nickname", model.nickname);
							intent.putExtra("show_like", false);
							startActivity(intent);
						}
					}
				});
				((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model.status == 1) {
							Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityMessage.class);
							intent.putExtra("user_id", model.user_id);
							startActivity(intent);
						}
					}
				});
				// The online dot is hidden only when is_online is 0; any other value shows it.
				if (model.is_online == 0) {
					((ItemViewHolder) holder).img_online.setVisibility(View.GONE);
				} else {
					((ItemViewHolder) holder).img_online.setVisibility(View.VISIBLE);
				}
				((ItemViewHolder) holder).tv_name.setText(model.nickname);
				// Only gender 1 and 2 set an icon. Any other value shows none.
				if (model.gender == 1) {
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
				} else if (model.gender == 2) {
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
				} else {
					((ItemViewHolder) holder).img_sex.setImageDrawable(null);
				}
				// Each flag sets visibility in both branches, because recycled holders would
				// otherwise keep the previous row's icons.
				if (model.verified == 1) {
					((ItemViewHolder) holder).img_verified.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).img_verified.setVisibility(View.GONE);
				}
				if (model.is_vip == 1) {
					((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
				}
				((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Long press asks for confirmation. Choosing yes deletes this user from
						// the liked list, and the tab refreshes on success.
						Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
						builder.setCannel(true);
						builder.setTitle(getResources().getString(R.string.message_delete_tip));
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DeleteYouLike(model.user_id);
								dialog.dismiss();
							}
						});
						builder.create().show();
						return false;
					}
				});
			}
		}

		// item
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Looks up the row's views once per holder so that binding does not search the view
			 * tree each time. img_verified is bound to the img_renzheng id.
			 */
			public LinearLayout layout_item;
			public ImageView img_head, img_like, img_message, img_sex, img_verified, img_vip, img_online;
			public TextView tv_name;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_like = (ImageView) itemView.findViewById(R.id.img_like);
				img_message = (ImageView) itemView.findViewById(R.id.img_message);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				img_verified = (ImageView) itemView.findViewById(R.id.img_renzheng);
				img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
				img_online = (ImageView) itemView.findViewById(R.id.img_online);
			}
		}
	}

	/**
	 * Same structure as UserInfoYouLikeAdapter, but over userInfoVec_matches and total_matches. It
	 * also hides img_likeme and deletes through DeleteLikeYou.
	 */
	public class UserMatchesAdapter extends SwipeRecyclerViewAdapter {
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_NULL = -1;

		@Override
		public int GetItemCount() {
			return userInfoVec_matches.size();
		}

		@Override
		public int getItemViewType(int position) {
			int type_temp;
			if (!isFullScreen && position + 1 == getItemCount()) {
				type_temp = TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				type_temp = TYPE_FOOTER;
			} else {
				type_temp = TYPE_ITEM;
			}
			return type_temp;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View view;
			RecyclerView.ViewHolder holder = null;
			if (viewType == TYPE_FOOTER) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_youlike, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// Same footer rule, checked against the matches total.
				if (userInfoVec_matches.size() >= total_matches) {
					h.footerRiv.setVisibility(View.GONE);
				} else {
					if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
						h.footerRiv.startRotate();
					}
				}
			} else if (holder instanceof ItemViewHolder) {
				final UserInfo model = userInfoVec_matches.get(position);
				((ItemViewHolder) holder).img_like.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(model.photo_url)) {
					// Same avatar choice as the liked list: Glide with a ring for VIP photos,
					// Picasso for other photos, and the default head when photo_url is empty.
					if (model.is_vip == 1) {
						RequestOptions options = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideCircleWithBorder(mContext, 3, getResources().getColor(R.color.vip_color)))
								.placeholder(R.mipmap.head_default);
						Glide.with(mContext)
								.load(model.photo_url)
								.apply(options)
								.into(((ItemViewHolder) holder).img_head);
					} else {
						Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
					}
				} else {
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
				}
				((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model.status == 1) {
							Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityUserHomePage.class);
							intent.putExtra("user_id", model.user_id);
							intent.putExtra("nickname", model.nickname);
							intent.putExtra("show_like", false);
							startActivity(intent);
						}
					}
				});
				((ItemViewHolder) holder).img_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (model.status == 1) {
							Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityMessage.class);
							intent.putExtra("user_id", model.user_id);
							startActivity(intent);
						}
					}
				});
				((ItemViewHolder) holder).img_likeme.setVisibility(View.GONE);
				if (model.is_online == 0) {
					((ItemViewHolder) holder).img_online.setVisibility(View.GONE);
				} else {
					((ItemViewHolder) holder).img_online.setVisibility(View.VISIBLE);
				}
				((ItemViewHolder) holder).tv_name.setText(model.nickname);
				if (model.gender == 1) {
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.male);
				} else if (model.gender == 2) {
					((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.female);
				} else {
					((ItemViewHolder) holder).img_sex.setImageDrawable(null);
				}
				if (model.verified == 1) {
					((ItemViewHolder) holder).img_verified.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).img_verified.setVisibility(View.GONE);
				}
				if (model.is_vip == 1) {
					((ItemViewHolder) holder).img_vip.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).img_vip.setVisibility(View.GONE);
				}

				((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
						builder.setCannel(true);
						builder.setTitle(getResources().getString(R.string.message_delete_tip));
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes this user through the matches-side delete, which
								// refreshes the selected tab on success.
								DeleteLikeYou(model.user_id);
								dialog.dismiss();
							}
						});
						builder.create().show();
						return false;
					}
				});
			}
		}

		// item
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout_item;
			public ImageView img_head, img_like, img_message, img_sex, img_likeme, img_verified, img_vip, img_online;
			public TextView tv_name;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_like = (ImageView) itemView.findViewById(R.id.img_like);
				img_message = (ImageView) itemView.findViewById(R.id.img_message);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				// Only this holder looks up img_likeme, which binding always hides.
				img_likeme = (ImageView) itemView.findViewById(R.id.img_likeme);
				img_verified = (ImageView) itemView.findViewById(R.id.img_renzheng);
				img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
				img_online = (ImageView) itemView.findViewById(R.id.img_online);
			}
		}
	}

	/**
	 * onReceive runs on the main thread because of the null handler in the registration, so it can
	 * change views and start requests directly.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads liked page 1 in mode 4 even while the matches tab is showing, without
			// changing index.
			if (action.equals("com.syvetor.gaper.refreshlikelist")) {
				mIsRefreshing_i_like = true;
				flashtype_i_like = 4;
				page_i_like = 1;
				QueryYouLikeUsers();
			} else if (action.equals("com.syvetor.gaper.turnpage2")) {
				// Switches to the liked tab, which loads only if it is still empty.
				index = 1;
				setView_top();
			} else if (action.equals("com.syvetor.gaper.matches_list_cnt")) {
				// Applies the same 99 cap as setView_count, but takes the count from the
				// broadcast's cnt extra instead of storage. It then reloads matches from page 1.
				int cnt = intent.getIntExtra("cnt", 0);
				if (cnt > 0) {
					tv_matches_cnt.setVisibility(View.VISIBLE);
					if (cnt > 99) {
						tv_matches_cnt.setText("99");
					} else {
						tv_matches_cnt.setText(String.valueOf(cnt));
					}
				} else {
					tv_matches_cnt.setVisibility(View.GONE);
				}
				mIsRefreshing_matches = true;
				flashtype_matches = 4;
				page_matches = 1;
				QueryMatchesUsers();
			} else if (action.equals("com.syvetor.gaper.block_user")) {
				// Refreshes each tab whose adapter exists, meaning it has shown rows at least
				// once. The spinner appears only for the tab in view, while the hidden tab reloads
				// without it.
				if (userInfoAdapter_i_like != null) {
					if (index == 1) {
						mSwipeRefreshWidget_i_like.setRefreshing(true);
					}
					mIsRefreshing_i_like = true;
					flashtype_i_like = 4;
					page_i_like = 1;
					QueryYouLikeUsers();
				}
				if (userInfoAdapter_matches != null) {
					if (index == 2) {
						mSwipeRefreshWidget_matches.setRefreshing(true);
					}
					mIsRefreshing_matches = true;
					flashtype_matches = 4;
					page_matches = 1;
					QueryMatchesUsers();
				}
			}
		}
	}
}
