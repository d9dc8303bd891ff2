/*
 * Shows a paged feed of ads in a pull-to-refresh list, using the user's stored search filter for
 * gender and location. onCreate loads or creates that filter, builds the views, registers a
 * receiver and sends the first request. Every request goes through QueryAdsInfo, which reads
 * flashtype_feed and page_feed to decide whether to replace the list, append a page or skip. Swipe
 * refresh, the refresh icon and the "refreshads" broadcast all reset to page 1. Load-more moves to
 * the next page. AdsInfoAdapter reads adInfoList and total_feed directly, so those fields must be
 * updated before the adapter is set or notified.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.dbutils.DbSearchFilter_New_1;
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.model.AdInfoList;
import com.syvetor.gaper.model.SearchFilterInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView.OnRefreshAndLoadListener;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.CircleTransform;
import com.syvetor.gaper.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityFeed extends ActivityBase implements OnClickListener, OnRefreshAndLoadListener{
	
	/**
	 * Set to this activity after super.onCreate; the callbacks and the adapter use it for toasts,
	 * intents and image loading.
	 */
	private Context mContext;
	private RelativeLayout layout_info;
	private LinearLayout layout_noinfo;
	private ImageView img_refresh,img_add_ad;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it keeps the feed in step with actions
	 * taken on other screens.
	 */
	private MyBroadcastReciver myReceiver;
	
	private DbSearchFilter_New_1 dbSearchFilter;
	/**
	 * Filled by initFilterData before the first request; every queryMainFeed call reads gender,
	 * country_id, state_id and city_id from it.
	 */
	private SearchFilterInfo searchFilterInfo;
	
	private SwipeRefreshLayout mSwipeRefreshWidget_feed;
	private SwipeRecyclerView listview_feed;
	private AdsInfoAdapter adsInfoAdapter;
	private WrapContentLinearLayoutManager mLayoutManager_feed;
	
	/**
	 * Screen width in pixels; the adapter subtracts 60dp from it to get the largest width for an
	 * ad picture.
	 */
	private int ScreenWidth;
	/**
	 * True while a pull-to-refresh or broadcast refresh is running; the list's touch listener
	 * returns it, so touches are consumed and the list cannot scroll until a response clears it.
	 */
	private boolean mIsRefreshing_feed = false;
	/**
	 * flashtype_feed is the request mode QueryAdsInfo acts on: 1 or 2 loads once when nothing is
	 * loaded, 3 appends a page, and 4 replaces the list. page_feed is 1-based and per_page rows
	 * are asked for per call.
	 */
	private int flashtype_feed = 1,page_feed = 1,per_page = 20;
	/**
	 * Total count reported by the server; the footer hides its spinner once adInfoList holds this
	 * many rows.
	 */
	private int total_feed;
	/**
	 * Backing list for the adapter; it is replaced on a first load or refresh and appended to on
	 * load-more.
	 */
	private List<AdInfo> adInfoList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or the framework rejects the
		// feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feed);
		LinearLayout main = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(main);
		
    	super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.feed));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		// The base class calls come before super.onCreate, and mContext is assigned only after it,
		// so nothing above may use mContext.
		super.onCreate(savedInstanceState);
		mContext = this;
		
        dbSearchFilter = new DbSearchFilter_New_1(mContext);
        
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // getWidth on the default display gives pixels, which matches the pixel sizes Picasso's
        // resize expects later.
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.gaper.refreshads");
		intentFilter.addAction("com.syvetor.gaper.block_user");
		// Passing BROADCAST_PERMISSION means only senders holding that permission reach this
		// receiver.
		registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);
		
		// Order matters: the filter must exist before QueryAdsInfo reads its fields, and the views
		// must exist before the callbacks toggle them.
		initFilterData();
		initView();
		QueryAdsInfo();
	}
	
	@Override
	protected void onDestroy() {
		// The null check covers the case where onCreate failed before the receiver was created.
		if(myReceiver != null)
			unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initView(){
		layout_info = (RelativeLayout) findViewById(R.id.layout_info);
		img_add_ad = (ImageView) findViewById(R.id.img_add_ad);
		
		mSwipeRefreshWidget_feed = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_feed);
		listview_feed = (SwipeRecyclerView) findViewById(R.id.listview_feed);
		mSwipeRefreshWidget_feed.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
		// The spinner starts 50px above the top and comes to rest 50dp down; applyDimension turns
		// the dp value into pixels for this screen.
		mSwipeRefreshWidget_feed.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_feed.setSize(SwipeRefreshLayout.DEFAULT);
		// The listener gets both the swipe layout and this activity, so pull-down calls onRefresh
		// and reaching the end calls onUpLoad.
		listview_feed.setOnRefreshAndLoadListener(mSwipeRefreshWidget_feed, this);
		listview_feed.setHasFixedSize(true);
		mLayoutManager_feed = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_feed.setLayoutManager(mLayoutManager_feed);
		listview_feed.setItemAnimator(new DefaultItemAnimator());
		listview_feed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 下拉刷新没结束时 不能滑动列表
                return mIsRefreshing_feed;
            }
        });
		
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
		img_refresh = (ImageView) findViewById(R.id.img_refresh);
		
		img_refresh.setOnClickListener(this);
		img_add_ad.setOnClickListener(this);
	}
	
	private void initFilterData(){
        // A user_id missing from preferences reads as 0, and that key is used both for the lookup
        // and for a new row.
        searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
        // With no stored filter, a default is built and inserted, so later reads for this user
        // find a row. A user whose gender is 1, or unset since the default is 1, gets gender 2
        // with orientation "1101"; any other value gets gender 1 with "1011".
        if(searchFilterInfo == null){
        	searchFilterInfo = new SearchFilterInfo();
        	searchFilterInfo.user_id = sp.getInt("user_id", 0);
            if(sp.getInt("gender", 1) == 1){
            	searchFilterInfo.gender = 2;
            	searchFilterInfo.orientation = "1101";
            }else {
            	searchFilterInfo.gender = 1;
	        	searchFilterInfo.orientation = "1011";
            }
            searchFilterInfo.verified = 0;
            searchFilterInfo.country_id = "0";
            searchFilterInfo.country_name = "Anywhere";
            searchFilterInfo.country_iso = "anywhere";
            searchFilterInfo.state_id = "";
            searchFilterInfo.state_name = "";
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";
            // The age range defaults to 18 through 99, and the location fields are set to the
            // "anywhere" choice with empty state and city.
            searchFilterInfo.min_age = 18;
            searchFilterInfo.max_age = 99;
            dbSearchFilter.insertSearchFilter(searchFilterInfo);
        }
	}
	
	/**
	 * Shows the empty-state layout and spins the refresh icon while a manual refresh runs;
	 * EndTurnRound stops the spin when a response succeeds.
	 */
	private void StartTurnRound(){
		layout_info.setVisibility(View.GONE);
		layout_noinfo.setVisibility(View.VISIBLE);
		
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
		operatingAnim.setInterpolator(new LinearInterpolator());
		img_refresh.startAnimation(operatingAnim);
	}
	
	private void EndTurnRound(){
		img_refresh.clearAnimation();
	}
	
	private void QueryAdsInfo(){
		// The first load only sends a request when nothing is loaded yet. With a list present,
		// modes 1 and 2 do nothing at all.
		if(flashtype_feed == 1 || flashtype_feed == 2){
        	if(adInfoList == null || adInfoList.size() <= 0){
        		// The loading dialog appears only on this path; refresh and load-more rely on the
        		// swipe spinner and the list footer.
        		if(dialog_loading_1 != null)
        			dialog_loading_1.create().show();
        		
        		ApiClient.getApiService().queryMainFeed(token, page_feed, per_page, searchFilterInfo.gender, searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id)
                .enqueue(new BaseCallback<AdInfoList>() {

                        @Override
                        protected void onSuccess(Call<Result<AdInfoList>> call, AdInfoList data) {
                            if(dialog_loading_1 != null)
                                dialog_loading_1.DialogStop();

                            EndTurnRound();
                            mIsRefreshing_feed = false;
                            // Both flags are cleared before data is checked, so a null payload
                            // still ends the refresh state and unblocks scrolling.
                            mSwipeRefreshWidget_feed.setRefreshing(false);
                            if(data!=null){
                                adInfoList = data.ads;
                                total_feed = data.total;
                                // An empty or null ads list shows the no-info layout instead of an
                                // empty list; a new adapter is created so it reads the new
                                // adInfoList.
                                if(adInfoList != null && adInfoList.size() > 0){
                                    layout_info.setVisibility(View.VISIBLE);
                                    layout_noinfo.setVisibility(View.GONE);
                                    adsInfoAdapter = new AdsInfoAdapter();
                                    listview_feed.setAdapter(adsInfoAdapter);
                                }else {
                                    layout_info.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<AdInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<AdInfoList>> response) {
                            if(dialog_loading_1 != null)
                                dialog_loading_1.DialogStop();

                            mIsRefreshing_feed = false;
                            mSwipeRefreshWidget_feed.setRefreshing(false);
                            // On failure the empty-state layout is shown, and its refresh icon
                            // lets the user try again.
                            layout_info.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
            }
        }else if(flashtype_feed == 3 || flashtype_feed == 4){
            // Captured at send time because flashtype_feed may change before the answer arrives,
            // for example when a refresh starts during a load-more.
            final int type = flashtype_feed;
            ApiClient.getApiService().queryMainFeed(token, page_feed, per_page, searchFilterInfo.gender, searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id).enqueue(new BaseCallback<AdInfoList>() {
                @Override
                protected void onSuccess(Call<Result<AdInfoList>> call, AdInfoList data) {
                    EndTurnRound();
                    mIsRefreshing_feed = false;
                    mSwipeRefreshWidget_feed.setRefreshing(false);
                    if(data!=null){
                        // A refresh builds a new adapter instead of notifying the old one, so the
                        // list starts again at the top with the new data. The mode is the one the
                        // request was sent in, so a load-more answer never replaces the list.
                        if(type == 4){
                            adInfoList = data.ads;
                            total_feed = data.total;

                            if(adInfoList != null && adInfoList.size() > 0){
                                layout_info.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                adsInfoAdapter = new AdsInfoAdapter();
                                listview_feed.setAdapter(adsInfoAdapter);
                            }else {
                                layout_info.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }else {
                            // completeLoad is called before the append, so the list leaves its
                            // loading state even when the page has no ads.
                            listview_feed.completeLoad();

                            if(data.ads != null){
                                // Rows are appended in server order, so page 2 with 20 ads grows a
                                // 20-row list to 40 before notifyDataSetChanged redraws it.
                                for(int i=0;i<data.ads.size();i++){
                                    adInfoList.add(data.ads.get(i));
                                }
                                adsInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                // A failed page load stops the spinner, and a failed next page is asked for
                // again at the next load-more. Rows already loaded stay visible.
                @Override
                protected void onFail(Call<Result<AdInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<AdInfoList>> response) {
                    mIsRefreshing_feed = false;
                    mSwipeRefreshWidget_feed.setRefreshing(false);
                    // Only a load-more undoes its page increment. For example, a failed request
                    // for page 3 sets page_feed back to 2, so the next onUpLoad asks for page 3
                    // again. A failed refresh keeps page 1 and the current rows.
                    if(type == 3){
                        page_feed --;
                        listview_feed.completeLoad();
                    }
                }
            });

        }
	}
	
	/**
	 * Sends a report for one ad id. The loading dialog is closed on success and on failure, and
	 * only success shows a toast.
	 */
	private void ReportAd(int ads_id){
    	if(dialog_loading_1 != null)
    		dialog_loading_1.create().show();
    	
    	ApiClient.getApiService().reportAd(token, ads_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading_1 != null)
                    dialog_loading_1.DialogStop();

                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading_1 != null)
                    dialog_loading_1.DialogStop();
            }
        });
    }
	
	@Override
	public void TopLeftButtonClick() {
		// The top-left back button and the hardware back key both just finish the activity.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false ;  
        switch(keyCode){  
        // Back is handled here and reported as consumed; every other key goes to the base class.
        case KeyEvent.KEYCODE_BACK:  
            finish();  
            res = true ;  
            break;  
        default:  
            res = super.onKeyDown(keyCode, event);  
        }  
        return res;  
	}

	@Override
	public void onClick(View view) {
		// The refresh icon sits in the empty-state layout; StartTurnRound keeps that layout up and
		// spins the icon before the same refresh that pull-down uses.
		if(view == img_refresh){
        	StartTurnRound();
        	onRefresh();
        }else if(view == img_add_ad){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityAddAd.class);
            startActivity(intent);
        }
	}
	
	/**
	 * Handles two actions from the filter in onCreate. "refreshads" repeats onRefresh.
	 * "block_user" updates the loaded ads in place.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Does the same as onRefresh: it blocks scrolling, sets mode 4 and goes back to page 1
            // so the list is rebuilt from the top.
            if(action.equals("com.syvetor.gaper.refreshads")){
                mIsRefreshing_feed = true;
                flashtype_feed = 4;
                page_feed = 1;
                QueryAdsInfo();
            }else if(action.equals("com.syvetor.gaper.block_user")){
            	// A missing extra reads as 0 for both the user id and the blocked flag.
            	int user_id = intent.getIntExtra("user_id", 0);
            	int is_blocked = intent.getIntExtra("is_blocked", 0);
            	// Every loaded ad from that user gets the new flag. The adapter is not notified,
            	// because the flag is only read when the avatar is clicked.
            	if(adInfoList != null && adInfoList.size() > 0){
        			for(int i=0;i<adInfoList.size();i++){
        				final AdInfo model = adInfoList.get(i);
        				if(model.from.user_id == user_id){
        					model.from.is_blocked = is_blocked;
        				}
        			}
        		}
            }
        }
    }
	
	@Override
	public void onUpLoad() {
		// The page counter moves forward before the request; the onFail for mode 3 moves it back
		// if the request fails.
		flashtype_feed = 3;
		page_feed ++;
		QueryAdsInfo();
	}

	@Override
	public void onRefresh() {
		// Scrolling is blocked until the response clears this flag. Page 1 with mode 4 makes the
		// answer replace adInfoList and the adapter.
		mIsRefreshing_feed = true;
		flashtype_feed = 4;
		page_feed = 1;
		QueryAdsInfo();
	}
	
	/**
	 * Binds adInfoList to feed rows plus one last row, which is a footer or an empty holder; the
	 * base class supplies isFullScreen, isComplete and footerHolder.
	 */
	public class AdsInfoAdapter extends SwipeRecyclerViewAdapter{
		
		@Override
		public int GetItemCount() 
        {
            // Gives the number of ad rows, or 0 before any data; the last position checked in
            // getItemViewType uses getItemCount instead.
            return adInfoList != null ? adInfoList.size() : 0;
        }

		protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;
        private static final int TYPE_FOOTER = 1;
        
        @Override
        public int getItemViewType(int position) 
        {
        	// The last position reported by getItemCount is a loading footer when isFullScreen is
        	// true, and an empty TextView holder otherwise; all other positions are ads.
        	if(isFullScreen){
        		if(position+1 == getItemCount()){
            		return TYPE_FOOTER;
            	}else {
                    return TYPE_ITEM;
                }
        	}else {
        		if(position+1 == getItemCount()){
            		return TYPE_NULL;
            	}else {
                    return TYPE_ITEM;
                }
        	}
        }
        
        @Override
	    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) 
	    {
	        if (viewType == TYPE_FOOTER) 
	        {
	            // Inflated without a parent, so the layout params are set by hand to full width
	            // and content height.
	            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
	            view.setLayoutParams(new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT, 
	                    ViewGroup.LayoutParams.WRAP_CONTENT)); 
	            // Kept in the base class's footerHolder field as well as returned.
	            footerHolder = new FooterViewHolder(view);
	            return footerHolder;
	        }
	        else if (viewType == TYPE_NULL) 
	        {
	        	return new NullViewHolder(new TextView(parent.getContext()));
	        }
	        else if (viewType == TYPE_ITEM) 
	        {
	        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_ad, null);
	            view.setLayoutParams(new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT, 
	                    ViewGroup.LayoutParams.WRAP_CONTENT));
	            
	            return new ItemViewHolder(view);
	        }
	        // Any view type besides the three constants gets no holder.
	        return null;
	    }

	    @Override
	    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int posi) 
	    {
	        if (viewHolder instanceof FooterViewHolder) 
	        {
	        	FooterViewHolder footerHolder = (FooterViewHolder) viewHolder;
	            //最后一条则隐藏进度条
	            if(adInfoList.size() >= total_feed)
	            {
	                //Hide loading
	                footerHolder.footerRiv.setVisibility(View.GONE);
	            }
	            else if(footerHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete)
	            {
	                footerHolder.footerRiv.startRotate();
	            }
	        }
	        else if (viewHolder instanceof ItemViewHolder) 
	        {
	        	// Holders are recycled, so each listener below is set on every bind and captures
	        	// this row's model rather than the holder's position.
	        	final AdInfo model = adInfoList.get(posi);
	    		
	    		String photo_url = model.from.photo_url;
	            // An empty photo_url shows the default head instead.
	            if(!TextUtils.isEmpty(photo_url))
					Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder)viewHolder).img_head);
	            else
					Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder)viewHolder).img_head);
	            ((ItemViewHolder)viewHolder).img_head.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping your own avatar does nothing. A blocked author gets a toast, and
						// any other author opens their home page with id and nickname.
						if(model.from.user_id != sp.getInt("user_id", 0)){
							if(model.from.is_blocked == 1){
								Toast.makeText(mContext, R.string.blocked_tip, Toast.LENGTH_SHORT).show();
							}else {
								Intent intent = new Intent();
					    		intent.setClass(mContext, ActivityUserHomePage.class);
					    		intent.putExtra("user_id", model.from.user_id);
					    		intent.putExtra("nickname", model.from.nickname);
					    		startActivity(intent);
							}
						}
					}
				});
	            
	            ((ItemViewHolder)viewHolder).tv_name.setText(model.from.nickname);
	            ((ItemViewHolder)viewHolder).tv_time.setText(MarketUtils.CompareDate(model.created_at));

	            // Gender 1 shows the male icon and any other value the female icon.
	            if(model.from.gender == 1)
	            	((ItemViewHolder)viewHolder).img_sex.setImageResource(R.mipmap.male);
	            else
	            	((ItemViewHolder)viewHolder).img_sex.setImageResource(R.mipmap.female);
	            
	            // The verified and VIP badges show only when the flag is exactly 1; every other
	            // value hides them, so a recycled view loses a previous row's badge.
	            if(model.from.verified == 1){
	            	((ItemViewHolder)viewHolder).img_verified.setVisibility(View.VISIBLE);
	            }else {
	            	((ItemViewHolder)viewHolder).img_verified.setVisibility(View.GONE);
	            }
	            
	            if(model.from.is_vip == 1){
	            	((ItemViewHolder)viewHolder).img_vip.setVisibility(View.VISIBLE);
	            }else {
	            	((ItemViewHolder)viewHolder).img_vip.setVisibility(View.GONE);
	            }
	            
	            // A missing country or state becomes an empty string before MarketUtils builds the
	            // location text.
	            String country_iso = "";
	            String state_name = "";
	            if(model.from.country != null)
	            	country_iso = model.from.country.iso;
	            if(model.from.state != null)
	            	state_name = model.from.state.name;
	            ((ItemViewHolder)viewHolder).tv_location.setText(MarketUtils.GetUserInfoByCondition(mContext, country_iso,state_name));
	            ((ItemViewHolder)viewHolder).tv_title.setText(model.title);
	            
	            // Text longer than 200 characters is cut to 200 and a coloured "...more" is added.
	            // model.is_click keeps the expanded state on the model, so a recycled view bound
	            // again still shows the full text, and drops the last ad's listener.
	            ((ItemViewHolder)viewHolder).tv_content.setOnClickListener(null);
	            // The 200-character test calls content.length() with no null check.
	            if(model.content.length() > 200)
	        	{
	        		if(model.is_click == 0){
	        			// Only this shortened form goes through Html.fromHtml, with the ad's text
	        			// escaped, so the link can be coloured. The full text is set as plain text.
	        			String shortContent = TextUtils.htmlEncode(model.content.substring(0, 200)) + "<font color='#2DADCC'>...more</font>";
	        			((ItemViewHolder)viewHolder).tv_content.setText(Html.fromHtml(shortContent));
	        			((ItemViewHolder)viewHolder).tv_content.setOnClickListener(new OnClickListener() {
	            			
	            			@Override
	            			public void onClick(View v) {
	            				// The check stops repeat taps from setting the text again once the
	            				// ad is expanded.
	            				if(model.is_click == 0){
	            					model.is_click = 1;
	            					((ItemViewHolder)viewHolder).tv_content.setText(model.content);
	            				}
	            			}
	            		});
	        		}else {
	        			((ItemViewHolder)viewHolder).tv_content.setText(model.content);
					}
	        	}else {
	        		((ItemViewHolder)viewHolder).tv_content.setText(model.content);
				}
	            
	            // Ads without a picture hide the image view, so a recycled view does not keep an
	            // older picture.
	            if(model.photo_url == null || model.photo_url.equals("")){
	        		((ItemViewHolder)viewHolder).img_pic.setVisibility(View.GONE);
				}else {
					((ItemViewHolder)viewHolder).img_pic.setVisibility(View.VISIBLE);
					// The picture may be at most the screen width minus 60dp.
					// CalculateImageWidthHeight turns that limit and the ad's stored pic_width and
					// pic_height into the target size, and Picasso resizes and centre-crops to it.
					int maxWidth = ScreenWidth - MarketUtils.dip2px(mContext, 60);
					
					Pair<Integer,Integer> pair = MarketUtils.CalculateImageWidthHeight(maxWidth, model.pic_width, model.pic_height);
					Picasso.with(mContext).load(model.photo_url).placeholder(R.mipmap.pic_default_1).resize(pair.first, pair.second).centerCrop().into(((ItemViewHolder)viewHolder).img_pic);
				}
	            
	            ((ItemViewHolder)viewHolder).layout_feed.setVisibility(View.VISIBLE);
	            // Your own ads hide the message and more buttons. Other ads show both and set
	            // their listeners again on each bind.
	            if(model.from.user_id == sp.getInt("user_id", 0)){
	            	((ItemViewHolder)viewHolder).img_message.setVisibility(View.GONE);
	            	((ItemViewHolder)viewHolder).img_more.setVisibility(View.GONE);
				}else {
					((ItemViewHolder)viewHolder).img_message.setVisibility(View.VISIBLE);
					((ItemViewHolder)viewHolder).img_message.setOnClickListener(new OnClickListener() {
	            		
	            		@Override
	            		public void onClick(View v) {
	            			// Opens the message screen with the ad author's user id.
	            			Intent intent = new Intent();
	                		intent.setClass(mContext, ActivityMessage.class);
	                		intent.putExtra("user_id", model.from.user_id);
	                		startActivity(intent);
	            		}
	            	});
					
					((ItemViewHolder)viewHolder).img_more.setVisibility(View.VISIBLE);
					((ItemViewHolder)viewHolder).img_more.setOnClickListener(new OnClickListener() {
	            		
	            		@Override
	            		public void onClick(View v) {
	            			// Repeats the own-ad check when tapped, showing a tip instead of the
	            			// report dialog.
	            			if(model.from.user_id == sp.getInt("user_id", 0)){
	                    		Toast.makeText(mContext, getResources().getString(R.string.report_self_tip), Toast.LENGTH_SHORT).show();
	                    	}else {
	                    		// A cancellable confirm dialog; only the positive button sends the
	                    		// report, through ReportAd with this ad's ads_id.
	                    		final Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
	                    		builder.setCannel(true);
	                    		builder.setTitle(getResources().getString(R.string.ad_report_tip));
	                    		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    			@Override
	                    			public void onClick(DialogInterface dialog, int which) {
	                    				dialog.dismiss();
	                    			}
	                    		});
	                    		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                    			@Override
	                    			public void onClick(DialogInterface dialog, int which) {
	                    				ReportAd(model.ads_id);
	                    				dialog.dismiss();
	                    			}
	                    		});
	                    		builder.create().show();
	                    	}
	            		}
	            	});
				}
	        }
	        
	    }

	    /**
	     * Looks up an ad row's child views once, when the holder is created, so binds only set
	     * values and listeners.
	     */
	    public class ItemViewHolder extends RecyclerView.ViewHolder 
	    {
	    	public ImageView img_head;
	        public TextView tv_name;
	        public TextView tv_time;
	        public ImageView img_sex;
	        public ImageView img_vip;
	        public ImageView img_verified;
	        public TextView tv_location;
	        public TextView tv_title;
	        public TextView tv_content;
	        public ImageView img_pic;
	        
	        public RelativeLayout layout_feed;
	        public ImageView img_message,img_more;
	        
	        public ItemViewHolder(View itemView) 
	        {
	            super(itemView);
	            img_head = (ImageView) itemView.findViewById(R.id.img_head);
	            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
	            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
	            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
	            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
	            img_pic = (ImageView) itemView.findViewById(R.id.img_pic);
	            tv_location = (TextView) itemView.findViewById(R.id.tv_location);
	            layout_feed = (RelativeLayout) itemView.findViewById(R.id.layout_feed);
	            img_message = (ImageView) itemView.findViewById(R.id.img_message);
	        	img_more = (ImageView) itemView.findViewById(R.id.img_more);
	        	img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
	        	// The verified badge is looked up by the layout id img_renzheng, which is the id
	        	// the item_feed_ad layout must provide.
	        	img_verified = (ImageView) itemView.findViewById(R.id.img_renzheng);
	        	img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
	        }
	        
	    }
		
	}
	
}
