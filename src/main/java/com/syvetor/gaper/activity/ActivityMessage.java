/*
 * Runs a one-to-one chat screen with the user whose id arrives in the launching intent. Loading is
 * a chain: QueryConvId fetches the conversation id, QueryMessageInfo downloads server rows into
 * DbMessage, and QueryMessageInfoLocal reads one page back into messageInfoList_temp (newest
 * first). initData_show then reverses that into messageInfoList (oldest first), which the adapter
 * renders. Sent messages go out over WsManagerNew under a reqId: they are stored locally in state
 * 0, then set to 1 or 2 by the socket callbacks. Pull-to-refresh appends older database pages, and
 * a broadcast receiver adds incoming messages and runs the block and report dialogs.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoisePicture;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.Dialog_Report;
import com.syvetor.gaper.common.PopWindow_OperateUser;
import com.syvetor.gaper.common.WrapContentLinearLayoutManager;
import com.syvetor.gaper.dbutils.DbMessage;
import com.syvetor.gaper.model.MessageInfo;
import com.syvetor.gaper.model.MessageInfoSub;
import com.syvetor.gaper.model.MessageInfoSubList;
import com.syvetor.gaper.model.PhotoInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.recyclerview.SwipeRecyclerView;
import com.syvetor.gaper.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.gaper.utils.AndroidUtils;
import com.syvetor.gaper.utils.CircleTransform;
import com.syvetor.gaper.utils.ClickUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.utils.PictureCompressUtil;
import com.syvetor.gaper.websocket.ICallback;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.syvetor.gaper.websocket.WsSendInfo;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityMessage  extends ActivityBase implements
        View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener  {

    /**
     * Set to this activity in onCreate; the network, socket and dialog callbacks use it as their
     * Context.
     */
    private Context mContext;

    /**
     * Local message store; every list the screen shows is read back from it, never taken straight
     * from the server response.
     */
    private DbMessage dbMessage;

    private TextView tv_send;
    private EditText et_content;
    private ImageView img_send_pic, img_send_video;

    /**
     * Matched in onRequestPermissionsResult so only the picture-permission request reopens the
     * picture chooser.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while the activity
     * exists.
     */
    private MyBroadcastReciver myReceiver;

    /**
     * The input bar; setView hides it when no user_id was passed, so there is no one to send to.
     */
    private LinearLayout layout_bottom_1;

    /**
     * Hint banner that stays visible until img_close stores "msg_tip" as true in preferences.
     */
    private RelativeLayout layout_tip;
    private ImageView img_close;

    /**
     * The rows in display order, oldest at index 0. initData_show rebuilds it, and the adapter
     * reads it directly for its count and its binding.
     */
    private List<MessageInfoSub> messageInfoList;
    /**
     * The rows newest first. New sent and received rows are inserted at index 0, and older pages
     * are appended at the end, so reversing it gives the display order.
     */
    private List<MessageInfoSub> messageInfoList_temp;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview;
    private MyMessageAdapter messageAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * Display width in pixels, read in onCreate. The adapter uses it for its size limits, so it
     * must be set before any MyMessageAdapter is built.
     */
    private int ScreenWidth;
    private String photo_url_me;
    /**
     * True from onRefresh until the older page has been merged; the list's touch listener consumes
     * touches while it is set.
     */
    private boolean mIsRefreshing = false;

    /**
     * page and per_page select the local database page (page 1 is the newest 20 rows; onRefresh
     * raises page). conv_id comes from the server, and min_id comes from the local database and is
     * sent with the download request.
     */
    private int user_id, per_page = 20, conv_id, min_id = 0, page = 1, total;
    private String nickname, reason;
    /**
     * flash_type is 1 for the first local load and 3 once pull-to-refresh has run. can_reply and
     * api_version come from the server; api_version 4 shows the video button.
     */
    private int flash_type = 1, can_reply, api_version;
    /**
     * Request codes handed to the image selector and told apart again in onActivityResult.
     */
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;

    /**
     * The other party as returned by QueryMessageInfo. It is null until that call succeeds with
     * data, so the focus gate, the picture button and the top-right menu all check it first.
     */
    private UserInfo userInfo;

    /**
     * Ordering matters here: user_id is read before setView hides or shows the input bar, and
     * ScreenWidth and the lists exist before QueryConvId can lead to an adapter being built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts with the soft keyboard hidden, so et_content does not take focus and trip its
        // focus gate as the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before setView, which decides from user_id whether the input bar and the report
        // button are shown.
        initParam();

        setContentView(R.layout.activity_message);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(container);

        super.showTopLayout(true);

        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.SetIsShowRightButton(true);

        super.onCreate(savedInstanceState);

        mContext = this;

        dbMessage = new DbMessage(this);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Pixel width of the default display; the adapter derives its text and picture width
        // limits from it.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.gaper.messagedetail");
        intentFilter.addAction("com.syvetor.gaper.message_block");
        intentFilter.addAction("com.syvetor.gaper.message_report");

        intentFilter.addAction("com.syvetor.gaper.video_chat_canceled");
        intentFilter.addAction("com.syvetor.gaper.video_chat_declined");
        intentFilter.addAction("com.syvetor.gaper.video_chat_over");
        intentFilter.addAction("com.syvetor.gaper.video_chat_busy");

        // Registered with BROADCAST_PERMISSION, so Android only delivers these actions from
        // senders that hold that permission.
        mContext.registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

        messageInfoList = new ArrayList<MessageInfoSub>();
        messageInfoList_temp = new ArrayList<MessageInfoSub>();

        // Own avatar for the right-hand rows: the first photo in the stored "photos" JSON. It
        // stays null when the list is empty or missing, and then those rows load no avatar.
        String photos = sp.getString("photos", "");
        List<PhotoInfo> photoList = MarketUtils.GetPhotoListByJson(photos);
        if (photoList != null && photoList.size() > 0){
            photo_url_me = photoList.get(0).url;
        }

        initView();
        setView();

        // Starts the network chain; nothing is shown in the list until it reaches
        // QueryMessageInfoLocal.
        QueryConvId();

        // Gives the image selector a Glide-based loader. It must be set before choisePicture can
        // open the selector's camera or list screens.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    /**
     * Balances the registerReceiver call in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    /**
     * For non-VIP users, coming back (for example from the VIP purchase screen) moves focus onto
     * tv_send. That way the next tap on et_content gains focus again and re-runs the gate in its
     * focus listener.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (sp.getInt("is_vip", 0) == 0){
            tv_send.setFocusable(true);
            tv_send.setFocusableInTouchMode(true);
            tv_send.requestFocus();
        }
    }

    /**
     * user_id falls back to 0 when the extra is missing, which hides the input bar. nickname may
     * be null; it is only used as the title when the server returns no data.
     */
    private void initParam() {
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
    }

    /**
     * Binds the views and wires listeners. The focus listener on et_content is where sending text
     * is gated, because the send button itself only checks the network and the text.
     */
    private void initView() {
        tv_send = (TextView) findViewById(R.id.tv_send);
        et_content = (EditText) findViewById(R.id.et_content);
        img_send_pic = (ImageView) findViewById(R.id.img_send_pic);
        img_send_video = (ImageView) findViewById(R.id.img_send_video);

        layout_tip = (RelativeLayout) findViewById(R.id.layout_tip);
        img_close = (ImageView) findViewById(R.id.img_close);

        layout_bottom_1 = (LinearLayout) findViewById(R.id.layout_bottom_1);

        tv_send.setOnClickListener(this);
        img_send_pic.setOnClickListener(this);
        img_send_video.setOnClickListener(this);
        img_close.setOnClickListener(this);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView)findViewById(R.id.listview);

        // Colors, offset and size of the pull-to-refresh spinner; the end offset is 50dp converted
        // to pixels.
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // Connects the swipe gesture to this activity's onRefresh, which loads the next older
        // page.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);

        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());

        // Returning true consumes the touch, so the list cannot be scrolled while an older page is
        // being merged and the adapter refreshed.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsRefreshing;
            }
        });

        // The send label turns blue when the box holds any text and gray when it is empty,
        // including after SendMessage clears it.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().equals("")) {
                    tv_send.setTextColor(getResources().getColor(R.color.textcolor_gray));
                } else {
                    tv_send.setTextColor(getResources().getColor(R.color.textcolor_blue));
                }
            }
        });
        // Gate that runs each time et_content gains focus. Moving focus to tv_send takes it away
        // from the box, so the next tap fires the check again.
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With no userInfo yet, or a disabled account (status 1), focus is pushed away and
                // typing is blocked. Otherwise the user may write if they are VIP, if can_reply is
                // 1, if the other side is VIP and has sent, or if is_match is 1.
                if (hasFocus) {
                    if (userInfo != null){
                        if (userInfo.status == 1){
                            //账号被禁用
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            tv_send.setFocusable(true);
                            tv_send.setFocusableInTouchMode(true);
                            tv_send.requestFocus();
                        } else if(sp.getInt("is_vip", 0) != 1
                                && can_reply != 1
                                && !(userInfo.is_vip == 1 && userInfo.is_other_side_sent == 1)
                                && userInfo.is_match != 1){
                            // When none of the allowances apply: without Google Play support a
                            // non-cancellable dialog explains payment and returns focus to
                            // tv_send; with it, the VIP purchase screen opens, and onRestart moves
                            // focus away on return.
                            if (!MarketUtils.CheckSupportGooglePlay(mContext)) {
                                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                builder.setCannel(false);
                                builder.setMessage(getResources().getString(R.string.zhifu_tip));
                                builder.setPositiveButton(getResources().getString(R.string.done),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                tv_send.setFocusable(true);
                                                tv_send.setFocusableInTouchMode(true);
                                                tv_send.requestFocus();
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityPayVIP_New.class);
                                startActivity(intent);
                            }
                        }
                    } else {
                        tv_send.setFocusable(true);
                        tv_send.setFocusableInTouchMode(true);
                        tv_send.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * The tip shows until dismissed once. With user_id 0 the top-right report button and the input
     * bar are both hidden.
     */
    private void setView(){
        if (!sp.getBoolean("msg_tip", false)) {
            layout_tip.setVisibility(View.VISIBLE);
        } else {
            layout_tip.setVisibility(View.GONE);
        }

        if (user_id == 0){//不显示右上角按钮
            super.ShowRightButtonSetBG(false, 0);
            layout_bottom_1.setVisibility(View.GONE);
        } else {
            super.ShowRightButtonSetBG(true, R.mipmap.main_top_jubao);
            layout_bottom_1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only called after userInfo has been assigned from the server response.
     */
    private void setView_title(){
        super.ShowTopTitle(userInfo.nickname);
    }

    /**
     * The video chat button appears only for api_version 4, which is set by QueryConvId.
     */
    private void setView_video(){
        if (api_version == 4) img_send_video.setVisibility(View.VISIBLE);
        else img_send_video.setVisibility(View.GONE);
    }

    /**
     * First step of loading. On success it records conv_id and api_version, reads the stored min
     * id for this user and conversation, and starts the message download. With null data the chain
     * stops there. A failure stops the loading dialog, hands off to BaseCallback, and closes the
     * screen.
     */
    private void QueryConvId(){
        ApiClient.getApiService().QueryConvId(token, user_id).enqueue(new BaseCallback<MessageInfo>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfo>> call, MessageInfo data) {
                if (data != null) {
                    conv_id = data.conv_id;
                    api_version = data.api_version;

                    // The stored value is narrowed to int before being sent as min_id.
                    min_id = (int) dbMessage.selectMinIdByUserId(user_id, conv_id);

                    // QueryMessageInfo and then MarkRead depend on conv_id having been set just
                    // above.
                    QueryMessageInfo();

                    setView_video();
                }
            }
            // Closing the activity on failure means the screen is never shown without a
            // conversation id.
            @Override
            protected void onFail(Call<Result<MessageInfo>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfo>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);

                finish();
            }
        });
    }

    /**
     * Downloads the conversation's rows with page 1 and size 9999, passing min_id, then refreshes
     * conv_id, userInfo and can_reply from the response. Whether or not data came back, it ends in
     * QueryMessageInfoLocal. On a network failure only the dialog is stopped, and the local page
     * is not read.
     */
    private void QueryMessageInfo(){
        if (dialog_loading_1 != null) dialog_loading_1.create().show();
        // 9999 as the page size asks for the whole remainder in one response instead of paging.
        ApiClient.getApiService().queryMessageSubList(token, 1, 9999,
                user_id, min_id).enqueue(new BaseCallback<MessageInfoSubList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
                if (dialog_loading_1 != null){
                    dialog_loading_1.DialogStop();
                }
                // With data, the other party's profile, title, read mark and new rows are all
                // taken from this response before the local page is read.
                if (data != null) {
                    conv_id = data.conv_id;
                    userInfo = data.with;
                    can_reply = data.can_reply;
                    setView_title();

                    // Uses the conv_id assigned two lines up.
                    MarkRead();

                    if (data.list != null && data.list.size() > 0){
                        // initData_insert stamps the owner, conversation, direction and formatted
                        // time onto each row before it is written.
                        dbMessage.insertMessageListBySql(initData_insert(data.list));
                    }

                    QueryMessageInfoLocal();
                } else {
                    // Without server data the title falls back to the intent's nickname, and the
                    // screen still shows whatever is stored locally.
                    ShowTopTitle(nickname);
                    QueryMessageInfoLocal();
                }
            }
            // Failure leaves userInfo null, so the focus gate, the picture button and the
            // top-right menu stay inactive.
            @Override
            protected void onFail(Call<Result<MessageInfoSubList>> call, @Nullable Throwable t,
                                  @Nullable Response<Result<MessageInfoSubList>> response) {
                if (dialog_loading_1 != null){
                    dialog_loading_1.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Marks the conversation read on the server. Only on success does it broadcast
     * "refreshmessage" so a conversation list can reload its unread state; failures go to
     * BaseCallback's default handling.
     */
    private void MarkRead(){
        ApiClient.getApiService().markRead(token, conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                //通知刷新消息列表
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.refreshmessage");
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Reads database page `page` (per_page rows, newest first) and merges it by mode. Mode 1
     * replaces the list and builds a new adapter; mode 3 appends older rows without duplicates. An
     * empty page disables pull-to-refresh, since there is nothing older to fetch.
     */
    private void QueryMessageInfoLocal(){
        // The result is newest first, which is why new rows go in at index 0 and older pages go at
        // the end.
        List<MessageInfoSub> tempList = dbMessage.selectMessageInfoByUserId(user_id, conv_id, page, per_page);
        // In the first load the page becomes the whole list, and a fresh adapter is attached so it
        // picks up the current ScreenWidth.
        if (flash_type == 1){
            if (tempList != null && tempList.size() > 0){
                messageInfoList_temp = tempList;
                initData_show(messageInfoList_temp);

                messageAdapter = new MyMessageAdapter();
                listview.setAdapter(messageAdapter);

                listview.scrollToPosition(messageInfoList.size());
            } else {
                // No stored rows at all: the swipe is disabled so refresh cannot ask for page 2 of
                // an empty history.
                mSwipeRefreshWidget.setEnabled(false);
            }
        } else if(flash_type == 3){
            // Ends the refresh state first, so touches and the spinner are released even when the
            // older page turns out to be empty.
            mIsRefreshing = false;
            mSwipeRefreshWidget.setRefreshing(false);

            if (tempList != null && tempList.size() > 0){
                // rows stored since the first page shift the offsets, so an older page can repeat shown rows
                for(int i=0; i<tempList.size(); i++){
                    MessageInfoSub older = tempList.get(i);
                    boolean shown = false;
                    for (MessageInfoSub model : messageInfoList_temp) {
                        // A row counts as already shown when its non-zero id or its non-zero reqId
                        // matches a held row. Zero is skipped so that rows lacking an id (unsent
                        // ones have id 0) do not all match one another.
                        shown = shown || (older.id != 0 && older.id == model.id) || (older.reqId != 0 && older.reqId == model.reqId);
                    }
                    // Appending to the newest-first list places the older rows at the top of the
                    // display.
                    if (!shown) messageInfoList_temp.add(older);
                }
                // Rebuilds the display order and the time-label flags over the whole merged list.
                initData_show(messageInfoList_temp);

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();

                    // Keeps the previous top row in view. After page 2 (40 rows) this gives 40 -
                    // 20 = 20, which is where the earlier first row now sits, just below the 20
                    // older rows at positions 0 to 19. The arithmetic holds when each page added
                    // exactly per_page rows.
                    listview.scrollToPosition(messageInfoList.size() - (page-1)*per_page);
                }
            } else {
                // An empty older page means history is exhausted, so further swipes are turned
                // off.
                mSwipeRefreshWidget.setEnabled(false);
            }
        }
    }

    /**
     * Blocks the other user. On success it sets userInfo.is_blocked to 1, so the next top-right
     * menu and the next block broadcast offer unblocking instead.
     */
    private void BlockUser(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }

        ApiClient.getApiService().blockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Kept locally so the receiver can choose between the confirm-and-block path and
                // the direct unblock path without another request.
                userInfo.is_blocked = 1;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Mirror of BlockUser; success sets is_blocked back to 0.
     */
    private void UnBlockUser(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }

        ApiClient.getApiService().unblockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Back to 0, so the next block broadcast shows the confirmation dialog again.
                userInfo.is_blocked = 0;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Sends the reason that the report dialog stored in the reason field just before this call.
     */
    private void ReportUser(){
        if (dialog_loading != null){
            dialog_loading.create().show();
        }

        // reason must already be non-empty; the receiver's positive button only calls this after
        // checking it.
        ApiClient.getApiService().reportUser(token, user_id, reason).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Prepares server rows for storage by editing them in place and collecting them into a new
     * list. Each row gets this screen's user_id and conv_id and state 1 (delivered), plus an
     * addtime string built from its time in seconds.
     */
    private List<MessageInfoSub> initData_insert(List<MessageInfoSub> dataList){
        List<MessageInfoSub> tempList = new ArrayList<MessageInfoSub>();
        for (int i = 0; i< dataList.size(); i++){
            MessageInfoSub model = dataList.get(i);
            model.user_id = user_id;
            model.state = 1;
            model.conv_id = conv_id;

            // Direction: a row sent by the other user gets type 2 (left side), and one sent to
            // them gets type 1 (right side). A row matching neither keeps whatever type it arrived
            // with.
            if (model.from_id == user_id){
                model.type = 2;
            } else if(model.to_id == user_id){
                model.type = 1;
            }

            // Uses the device's default time zone. The same pattern is parsed back in
            // initData_show and the adapter, so all of them must agree on "yyyy/MM/dd HH:mm:ss".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date dt = new Date(model.time*1000L);
            model.addtime = sdf.format(dt);

            tempList.add(model);
        }
        return tempList;
    }

    /**
     * Rebuilds messageInfoList as the reverse of the given newest-first list and sets show_time on
     * each row. Along the way it rewrites stored picture messages older than 24 hours; the
     * in-memory row keeps its picture until the list is read from the database again.
     */
    private void initData_show(List<MessageInfoSub> dataList){
        messageInfoList = new ArrayList<MessageInfoSub>();

        // Walking from the last index down reverses the order: a newest-first [C, B, A] becomes
        // [A, B, C] for display.
        for(int i=dataList.size()-1; i>=0; i--){
            messageInfoList.add(dataList.get(i));

            MessageInfoSub model = dataList.get(i);
            // Only picture messages (type 2) are checked. A bad or missing addtime throws, and the
            // empty catch leaves that row untouched.
            if (MarketUtils.CheckMessageType(model.message) == 2) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date begin_date = sdf.parse(model.addtime);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);

                    Date end_date = new Date();
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);

                    // dateDiff with "hh" is compared against 24, matching the 24-hour rule, and
                    // the stored content is replaced with the pic_before1 marker that the adapter
                    // shows as expired.
                    if (MarketUtils.dateDiff("hh", begin_calendar, end_calendar) > 24) {
                        //超过24小时
                        dbMessage.updateMessageContent(getResources().getString(R.string.pic_before1), model.id);
                    }
                } catch (Exception e) {}
            }
        }

        // Second pass, in display order: tempDate holds the addtime of the last row whose time
        // label is shown.
        String tempDate = "";
        for(int i=0; i<messageInfoList.size(); i++){
            MessageInfoSub model = messageInfoList.get(i);
            // The first row always shows its time.
            if (tempDate.equals("")){
                tempDate = model.addtime;
                model.show_time = true;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date begin_date = sdf.parse(tempDate);
                    Calendar begin_calendar = Calendar.getInstance();
                    begin_calendar.setTime(begin_date);

                    Date end_date = sdf.parse(model.addtime);
                    Calendar end_calendar = Calendar.getInstance();
                    end_calendar.setTime(end_date);

                    // With "mi" read as minutes, rows at 10:00, 10:05 and 10:12 show labels on
                    // 10:00 and 10:12 only. The 5-minute row is hidden, while 10:12 is more than
                    // 10 minutes after 10:00, the last shown label. If parsing fails, show_time
                    // keeps its previous value.
                    if (MarketUtils.dateDiff("mi", begin_calendar, end_calendar) > 10){
                        tempDate = model.addtime;
                        model.show_time = true;
                    } else {
                        model.show_time = false;
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Marked for API 23 only because it calls checkAndRequestPermission, which carries the same
     * annotation; that method still checks the version itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        // Checks only connectivity and non-blank trimmed text, since the permission gate for text
        // lives in et_content's focus listener.
        if (v == tv_send){
            if (!MarketUtils.isNetConnect()) {
                Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else {
                String content = et_content.getEditableText().toString().trim();
                if (!content.equals("")) {
                    SendMessage(content);
                }
            }
        } else if(v == img_send_pic){
            // The same allowance order as the focus gate, tested one by one. With userInfo still
            // null the tap does nothing; otherwise a disabled account gets a toast, and an allowed
            // sender goes on to the permission check.
            if (userInfo != null){
                if (userInfo.status == 1) {//被禁用
                    Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                    tv_send.setFocusable(true);
                    tv_send.setFocusableInTouchMode(true);
                    tv_send.requestFocus();
                } else if (sp.getInt("is_vip", 0) == 1) {//会员
                    checkAndRequestPermission();
                } else if (can_reply == 1) {//可以回复
                    checkAndRequestPermission();
                } else if (userInfo.is_vip == 1
                        && userInfo.is_other_side_sent == 1) {//对方是VIP并且发了消息
                    checkAndRequestPermission();
                } else if (userInfo.is_match == 1) {//互相喜欢
                    checkAndRequestPermission();
                } else {
                    // A non-permitted sender is sent to the VIP screen with "index" 0 where Google
                    // Play is supported, and otherwise shown a cancellable payment notice.
                    if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityPayVIP_New.class);
                        intent.putExtra("index", 0);
                        startActivity(intent);
                    } else {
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
            }
        } else if (v == img_close) {
            // Stores the flag that setView reads, so the tip stays hidden on later visits.
            editor = sp.edit();
            editor.putBoolean("msg_tip", true);
            editor.apply();
            layout_tip.setVisibility(View.GONE);
        } else if (v == img_send_video) {
            //发起视频聊天
            if (TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
                // Reached only when no video chat id is currently set and ClickUtils.isFastClick()
                // returns true.
                MarketUtils.BeginVideoChat(user_id);
            }
        }
    }

    /**
     * Collects whichever of read storage, camera and write storage are not granted. If none are
     * missing it goes straight to choisePicture; otherwise it requests just the missing ones, and
     * onRequestPermissionsResult continues once all are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // Below API 23 permissions are granted at install time, so the chooser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();
            if (!(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!(ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (!(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // 权限都已经有了，直接选择图片
            if (lackedPermission.size() == 0) {
                // Every needed permission is already granted.
                choisePicture();
            }
            // 部分权限未获得，重新请求获取权限
            else {
                // 把缺少的权限加入requset中
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                // Answered asynchronously in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_PERMISSIONS.
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }
    }

    /**
     * Offers the camera or the gallery. Both open the image selector for a result, and
     * onActivityResult tells them apart by request code.
     */
    private void choisePicture(){
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        // Camera capture without cropping, returned under REQUEST_CAMERA_CODE as a single path
        // extra.
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false)
                        .build();
                ISNav.getInstance().toCameraActivity(ActivityMessage.this, config, REQUEST_CAMERA_CODE);

                dialog.dismiss();
            }
        });
        // Gallery picker capped at one image and with no camera tile, returned under
        // REQUEST_LIST_CODE as a path list.
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                ISListConfig config = new ISListConfig.Builder()
                        .multiSelect(true)
                        .rememberSelected(false)
                        .statusBarColor(Color.parseColor("#2DADCC"))
                        .titleBgColor(Color.parseColor("#2DADCC"))
                        .needCamera(false)
                        .maxNum(1)
                        .build();
                ISNav.getInstance().toListActivity(ActivityMessage.this, config, REQUEST_LIST_CODE);

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends one chat text over the websocket and shows it at once. The row is stored and displayed
     * with state 0 and id 0, and the callbacks find it again by reqId: on success they store the
     * server id and mark it 1; on an "error" failure they mark it 2 in memory and in the database.
     */
    private void SendMessage(String content){
        WsSendInfo model = new WsSendInfo();
        model.type = "chat";
        model.to_id = String.valueOf(user_id);
        model.text = content;
        model.reqCount = 1;

        // The AtomicLong is created per call, so getAndIncrement just returns the uptime in
        // milliseconds at send time. That value becomes the reqId shared by the socket request,
        // the local row and the database row.
        final AtomicLong seqId_text = new AtomicLong(SystemClock.uptimeMillis());
        final long tempId = seqId_text.getAndIncrement();
        model.reqId = tempId;

        // The reply carries the server message id as "id" and echoes the reqId as "_id"; both are
        // read below.
        WsManagerNew.getInstance().sendReq(model, new ICallback() {
            @Override
            public void onSuccess(Object jsonResult) {
                // Parse or database exceptions are swallowed, leaving the row in state 0.
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(jsonResult));
                    int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                    long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0L);

                    // Writes the server id onto the stored row matched by reqId.
                    dbMessage.updateMessageInfo(msg_id, reqId);

                    //更新发送消息的状态
                    for(int i=0; i<messageInfoList.size(); i++){
                        MessageInfoSub model = messageInfoList.get(i);
                        if (model.reqId == reqId){
                            model.state = 1;
                            break;
                        }
                    }
                    // Broadcast after the update so a conversation list can show the new last
                    // message.
                    if (messageAdapter != null) messageAdapter.notifyDataSetChanged();

                    //通知刷新消息列表
                    Intent intent = new Intent();
                    intent.setAction("com.syvetor.gaper.refreshmessage");
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {}
            }

            // Only the "error" message marks the send as failed; any other failure message leaves
            // the row showing as sending.
            @Override
            public void onFail(WsSendInfo sendInfo, String message) {
                // The row is also set to state 2 in the database, so the error icon and retry
                // remain after reopening the screen.
                if (message.equals("error")) {
                    //发送失败
                    for(int i=0; i<messageInfoList.size(); i++){
                        MessageInfoSub tempModel = messageInfoList.get(i);
                        if (tempModel.reqId == sendInfo.reqId) {
                            tempModel.state = 2;

                            dbMessage.updateMessageStateByReqId(tempModel.reqId, 2);
                            break;
                        }
                    }
                    if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
                }
            }
        }, 10000L);

        //本地数据库插入数据
        MessageInfoSub messageInfo = new MessageInfoSub();
        // id 0 marks the row as not yet known to the server; the refresh dedup then matches it by
        // reqId only.
        messageInfo.id = 0;
        messageInfo.reqId = tempId;
        messageInfo.user_id = user_id;
        messageInfo.type = 1;
        messageInfo.message = content;
        // Kept in seconds, like the server rows' time field.
        long time = System.currentTimeMillis() / 1000;
        messageInfo.time = time;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dt = new Date(time*1000);
        messageInfo.addtime = sdf.format(dt);
        messageInfo.state = 0;
        // Stored before display, so a later page read from the database includes this row.
        dbMessage.insertMessageInfoBySql(messageInfo);

        //List中插入一条数据
        messageInfoList_temp.add(0, messageInfo);
        //初始化数据
        initData_show(messageInfoList_temp);
        // No adapter exists yet when the history was empty, so the first sent message creates it.
        if (messageAdapter == null) {
            messageAdapter = new MyMessageAdapter();
            listview.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        // The display position equal to the row count is the trailing footer or empty row, so this
        // scrolls fully to the bottom.
        listview.scrollToPosition(messageInfoList.size());

        // Clearing the box also turns the send label gray through the text watcher.
        et_content.setText("");
    }

    /**
     * Left empty, so loading more at the bottom of the list has no effect.
     */
    @Override
    public void onUpLoad() {

    }

    /**
     * Pull-to-refresh: switches the local read to append mode and asks for the next older page,
     * the first swipe reading page 2. Touches stay blocked until QueryMessageInfoLocal clears
     * mIsRefreshing.
     */
    @Override
    public void onRefresh() {
        flash_type = 3;

        page++;
        mIsRefreshing = true;
        QueryMessageInfoLocal();
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * Without the check, a tap before the conversation loads would dereference a null userInfo.
     * The popup gets the current block state and the "message" tag.
     */
    @Override
    public void TopRightButtonClick() {
        if (userInfo != null) { // null until the conversation has loaded
            PopWindow_OperateUser pop = new PopWindow_OperateUser(mContext, userInfo.is_blocked, "message");
            pop.showPopupWindow(layout_bottom);
        }
    }

    /**
     * Back closes the screen directly and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the chooser only when every requested permission was granted. Any denial, or an
        // empty result array, does nothing, and the user must tap the picture button again.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) { //如果请求码一致
            boolean is_all = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    is_all = false;
                    break;
                }
            }
            if (is_all) {
                //选择图片
                choisePicture();
            }
        }
    }

    /**
     * Each picker returns its path in a different form, and both lead to OperatePicture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list picker returns an ArrayList under "result"; with maxNum 1 only its first entry
        // is used.
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pathList = data.getStringArrayListExtra("result");
            if (pathList != null && pathList.size() > 0){
                String path = pathList.get(0);
                OperatePicture(path);
            }
        } else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            // The camera returns a single path String under "result".
            String path = data.getStringExtra("result");
            OperatePicture(path);
        }
    }

    /**
     * Turns the chosen image into a chat text: it opens the file, compresses it, Base64-encodes
     * it, prefixes the pic_before string and sends it through SendMessage like typed text. Any
     * exception along the way shows pic_failed_tip.
     */
    private void OperatePicture(String path) {
        try {
            //读取图片信息
            Bitmap bitmap = MarketUtils.openImage(path);
            //对图片进行压缩
            PictureCompressUtil pictureCompressUtil = new PictureCompressUtil();
            // Compressed with ratio(bitmap, 500, 500) before encoding, which keeps the Base64 text
            // that travels in one socket message smaller.
            Bitmap compressed = pictureCompressUtil.ratio(bitmap, 500, 500);
            //再转换成base64
            final String base64Str = MarketUtils.bitmapToBase64(compressed);

            // The adapter removes exactly this prefix length before decoding, so the prefix here
            // and there must be the same resource string.
            SendMessage(getResources().getString(R.string.pic_before) + base64Str);
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.pic_failed_tip), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders messageInfoList. The last adapter position is a footer or an empty row, type 1 rows
     * use the right-hand layout, and all other rows use the left-hand one.
     */
    public class MyMessageAdapter extends SwipeRecyclerViewAdapter {
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;
        protected static final int TYPE_ITEM_1 = 10;
        protected static final int TYPE_ITEM_2 = 11;

        /**
         * Maximum bubble width on the sending side: (screen - 20dp) * 0.8 - 35dp. On a 1080px
         * screen, where dip2px gives 60 and 105, that is 1020 * 0.8 - 105 = 711px.
         */
        private int textMaxWidth = (int) ((ScreenWidth - MarketUtils.dip2px(mContext, 20)) * 0.8)
                - MarketUtils.dip2px(mContext, 35);
        /**
         * Width of the placeholder shown for expired or unreadable pictures, 40% of the screen
         * (432px on 1080px); its height is 1.22 times that, 527px.
         */
        private int picMaxWidth = (int)(ScreenWidth * 0.4);

        /**
         * Count of message rows only; getItemViewType treats the position after the last message
         * as the footer or empty row.
         */
        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        /**
         * The last position is the footer when isFullScreen is set and an empty row otherwise.
         * With 5 messages, positions 0 to 4 are messages and position 5 is the extra row.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            // Checked first, so the extra position never reaches messageInfoList.get, which would
            // be out of range.
            if (!isFullScreen && position + 1 == getItemCount()) {
                viewType = TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()) {
                viewType = TYPE_FOOTER;
            } else {
                MessageInfoSub model = messageInfoList.get(position);
                if (model.type == 1) {
                    viewType = TYPE_ITEM_2;
                } else {
                    viewType = TYPE_ITEM_1;
                }
            }
            return viewType;
        }

        /**
         * Inflated without a parent, so full-width, wrap-height layout params are set by hand.
         */
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // Stored in footerHolder as well as returned.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_1(view);
            } else if (viewType == TYPE_ITEM_2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder_2(view);
            }
            return holder;
        }

        /**
         * Binds by holder class. Left rows use the other user's avatar, and right rows use your
         * own avatar plus the sending state and retry. Both sides show text, video-chat text or a
         * Base64 picture.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer's spinner is hidden, since loading more at the bottom does nothing.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                h.footerRiv.setVisibility(View.GONE);
            } else if (holder instanceof ItemViewHolder_1) {
                // position indexes messageInfoList directly, because message positions come before
                // the extra row.
                final MessageInfoSub model = messageInfoList.get(position);

                if (model.show_time){
                    ((ItemViewHolder_1)holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1)holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_1)holder).tv_time.setVisibility(View.GONE);
                }

                // A disabled account (status 1) shows the default head; otherwise the photo loads
                // only when a URL is present.
                if (userInfo != null) {
                    if (userInfo.status == 1) {//被禁用
                        Picasso.with(mContext)
                                .load(R.mipmap.head_default)
                                .transform(new CircleTransform())
                                .into(((ItemViewHolder_1) holder).img_head);
                    } else {
                        if (userInfo.photo_url != null && !userInfo.photo_url.equals("")) {
                            Picasso.with(mContext)
                                    .load(userInfo.photo_url)
                                    .placeholder(R.mipmap.head_default)
                                    .transform(new CircleTransform())
                                    .into(((ItemViewHolder_1) holder).img_head);
                        }
                    }
                }

                // Type 1 is drawn as text; every other value takes the picture branch.
                int messageType = MarketUtils.CheckMessageType(model.message);
                if (messageType == 1){//文字类
                    ((ItemViewHolder_1)holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1)holder).layout_picture.setVisibility(View.GONE);

                    // A leading "data:videochat;" marks a video-call notice: the icon is shown and
                    // the prefix stripped. Other text is rendered as HTML.
                    String video_chat_tip = "data:videochat;";
                    if (model.message.indexOf(video_chat_tip) == 0) {
                        ((ItemViewHolder_1)holder).img_video_chat.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_1)holder).tv_content.setText(model.message.substring(video_chat_tip.length()));
                    } else {
                        ((ItemViewHolder_1)holder).img_video_chat.setVisibility(View.GONE);
                        ((ItemViewHolder_1)holder).tv_content.setText(Html.fromHtml(model.message));
                    }
                } else {//图片类
                    ((ItemViewHolder_1)holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_1)holder).layout_picture.setVisibility(View.VISIBLE);

                    // Content containing pic_before1 is the marker initData_show stores for
                    // pictures older than 24 hours, shown as an overtime placeholder.
                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) {
                        //超出时间
                        ((ItemViewHolder_1)holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_1)holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth*1.22));
                        ((ItemViewHolder_1)holder).layout_picture_noinfo.setLayoutParams(params);

                        ((ItemViewHolder_1)holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    } else {
                        ((ItemViewHolder_1)holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_1)holder).layout_picture_noinfo.setVisibility(View.GONE);

                        // Strips the pic_before prefix added in OperatePicture and decodes the
                        // remainder.
                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));

                        // A null bitmap means the data could not be decoded, and the failure
                        // placeholder is shown instead.
                        if (bitmap != null) {
                            // The view size is taken from CalculateImageWidthHeight using the
                            // screen width and the bitmap's own dimensions.
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, bitmap.getWidth(), bitmap.getHeight());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_1) holder).img_picture.setLayoutParams(params);

                            ((ItemViewHolder_1) holder).img_picture.setImageBitmap(bitmap);
                            ((ItemViewHolder_1) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //查看大图
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityShowPicture.class);
                                    // The full message, prefix included, is passed on for the
                                    // large view.
                                    intent.putExtra("base64Pic", model.message);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            ((ItemViewHolder_1)holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_1)holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth*1.22));
                            ((ItemViewHolder_1)holder).layout_picture_noinfo.setLayoutParams(params);

                            ((ItemViewHolder_1)holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            } else if (holder instanceof ItemViewHolder_2) {
                // The right-hand layout is chosen for type 1 rows, which are the ones this user
                // sent.
                final MessageInfoSub model = messageInfoList.get(position);

                if (model.show_time){
                    ((ItemViewHolder_2)holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2)holder).tv_time.setText(MarketUtils.CompareDate(model.addtime));
                } else {
                    ((ItemViewHolder_2)holder).tv_time.setVisibility(View.GONE);
                }

                // Uses the first stored photo read in onCreate; when there is none, no avatar is
                // loaded.
                if (photo_url_me != null && !photo_url_me.equals("")){
                    Picasso.with(mContext)
                            .load(photo_url_me)
                            .placeholder(R.mipmap.head_default)
                            .transform(new CircleTransform())
                            .into(((ItemViewHolder_2)holder).img_head);
                }

                // State 0 shows the progress bar, 1 shows neither indicator, and 2 shows the error
                // icon, which also works as a retry button.
                if (model.state == 0) {
                    //发送中的
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(textMaxWidth);
                } else if (model.state == 1) {
                    //发送完成
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                } else if (model.state == 2){
                    //发送失败
                    ((ItemViewHolder_2)holder).img_error.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2)holder).progressBar.setVisibility(View.GONE);
                    ((ItemViewHolder_2)holder).tv_content.setMaxWidth(textMaxWidth);

                    //点击重新发送
                    ((ItemViewHolder_2)holder).img_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying sets state 0 right away, then resends with the row's own
                            // reqId, so the reply's "_id" points at the same stored row.
                            model.state = 0;
                            messageAdapter.notifyDataSetChanged();

                            //websocket消息
                            WsSendInfo sendInfo = new WsSendInfo();
                            sendInfo.type = "chat";
                            sendInfo.to_id = String.valueOf(user_id);
                            sendInfo.text = model.message;
                            sendInfo.reqCount = 1;
                            sendInfo.reqId = model.reqId;

                            // These callbacks change the captured model directly instead of
                            // searching the list by reqId.
                            WsManagerNew.getInstance().sendReq(sendInfo, new ICallback() {
                                @Override
                                public void onSuccess(Object jsonResult) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(String.valueOf(jsonResult));
                                        int msg_id = AndroidUtils.getJsonInt(jsonObject, "id", 0);
                                        long reqId = AndroidUtils.getJsonLong(jsonObject, "_id", 0L);

                                        // Same id update as a first send; this path sends no
                                        // refresh broadcast.
                                        dbMessage.updateMessageInfo(msg_id, reqId);

                                        //更新发送消息的状态
                                        model.state = 1;
                                        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {}
                                }
                                @Override
                                public void onFail(WsSendInfo sendInfo, String message) {
                                    // Only "error" marks the retry as failed again; this path does
                                    // not write the state to the database.
                                    if (message.equals("error")) {
                                        //发送失败
                                        model.state = 2;
                                        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
                                    }
                                }
                            }, 10000L);
                        }
                    });
                }

                int messageType = MarketUtils.CheckMessageType(model.message);
                if (messageType == 1){//文字类
                    ((ItemViewHolder_2)holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2)holder).layout_picture.setVisibility(View.GONE);

                    String video_chat_tip = "data:videochat;";
                    if (model.message.indexOf(video_chat_tip) == 0) {
                        ((ItemViewHolder_2)holder).img_video_chat.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_2)holder).tv_content.setText(model.message.substring(video_chat_tip.length()));
                    } else {
                        ((ItemViewHolder_2)holder).img_video_chat.setVisibility(View.GONE);
                        ((ItemViewHolder_2)holder).tv_content.setText(Html.fromHtml(model.message));
                    }
                } else {//图片类
                    ((ItemViewHolder_2)holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_2)holder).layout_picture.setVisibility(View.VISIBLE);

                    if (model.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) {
                        //超出时间
                        ((ItemViewHolder_2)holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_2)holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth*1.22));
                        ((ItemViewHolder_2)holder).layout_picture_noinfo.setLayoutParams(params);

                        ((ItemViewHolder_2)holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                    } else {
                        ((ItemViewHolder_2)holder).cardview_pic.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_2)holder).layout_picture_noinfo.setVisibility(View.GONE);

                        Bitmap bitmap = MarketUtils.base64ToBitmap(model.message.substring(getResources().getString(R.string.pic_before).length()));

                        if (bitmap != null) {
                            Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, bitmap.getWidth(), bitmap.getHeight());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                            ((ItemViewHolder_2) holder).img_picture.setLayoutParams(params);

                            ((ItemViewHolder_2) holder).img_picture.setImageBitmap(bitmap);
                            ((ItemViewHolder_2) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //查看大图
                                    if (model.state == 1) {
                                        Intent intent = new Intent();
                                        intent.setClass(mContext, ActivityShowPicture.class);
                                        intent.putExtra("base64Pic", model.message);
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            ((ItemViewHolder_2)holder).cardview_pic.setVisibility(View.GONE);
                            ((ItemViewHolder_2)holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth*1.22));
                            ((ItemViewHolder_2)holder).layout_picture_noinfo.setLayoutParams(params);

                            ((ItemViewHolder_2)holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                        }
                    }
                }
            }
        }

        /**
         * Caches the views of a left-hand row (item_message_left) so binding does not search the
         * layout again.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
            public TextView tv_time, tv_content;
            public ImageView img_head;
            public LinearLayout layout_text, layout_picture, layout_picture_noinfo;
            public CardView cardview_pic;
            public ImageView img_picture;
            public TextView tv_msg_noinfo;
            public ImageView img_video_chat;

            public ItemViewHolder_1(View itemView) {
                super(itemView);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                layout_text = (LinearLayout) itemView.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) itemView.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) itemView.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) itemView.findViewById(R.id.tv_msg_noinfo);
                img_video_chat = (ImageView) itemView.findViewById(R.id.img_video_chat);
            }
        }

        /**
         * Right-hand row views, plus the error icon and progress bar used to show sending state.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder {
            public TextView tv_time, tv_content;
            public ImageView img_error, img_head;
            public ProgressBar progressBar;
            public LinearLayout layout_text, layout_picture, layout_picture_noinfo;
            public CardView cardview_pic;
            public ImageView img_picture;
            public TextView tv_msg_noinfo;
            public ImageView img_video_chat;

            public ItemViewHolder_2(View itemView) {
                super(itemView);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
                img_error = (ImageView) itemView.findViewById(R.id.img_error);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                layout_text = (LinearLayout) itemView.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) itemView.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) itemView.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) itemView.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) itemView.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) itemView.findViewById(R.id.tv_msg_noinfo);
                img_video_chat = (ImageView) itemView.findViewById(R.id.img_video_chat);
            }
        }
    }

    /**
     * Handles the actions registered in onCreate: an incoming message for this chat, the block
     * toggle and the report dialog.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a message from the user shown on this screen is added. It gets type 2 and state
            // 1, is stored, put at the front of the newest-first list, and the display is rebuilt.
            if (action.equals("com.syvetor.gaper.messagedetail")){
                int from_id = intent.getIntExtra("from_id", 0);
                int message_id = intent.getIntExtra("message_id", 0);
                long time = intent.getLongExtra("time", 0);
                String content = intent.getStringExtra("content");

                // Messages from anyone else are ignored here.
                if (from_id == user_id){
                    MessageInfoSub messageInfo = new MessageInfoSub();
                    messageInfo.id = message_id;
                    messageInfo.reqId = 0;
                    messageInfo.user_id = user_id;
                    messageInfo.type = 2;
                    messageInfo.message = content;
                    messageInfo.time = time;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date dt = new Date(time*1000);
                    messageInfo.addtime = sdf.format(dt);
                    messageInfo.state = 1;
                    dbMessage.insertMessageInfoBySql(messageInfo);

                    messageInfoList_temp.add(0, messageInfo);
                    initData_show(messageInfoList_temp);
                    // With no adapter yet (empty history) one is created; otherwise the list jumps
                    // to the new last row only when it was already at the bottom, so reading older
                    // messages is not interrupted.
                    if (messageAdapter == null) {
                        messageAdapter = new MyMessageAdapter();
                        listview.setAdapter(messageAdapter);
                    } else {
                        messageAdapter.notifyDataSetChanged();

                        if (MarketUtils.isSlideToBottom(listview)){
                            listview.scrollToPosition(messageAdapter.getItemCount() -1);
                        }
                    }

                    // Marks the new message read, but only once QueryConvId has set a conversation
                    // id.
                    if (conv_id != 0){
                        MarkRead();
                    }
                }
            } else if (action.equals("com.syvetor.gaper.message_block")) {
                // Blocking asks for confirmation first; an already blocked user is unblocked
                // directly.
                if (userInfo.is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new android.content.DialogInterface.OnClickListener() {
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
                    // Unblocks without a dialog.
                    UnBlockUser();
                }
            } else if (action.equals("com.syvetor.gaper.message_report")) {
                // Opens the report dialog; cancelling just closes it.
                final Dialog_Report.Builder builder = new Dialog_Report.Builder(mContext);
                builder.setCannel(false);
                builder.setNegativeButton(
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reason is read when the positive button is pressed, so it is
                                // current when ReportUser sends it.
                                reason = builder.GetReportMessage();
                                // An empty reason leaves the dialog open, and nothing is sent.
                                if (reason != null && !reason.equals("")) {
                                    ReportUser();
                                    dialog.dismiss();
                                }
                            }
                        });
                builder.create().show();
            }
        }
    }
}
