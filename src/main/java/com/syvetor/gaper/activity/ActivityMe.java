/*
 * Shows a profile header built from values in the shared preferences sp, followed by a paged list
 * of ads fetched with queryAdsInfo, inside a SwipeRefreshLayout. onCreate sets up the top bar,
 * registers a broadcast receiver and makes the first request. Pull-to-refresh (onRefresh) and
 * load-more (onUpLoad) reuse QueryAdsInfo, which tells the cases apart by flashtype and pages with
 * page and per_page. Responses fill the shared adInfoList and total, which the inner
 * AdsInfoAdapter reads directly. Position 0 is the profile header, the following positions are
 * ads, and the last position is a footer or an empty placeholder.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.model.AdInfoList;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.CircleTransform;
import com.syvetor.gaper.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the list's refresh and load-more listener, so the SwipeRecyclerView calls back into
 * onRefresh and onUpLoad.
 */
public class ActivityMe extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {

    private LinearLayout container;
    private Context mContext;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    /**
     * True from onRefresh until that request succeeds or fails; the list's touch listener returns
     * it, so touches are swallowed while a refresh runs.
     */
    private boolean mIsRefreshing = false;
    private SwipeRecyclerView listview;
    private WrapContentLinearLayoutManager mLayoutManager;
    private AdsInfoAdapter adsInfoAdapter;

    /**
     * Selects the branch in QueryAdsInfo: 1 is the first load, 3 is load-more (append) and 4 is
     * refresh (replace); onUpLoad and onRefresh set it before each call.
     */
    private int flashtype = 1;
    /**
     * Display width in pixels, read once in onCreate and used to size each ad's picture.
     */
    private int ScreenWidth;
    /**
     * The profile values below are cached from sp in initView and reread when a refreshuserinfo
     * broadcast arrives, so bound rows use these copies rather than reading sp each time.
     */
    private String photo_url;
    private String nickname;
    private String birth;

    /**
     * One-based page number sent with each request; refresh resets it to 1, load-more increments
     * it, and a failed load-more decrements it again.
     */
    private int page = 1;
    private int per_page = 20;
    /**
     * Count reported by the server for the whole list; the footer compares it with
     * adInfoList.size() to decide whether more pages remain, and delete_ads lowers it by one.
     */
    private int total;
    /**
     * Rows shown by the adapter, offset by one for the header; replaced by first load and refresh,
     * appended to by load-more.
     */
    private List<AdInfo> adInfoList;

    private MyBroadcastReciver myReceiver;

    /**
     * The layout and top bar are set up before super.onCreate runs; initView then has to come
     * before QueryAdsInfo, because the request callbacks use listview and mSwipeRefreshWidget.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_me);

        container = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);

        super.setTopTitle(getResources().getString(R.string.me));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);

        super.onCreate(savedInstanceState);

        mContext = this;

        // 注册广播 接收刷新数据消息
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.gaper.refreshuserinfo");
        intentFilter.addAction("com.syvetor.gaper.refreshads");
        intentFilter.addAction("com.syvetor.gaper.delete_ads");
        // Passing BROADCAST_PERMISSION means only senders holding that permission reach this
        // receiver; it is registered for the three actions handled in MyBroadcastReciver and
        // unregistered in onDestroy.
        registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

        // 获取手机宽度
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        initView();

        QueryAdsInfo();

    }

    /**
     * Unregisters the receiver and clears it, so a second onDestroy does not unregister twice.
     */
    @Override
    protected void onDestroy() {
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        super.onDestroy();
    }

    private void initView() {

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView) findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and settles at 50 dp; applyDimension turns 50 dp
        // into pixels for the current density.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);

        // Hands the swipe widget and this activity to the list, which then drives onRefresh and
        // onUpLoad.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);

        listview.setHasFixedSize(true);

        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());

        // Returning true consumes the event, so the list cannot be scrolled while mIsRefreshing is
        // set.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });

        // Empty strings are the defaults; photo_url stays "" when no photo is stored, and the
        // binders then skip loading it.
        photo_url = sp.getString("photo_url", "");
        nickname = sp.getString("nickname", "");
        birth = sp.getString("birth", "");

    }

    /**
     * Mode 1 shows a loading dialog, and mode 4 replaces the list and installs a new adapter; mode
     * 3 appends to the existing list and notifies the adapter. Every success and failure clears
     * mIsRefreshing and stops the swipe spinner.
     */
    private void QueryAdsInfo() {// 查询全部广告信息 广告列表页面

        if (flashtype == 1) {
            // The first load is skipped once the list holds any ads, so a repeat call does not
            // reload it.
            if (adInfoList == null || adInfoList.size() <= 0) {

                if (dialog_loading_1 != null)
                    dialog_loading_1.create().show();

                ApiClient.getApiService().queryAdsInfo(token, 0, page, per_page)
                        .enqueue(new BaseCallback<AdInfoList>() {

                            @Override
                            protected void onSuccess(Call<Result<AdInfoList>> call, AdInfoList data) {

                                if (dialog_loading_1 != null) dialog_loading_1.DialogStop();
                                // The content layout is made visible only in the first-load
                                // success path.
                                container.setVisibility(View.VISIBLE);

                                mIsRefreshing = false;
                                mSwipeRefreshWidget.setRefreshing(false);

                                if (data != null) {
                                    adInfoList = data.ads;
                                    if (adInfoList == null) {
                                        adInfoList = new ArrayList<>();
                                    }
                                    total = data.total;

                                    // A new adapter is created each time the list is replaced, so
                                    // its positions restart from the header.
                                    adsInfoAdapter = new AdsInfoAdapter();
                                    listview.setAdapter(adsInfoAdapter);
                                }
                            }

                            @Override
                            protected void onFail(Call<Result<AdInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<AdInfoList>> response) {
                                if (dialog_loading_1 != null) dialog_loading_1.DialogStop();
                                mIsRefreshing = false;
                                mSwipeRefreshWidget.setRefreshing(false);
                            }
                        });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // The mode the request was sent in, so a refresh started meanwhile does not make a
            // load-more response replace the list.
            final int type = flashtype;
            ApiClient.getApiService().queryAdsInfo(token, 0, page, per_page)
                    .enqueue(new BaseCallback<AdInfoList>() {

                        @Override
                        protected void onSuccess(Call<Result<AdInfoList>> call, AdInfoList data) {

                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);

                            if (data != null) {
                                if (type == 4) {
                                    adInfoList = data.ads;
                                    if (adInfoList == null) {
                                        adInfoList = new ArrayList<>();
                                    }
                                    total = data.total;

                                    adsInfoAdapter = new AdsInfoAdapter();
                                    listview.setAdapter(adsInfoAdapter);
                                } else {
                                    // Ends the load-more state before rows are added; an empty
                                    // page (ads null) still ends it but leaves the list unchanged.
                                    listview.completeLoad();
                                    if (data.ads != null) {
                                        // New ads are appended in server order after the existing
                                        // ones, and one notifyDataSetChanged rebinds all rows.
                                        for (int i = 0; i < data.ads.size(); i++) {
                                            adInfoList.add(data.ads.get(i));
                                        }
                                        adsInfoAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<AdInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<AdInfoList>> response) {
                            mIsRefreshing = false;
                            mSwipeRefreshWidget.setRefreshing(false);
                            // A failed next page is asked for again at the next load-more.
                            if (type == 3) {
                                page--;
                                listview.completeLoad();
                            }
                        }
                    });
        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The top-left button closes the screen, like the back key.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and finishes the activity; every other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUpLoad() {// 加载数据
        // Example: after the first page (page 1), load-more asks for page 2; if that fails, onFail
        // drops page back to 1, so the next load-more asks for 2 again.
        flashtype = 3;
        page++;
        QueryAdsInfo();
    }

    @Override
    public void onRefresh() {// 刷新广告数据
        // Resets to page 1 and replaces the whole list on success; also reached from the
        // refreshads broadcast.
        mIsRefreshing = true;
        flashtype = 4;
        page = 1;
        QueryAdsInfo();
    }

    /**
     * Handles refreshuserinfo by rereading the cached profile fields and rebinding, refreshads by
     * running a refresh, and delete_ads by removing one ad locally without a server request.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.syvetor.gaper.refreshuserinfo")) {// 刷新用户信息
                // Nothing is reread while no adapter exists yet.
                if (adsInfoAdapter != null) {
                    photo_url = sp.getString("photo_url", "");
                    nickname = sp.getString("nickname", "");
                    birth = sp.getString("birth", "");
                    adsInfoAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.syvetor.gaper.refreshads")) {// 刷新广告
                onRefresh();
            } else if (action.equals("com.syvetor.gaper.delete_ads")) {

                // A missing extra gives ads_id 0.
                int ads_id = intent.getIntExtra("ads_id", 0);

                // Only the first ad with a matching id is removed; total is lowered with it, so
                // the footer's size-against-total check still holds. When no ad matches, the list
                // and total are unchanged, but the rows are rebound anyway.
                for (int i = 0; i < adInfoList.size(); i++) {
                    AdInfo model = adInfoList.get(i);
                    if (model.ads_id == ads_id) {
                        adInfoList.remove(i);
                        total--;
                        break;
                    }
                }

                adsInfoAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Maps positions onto the header, the ads in adInfoList and a last footer or placeholder row;
     * the header and ad rows read the activity's fields and sp directly.
     */
    public class AdsInfoAdapter extends SwipeRecyclerViewAdapter {

        protected static final int TYPE_ITEM_1 = 10;
        protected static final int TYPE_ITEM_2 = 11;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            // With 3 ads this returns 4, and with no ads or a null list it returns 1, so only the
            // header row is counted.
            return (adInfoList != null && adInfoList.size() > 0 ? adInfoList.size() + 1 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            // The last position reported by getItemCount() is never an ad row: it is the loading
            // footer when isFullScreen holds and an empty placeholder otherwise. Of the other
            // positions, 0 is the profile header and the rest are ads.
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else if (position == 0) {
                return TYPE_ITEM_1;
            } else {
                return TYPE_ITEM_2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            if (viewType == TYPE_FOOTER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder = new FooterViewHolder(view);
                // The created footer holder is kept in footerHolder.
                footerHolder = (FooterViewHolder) viewHolder;
            } else if (viewType == TYPE_NULL) {
                // A bare TextView fills the last slot when isFullScreen is false.
                viewHolder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_me_top, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder = new ItemViewHolder_1(view);
            } else if (viewType == TYPE_ITEM_2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_me_ad, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder = new ItemViewHolder_2(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof FooterViewHolder) {

                FooterViewHolder h = (FooterViewHolder) holder;
                // Once every ad counted by total is loaded, the spinner is hidden. Otherwise a
                // visible spinner starts rotating unless isComplete is set.
                if (adInfoList.size() >= total) {
                    h.footerRiv.setVisibility(View.GONE);
                } else {
                    if (h.footerRiv.getVisibility() == View.VISIBLE) {
                        if (!isComplete) {
                            h.footerRiv.startRotate();
                        }
                    }
                }

            } else if (holder instanceof ItemViewHolder_1) {

                // Loads the avatar into a circle, with the default head image as placeholder, only
                // when a URL is stored.
                if (!photo_url.equals("")) {
                    Picasso.with(mContext)
                            .load(photo_url)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder_1) holder).img_head);
                }

                // Without a birth date the name ends with ", " and the birth tip is shown; with
                // one, the age from GetUserAgeByBirth follows the comma and the tip is hidden.
                if (TextUtils.isEmpty(birth)) {
                    ((ItemViewHolder_1) holder).tv_name.setText(nickname + ", ");
                    ((ItemViewHolder_1) holder).tv_birth_tip.setVisibility(View.VISIBLE);
                } else {
                    ((ItemViewHolder_1) holder).tv_name.setText(nickname + ", " + MarketUtils.GetUserAgeByBirth(birth));
                    ((ItemViewHolder_1) holder).tv_birth_tip.setVisibility(View.GONE);
                }

                int gender = sp.getInt("gender", 1);
                if (gender == 1) {// 男
                    ((ItemViewHolder_1) holder).img_sex.setImageResource(R.mipmap.male);
                } else if (gender == 2) {// 女
                    ((ItemViewHolder_1) holder).img_sex.setImageResource(R.mipmap.female);
                }
                ((ItemViewHolder_1) holder).img_sex.setVisibility(View.GONE);

                // Orientation (default 1) and the stored country, state and city names are
                // formatted into one info line by GetUserInfoByCondition_Me.
                int orientation = sp.getInt("orientation", 1);
                String country_name = sp.getString("country_name", "");
                String state_name = sp.getString("state_name", "");
                String city_name = sp.getString("city_name", "");

                ((ItemViewHolder_1) holder).tv_info.setText(
                        MarketUtils.GetUserInfoByCondition_Me(mContext, orientation, country_name, state_name, city_name));

                ((ItemViewHolder_1) holder).img_photo_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityEditPhoto.class);
                        startActivity(intent);
                    }
                });

                ((ItemViewHolder_1) holder).img_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityEditProfile.class);
                        startActivity(intent);
                    }
                });

                ((ItemViewHolder_1) holder).layout_add_ads.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityAddAd.class);
                        startActivity(intent);
                    }
                });

                // The bio is rendered as HTML, and only when it is not empty.
                String bio = sp.getString("bio", "");
                if (!TextUtils.isEmpty(bio)) {
                    ((ItemViewHolder_1) holder).tv_about_me.setText(Html.fromHtml(bio));
                }

                ((ItemViewHolder_1) holder).img_edit_bio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityUpdateAboutMe.class);
                        startActivity(intent);
                    }
                });
            } else if (holder instanceof ItemViewHolder_2) {

                // Position 0 is the header, so ad i sits at position i + 1; position 1 shows
                // adInfoList.get(0).
                final AdInfo model = adInfoList.get(position - 1);

                // Ad rows show the avatar and nickname cached from the profile, not values from
                // the ad.
                if (!photo_url.equals("")) {
                    Picasso.with(mContext)
                            .load(photo_url)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder_2) holder).img_head);
                }

                ((ItemViewHolder_2) holder).tv_name.setText(nickname);
                ((ItemViewHolder_2) holder).tv_time.setText(MarketUtils.CompareDate(model.created_at));

                ((ItemViewHolder_2) holder).tv_title.setText(model.title);

                // Long text is cut to 200 characters with a "more" link; a tap sets is_click so a
                // rebound row keeps the full text. A row bound again drops the last ad's link.
                ((ItemViewHolder_2) holder).tv_content.setOnClickListener(null);
                if (model.content.length() > 200) {
                    if (model.is_click == 0) {
                        // The first 200 characters are HTML-escaped before the coloured "...more"
                        // markup is appended, so markup inside the ad is shown as text. For
                        // example, a 250-character ad shows 200 characters plus "...more" until
                        // tapped.
                        String shortContent = TextUtils.htmlEncode(model.content.substring(0, 200)) + "<font color='#2DADCC'>...more</font>";
                        ((ItemViewHolder_2) holder).tv_content.setText(Html.fromHtml(shortContent));
                        ((ItemViewHolder_2) holder).tv_content.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (model.is_click == 0) {
                                    model.is_click = 1;
                                    ((ItemViewHolder_2) holder).tv_content.setText(model.content);
                                }
                            }
                        });
                    } else {
                        ((ItemViewHolder_2) holder).tv_content.setText(model.content);
                    }
                } else {
                    ((ItemViewHolder_2) holder).tv_content.setText(model.content);
                }

                // Ads without a photo URL hide the picture view; a view reused from a row with a
                // picture gets it shown again below.
                if (model.photo_url == null || model.photo_url.equals("")) {
                    ((ItemViewHolder_2) holder).img_pic.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder_2) holder).img_pic.setVisibility(View.VISIBLE);

                    // Target width is the screen width less 60 dp, and CalculateImageWidthHeight
                    // derives the size from it and the ad's stored picture dimensions. For
                    // example, if 60 dp is 180 px on a 1080 px screen, the width passed in is 900.
                    int picWidth = ScreenWidth - MarketUtils.dip2px(mContext, 60);
                    Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(picWidth, model.pic_width, model.pic_height);
                    Picasso.with(mContext).load(model.photo_url)
                            .placeholder(R.mipmap.pic_default)
                            .resize(pair.first, pair.second)
                            .centerCrop()
                            .into(((ItemViewHolder_2) holder).img_pic);
                }

                ((ItemViewHolder_2) holder).img_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens ActivityAddAd with this ad passed as the "model" extra.
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityAddAd.class);
                        intent.putExtra("model", model);
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * Holds the header row's views; each field is looked up once by id from item_me_top when
         * the holder is made.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder {

            public ImageView img_head;
            public TextView tv_name;
            public ImageView img_sex;
            public ImageView img_photo_edit;
            public ImageView img_edit;
            public TextView tv_info;
            public TextView tv_about_me;
            public ImageView img_edit_bio;
            public TextView tv_birth_tip;
            public LinearLayout layout_add_ads;

            public ItemViewHolder_1(View itemView) {
                super(itemView);

                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                img_photo_edit = (ImageView) itemView.findViewById(R.id.img_photo_edit);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
                img_edit = (ImageView) itemView.findViewById(R.id.img_edit);
                tv_info = (TextView) itemView.findViewById(R.id.tv_info);
                layout_add_ads = (LinearLayout) itemView.findViewById(R.id.layout_add_ads);
                img_edit_bio = (ImageView) itemView.findViewById(R.id.img_edit_bio);
                tv_about_me = (TextView) itemView.findViewById(R.id.tv_about_me);
                tv_birth_tip = (TextView) itemView.findViewById(R.id.tv_birth_tip);

            }
        }

        /**
         * Holds one ad row's views from item_me_ad, looked up once so that rebinding only sets
         * values and listeners.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder {

            public ImageView img_head;
            public TextView tv_name;
            public TextView tv_time;
            public TextView tv_title;
            public TextView tv_content;
            public ImageView img_pic;
            public ImageView img_del;

            public ItemViewHolder_2(View itemView) {
                super(itemView);

                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                img_del = (ImageView) itemView.findViewById(R.id.img_del);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
                img_pic = (ImageView) itemView.findViewById(R.id.img_pic);
            }
        }

    }
}
