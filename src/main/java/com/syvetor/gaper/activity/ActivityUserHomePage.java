/*
 * Shows one user's profile page. It reads the user id, nickname and like option from the launching
 * intent, fetches the profile from the API, then fills a header and a swipeable pager whose pages
 * are the user's photos followed by their ads. Taps on the header icons open messaging, liking,
 * refreshing, video chat or an operations popup. Block and report requests arrive as broadcasts;
 * the inner receiver confirms them with dialogs and calls the matching API method. Successful
 * block, unblock and report calls broadcast a block_user intent with the user id and a block flag,
 * and block and report then close the page after 500 ms.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.syvetor.gaper.model.AdInfo;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.ClickUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity built on ActivityBase that also acts as the click listener for the header icons wired
 * up in initView; userInfo stays null until the first fetch succeeds.
 */
public class ActivityUserHomePage extends ActivityBase implements OnClickListener {

    private Context mContext;
    /**
     * Id of the profile being viewed, read from the "user_id" extra (0 when the extra is absent)
     * and sent with every API call in this class.
     */
    private int user_id;
    /**
     * Report text taken from the report dialog; it is kept in a field because ReportUser reads it
     * when it builds the request.
     */
    private String reason;
    private String nickname;
    /**
     * Read from the "show_like" extra with a default of true; when false, setView hides the like
     * icon entirely.
     */
    private boolean show_like;
    /**
     * Index of the selected pager page; setView_dots reads it to decide which dot is highlighted,
     * so it must be updated before the dots are rebuilt.
     */
    private int currentIndex = 0;
    /**
     * Number of photo pages at the start of the pager; pages at this index and beyond are ad
     * pages, for which onPageSelected hides the name and location rows.
     */
    private int photoCount = 0;

    private CardView layout_info;
    private LinearLayout layout_user_info, layout_noinfo, layout_dots;
    private ImageView img_more, img_refresh, img_message, img_like,
            img_sex, img_vip, img_verified, img_match, img_online, img_video_chat;
    private TextView tv_name, tv_info;
    private MyViewPager viewpager;

    /**
     * Screen size in pixels, read once in onCreate and used only by setView to size the pager.
     */
    private int ScreenWidth, ScreenHeight;
    /**
     * Profile returned by GetUserInfoById; the like and block flags on it are changed in place
     * after successful API calls, so later clicks see the new state without a refetch.
     */
    private UserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initParam must run before setTopTitle, because the title is the nickname taken from the
        // intent.
        initParam();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userhomepage);
        LinearLayout container = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.setTopTitle(nickname);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // The receiver handles the block and report actions; passing BROADCAST_PERMISSION means
        // only senders holding that permission are delivered, and onDestroy unregisters it.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.gaper.userpage_block");
        intentFilter.addAction("com.syvetor.gaper.userpage_report");
        registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);
        // Views must be found before the fetch starts, because its callbacks change their
        // visibility and content.
        initView();
        GetUserInfoById();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
    }

    private void initParam(){
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
        show_like = getIntent().getBooleanExtra("show_like", true);
    }

    /**
     * Finds the views and makes the activity the click listener for five icons; the like icon's
     * listener is replaced later in setView once profile data exists.
     */
    private void initView(){
        layout_info = (CardView) findViewById(R.id.layout_info);
        layout_user_info = (LinearLayout) findViewById(R.id.layout_user_info);
        viewpager = (MyViewPager) findViewById(R.id.viewpager);
        tv_name = (TextView) findViewById(R.id.tv_name);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        img_verified = (ImageView) findViewById(R.id.img_renzheng);
        img_vip = (ImageView) findViewById(R.id.img_vip);
        tv_info = (TextView) findViewById(R.id.tv_info);
        img_message = (ImageView) findViewById(R.id.img_message);
        img_like = (ImageView) findViewById(R.id.img_like);
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        img_more = (ImageView) findViewById(R.id.img_more);
        layout_dots = (LinearLayout) findViewById(R.id.layout_dian);
        img_video_chat = (ImageView) findViewById(R.id.img_video_chat);
        img_online = (ImageView) findViewById(R.id.img_online);
        img_match = (ImageView) findViewById(R.id.img_match);

        img_message.setOnClickListener(this);
        img_like.setOnClickListener(this);
        img_refresh.setOnClickListener(this);
        img_more.setOnClickListener(this);
        img_video_chat.setOnClickListener(this);
    }

    /**
     * Fills the header from userInfo and builds the pager; it must only run after userInfo has
     * been assigned, as the success callback of GetUserInfoById does.
     */
    private void setView() {
        // The pager is screen width minus 40 and screen height minus the status bar and 85, both
        // passed through dip2px; for example, if dip2px returns 120 for 40, a 1080-pixel-wide
        // screen gives a 960-pixel-wide pager.
        int pagerWidth = ScreenWidth - MarketUtils.dip2px(mContext, 40);
        int pagerHeight = ScreenHeight - MarketUtils.getStatusBarHeight(mContext) - MarketUtils.dip2px(mContext, 85);

        if (userInfo.photos != null && userInfo.photos.size() > 0) {
            photoCount = userInfo.photos.size();
        } else {
            photoCount = 0;
        }

        // Name line has three forms: with no birth date it is "nickname, orientation label"; with
        // a birth date and orientation 0 it is "nickname, age"; otherwise "nickname, orientation
        // label, age".
        if(TextUtils.isEmpty(userInfo.birth)) {
            tv_name.setText(userInfo.nickname +", "+ MarketUtils.GetFilterOrientationByInt(mContext, userInfo.orientation));
        }else {
            if (userInfo.orientation == 0) {
                tv_name.setText(userInfo.nickname +", "+ MarketUtils.GetUserAgeByBirth(userInfo.birth));
            } else {
                tv_name.setText(userInfo.nickname +", "+ MarketUtils.GetFilterOrientationByInt(mContext, userInfo.orientation)
                        +", "+ MarketUtils.GetUserAgeByBirth(userInfo.birth));
            }
        }
        // The sex icon is hidden whatever the profile holds.
        img_sex.setVisibility(View.GONE);

        if (userInfo.verified == 1) {
            img_verified.setVisibility(View.VISIBLE);
        } else {
            img_verified.setVisibility(View.GONE);
        }

        if (userInfo.is_vip == 1) {
            img_vip.setVisibility(View.VISIBLE);
        } else {
            img_vip.setVisibility(View.GONE);
        }

        if (userInfo.is_online == 1) {
            img_online.setVisibility(View.VISIBLE);
        } else {
            img_online.setVisibility(View.GONE);
        }

        // The like icon shows the on or off image from is_liked only when show_like is true;
        // otherwise it is removed from the layout.
        if (show_like) {
            img_like.setVisibility(View.VISIBLE);
            if (userInfo.is_liked == 1) {
                img_like.setImageResource(R.mipmap.user_like_on);
            } else {
                img_like.setImageResource(R.mipmap.user_like_off);
            }
        } else {
            img_like.setVisibility(View.GONE);
        }

        // Only an api_version of exactly 4 shows the enabled video-chat icon; onClick uses the
        // same test to decide whether a video chat may start.
        if(userInfo.api_version == 4) {
            img_video_chat.setImageResource(R.mipmap.ic_can_video_chat_on);
        }else{
            img_video_chat.setImageResource(R.mipmap.ic_can_video_chat_off);
        }

        // Each location part stays an empty string when its object is null, so GetUserInfoById_1
        // style formatting always receives three non-null strings.
        String country_iso = "";
        String state_name = "";
        String city_name = "";
        if(userInfo.country != null){
            country_iso = userInfo.country.iso;
        }
        if(userInfo.state != null){
            state_name = userInfo.state.name;
        }
        if(userInfo.city != null){
            city_name = userInfo.city.name;
        }
        tv_info.setText(MarketUtils.GetUserInfoByCondition_1(country_iso, state_name, city_name));

        if (userInfo.is_match == 1) {
            img_match.setVisibility(View.VISIBLE);
        } else {
            img_match.setVisibility(View.GONE);
        }

        // Pager is resized before the adapter is set so the pages built in GetListView get the
        // same width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pagerWidth, pagerHeight);
        viewpager.setLayoutParams(params);
        final List<View> listview = GetListView(userInfo, pagerWidth, pagerHeight);
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(listview);
        viewpager.setAdapter(adapter);
        // Keeping as many offscreen pages as there are views means every page stays attached once
        // created, since all page views are built up front.
        viewpager.setOffscreenPageLimit(listview.size());
        setView_dots(listview.size());
        // Page listener keeps the dots, the match badge and the name and location rows in step
        // with the selected page.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                setView_dots(listview.size());
                // The match badge appears only on the first page and only when is_match is 1;
                // every other page hides it.
                if (index == 0) {
                    if (userInfo.is_match == 1) {
                        img_match.setVisibility(View.VISIBLE);
                    }else {
                        img_match.setVisibility(View.GONE);
                    }
                }else{
                    img_match.setVisibility(View.GONE);
                }

                // Photo pages come first, so with 3 photos and 2 ads, pages 0 to 2 show the name
                // and location and pages 3 and 4 hide them.
                if (index >= photoCount) {
                    layout_user_info.setVisibility(View.GONE);
                    tv_info.setVisibility(View.GONE);
                } else {
                    layout_user_info.setVisibility(View.VISIBLE);
                    tv_info.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // This replaces the listener set in initView, so once the profile has loaded a tap on the
        // like icon calls LikeUser directly when not yet liked, and otherwise shows the
        // already-liked toast.
        img_like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userInfo.is_liked == 0) {
                    LikeUser();
                }else {
                    Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Rebuilds the dot row from scratch each time: one ImageView per page, with the one at
     * currentIndex using the "on" image; all dots share one params object with a right margin of
     * 10 through dip2px.
     */
    private void setView_dots(int size) {
        layout_dots.removeAllViewsInLayout();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if (i == currentIndex) {
                imageView.setImageResource(R.mipmap.user_dian_on);
            } else {
                imageView.setImageResource(R.mipmap.user_dian_off);
            }
            imageView.setLayoutParams(params);
            layout_dots.addView(imageView);
        }
    }

    /**
     * Builds every pager page at once: one image page per photo in list order, then one text page
     * per ad; the order is what makes photoCount the first ad index.
     */
    private List<View> GetListView(UserInfo model, int width, int height) {
        List<View> listview = new ArrayList<View>();
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        // The null check sits in the loop condition, so a null photo list gives no photo pages
        // rather than an error.
        for (int i = 0; model.photos != null && i < model.photos.size(); i++) {
            PhotoInfo photoInfo = model.photos.get(i);
            View view = _mInflater.inflate(R.layout.item_meetlist_sub_1, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            imageView.setLayoutParams(params);
            // A null or empty URL leaves the page with only its inflated default content and no
            // Picasso load.
            if (photoInfo.url != null && !photoInfo.url.equals("")) {
                Picasso.with(mContext)
                        .load(photoInfo.url)
                        .placeholder(R.mipmap.pic_default)
                        .into(imageView);
            }
            listview.add(view);
        }

        // Ad pictures are square, 20 (through dip2px) narrower than the pager; with a 960-pixel
        // pager and dip2px giving 60, each picture is 900 by 900.
        int picSize = width - MarketUtils.dip2px(mContext, 20);
        LinearLayout.LayoutParams picParams = new LinearLayout.LayoutParams(picSize, picSize);

        if(userInfo.ads != null && userInfo.ads.size()> 0){
            for(int i= 0; i< userInfo.ads.size(); i++){
                final AdInfo adInfo = userInfo.ads.get(i);
                View view = _mInflater.inflate(R.layout.item_meetlist_sub_2, null);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
                TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
                TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
                ImageView img_pic = (ImageView) view.findViewById(R.id.img_pic);
                tv_title.setText(adInfo.title);
                tv_time.setText(MarketUtils.CompareDate(adInfo.created_at));
                if(adInfo.photo_url != null && !adInfo.photo_url.equals("")){
                    img_pic.setVisibility(View.VISIBLE);
                    // The same picParams object is shared by every ad picture, so the top margin
                    // set here applies to all of them.
                    picParams.setMargins(0, MarketUtils.dip2px(mContext, 10), 0, 0);
                    img_pic.setLayoutParams(picParams);
                    Picasso.with(mContext)
                            .load(adInfo.photo_url)
                            .placeholder(R.mipmap.pic_default_1)
                            .into(img_pic);

                    // With a picture, text longer than 400 characters is cut to its first 400 plus
                    // a coloured "...more" tag rendered through Html.fromHtml, and tapping it
                    // opens the full text in a dialog; shorter text is set as plain text.
                    if(adInfo.content.length() > 400){
                        String shortContent = adInfo.content.substring(0, 400) + "<font color='#2DADCC'>...more</font>";
                        tv_content.setText(Html.fromHtml(shortContent));
                        tv_content.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialog_ShowMoreContent.Builder builder = new Dialog_ShowMoreContent.Builder(mContext, adInfo.content);
                                builder.setCannel(true);
                                builder.create().show();
                            }
                        });
                    }else{
                        tv_content.setText(adInfo.content);
                    }

                }else{
                    // Without a picture the limit is 1000 characters, so a 1500-character ad shows
                    // its first 1000 plus "...more", and a tap shows all 1500 in the dialog.
                    if(adInfo.content.length() > 1000){
                        String shortContent = adInfo.content.substring(0, 1000) + "<font color='#2DADCC'>...more</font>";
                        tv_content.setText(Html.fromHtml(shortContent));
                        tv_content.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialog_ShowMoreContent.Builder builder = new Dialog_ShowMoreContent.Builder(mContext, adInfo.content);
                                builder.setCannel(true);
                                builder.create().show();
                            }
                        });
                    }else{
                        tv_content.setText(adInfo.content);
                    }
                    // The picture view is removed from the layout so the text takes the page.
                    img_pic.setVisibility(View.GONE);
                }

                listview.add(view);
            }
        }
        return listview;
    }

    /**
     * Loads the profile with the stored token and user_id; on success it shows the info card and
     * calls setView, on failure it shows the no-info layout instead. The refresh icon calls this
     * again.
     */
    private void GetUserInfoById() {
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().getUserInfoById(token, user_id)
                .enqueue(new BaseCallback<UserInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        // userInfo must be set before setView, which reads every field from it.
                        userInfo = data;
                        layout_info.setVisibility(View.VISIBLE);
                        layout_noinfo.setVisibility(View.GONE);
                        setView();
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        layout_info.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Blocks the user; on success it marks userInfo as blocked, tells other receivers through the
     * block_user broadcast with is_blocked 1, and closes the page.
     */
    private void BlockUser(){
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().blockUser(token, user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        userInfo.is_blocked = 1;
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.gaper.block_user");
                        intent.putExtra("user_id", userInfo.user_id);
                        intent.putExtra("is_blocked", 1);
                        mContext.sendBroadcast(intent);
                        // The page finishes 500 ms after the success toast is shown rather than at
                        // once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        // Failure handling beyond closing the loading dialog is left to
                        // BaseCallback.
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Unblocks the user; unlike BlockUser it keeps the page open after success and broadcasts
     * is_blocked 0.
     */
    private void UnBlockUser(){
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().unblockUser(token, user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        userInfo.is_blocked = 0;
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.gaper.block_user");
                        intent.putExtra("user_id", userInfo.user_id);
                        intent.putExtra("is_blocked", 0);
                        mContext.sendBroadcast(intent);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Sends the report with the reason held in the field; on success it broadcasts block_user with
     * is_blocked 1 and closes the page, but leaves userInfo.is_blocked as it was.
     */
    private void ReportUser() {
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().reportUser(token, user_id, reason)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.gaper.block_user");
                        intent.putExtra("user_id", userInfo.user_id);
                        intent.putExtra("is_blocked", 1);
                        mContext.sendBroadcast(intent);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Likes the user without a loading dialog; on success the flag and icon change together so a
     * second tap shows the already-liked toast.
     */
    private void LikeUser() {
        ApiClient.getApiService().likeUser(token, user_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        userInfo.is_liked = 1;
                        img_like.setImageResource(R.mipmap.user_like_on);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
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
        // Back finishes the activity and reports the key as handled; every other key goes to the
        // base class.
        boolean bRet = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                bRet = true;
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }
        return bRet;
    }

    /**
     * Routes taps on the header icons; the message and like branches read userInfo directly, while
     * the more and video-chat branches do nothing until the profile has loaded.
     */
    @Override
    public void onClick(View v) {
        if (v == img_message) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            intent.putExtra("user_id", userInfo.user_id);
            startActivity(intent);

        } else if (v == img_like) {
            // The confirmation dialog here is reached only before setView replaces the like icon's
            // listener.
            if (userInfo.is_liked == 0) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setTitle(getResources().getString(R.string.like_tip));
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LikeUser();
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }else {
                Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
            }
        } else if (v == img_refresh) {
            GetUserInfoById();

        } else if (v == img_more) {
            if (userInfo != null) {
                // The popup receives the current block flag.
                PopWindow_OperateUser pop = new PopWindow_OperateUser(ActivityUserHomePage.this, userInfo.is_blocked);
                pop.showPopupWindow(layout_bottom);
            }

        } else if(v == img_video_chat){
            if(userInfo != null){
                if(userInfo.api_version == 4){
                    // A video chat starts only when api_version is 4, the application reports no
                    // current video-chat id, and ClickUtils.isFastClick() returns true.
                    if(TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
                        MarketUtils.BeginVideoChat(userInfo.user_id);
                    }
                }else{
                    Toast.makeText(mContext, getResources().getString(R.string.video_tip_3), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private MyBroadcastReciver myReceiver;

    /**
     * Handles the block and report actions registered in onCreate; both open dialogs on this
     * activity, so they depend on it still being registered and alive.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //更改用户的黑名单状态
            if (action.equals("com.syvetor.gaper.userpage_block")) {
                // Blocking asks for confirmation first and only calls BlockUser from the "yes"
                // button.
                if (userInfo.is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setPositiveButton(getResources().getString(R.string.yes),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BlockUser();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else if (userInfo.is_blocked == 1) {
                    UnBlockUser();
                }
            }
            //举报
            else if (action.equals("com.syvetor.gaper.userpage_report")) {
                // The report dialog cannot be dismissed by cancelling; only its buttons close it.
                final Dialog_Report.Builder builder = new Dialog_Report.Builder(ActivityUserHomePage.this);
                builder.setCannel(false);
                builder.setNegativeButton(
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reason = builder.GetReportMessage();
                        // An empty or null reason leaves the dialog open and sends nothing, so the
                        // user must type a reason or press the negative button.
                        if (reason == null || reason.equals("")) {
                        } else {
                            ReportUser();
                            dialog.dismiss();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Serves the page views built in GetListView; the list is fixed once the adapter is created.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inserted at child index 0 and returned as the page key, which is why
            // isViewFromObject compares the two by identity.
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
         * Nothing is restored, so pages always come from the view list passed to the constructor.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }
}
