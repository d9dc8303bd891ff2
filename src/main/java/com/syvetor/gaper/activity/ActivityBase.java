/*
 * A base screen that wraps a subclass's own view in a shared layout with an optional top bar, and
 * listens for app broadcasts to show a low-balance dialog, a call-error toast or, after a
 * countdown, an in-app review prompt. A subclass must call SetContentLayout and the top-bar
 * setters before this class's onCreate runs, because onCreate reads them only once to build the
 * bar. Broadcasts arrive through MyBroadcastReciver. A start-review broadcast begins a background
 * countdown over backtime. When the countdown ends, it posts message 401 to the main-thread
 * handler, which asks the Play review API for its flow.
 */
package com.syvetor.gaper.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Loading;
import com.syvetor.gaper.common.Dialog_Loading_1;
import com.syvetor.gaper.common.Dialog_Model;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

/**
 * Subclasses override TopLeftButtonClick and TopRightButtonClick to react to the bar's side areas,
 * and may override the two broadcast reactions.
 */
public class ActivityBase extends Activity {
	public TextView tv_title;
	
	private LinearLayout layout_top_left;
	private LinearLayout layout_top_right;
	private ImageView img_top_left;
	private ImageView img_top_right;
	private TextView tv_top_left;
	private TextView tv_top_right;
	
	/**
	 * Title text that onCreate copies into tv_title when the top bar is shown.
	 */
	private String navTitle;
	
	/**
	 * These flags, resources and strings are read only in onCreate, so setting them later changes
	 * nothing until the Show* methods are used.
	 */
	private boolean isShowTopLayout = false;
	private boolean isShowLeftButton = false;
	private boolean isShowRightButton = false;
	private boolean isShowLeftTextview = false;
	private boolean isShowRightTextview = false;
	private Context mContext;
	private int leftButtonBG;
	private int rightButtonBG;
	private String leftTextviewStr;
	private String rightTextviewStr;
	
	private int topImgResource;
	private LinearLayout layout_top;
    protected View layout_bottom;
    private LinearLayout layout_content;
    private MyBroadcastReciver myReceiver; //广播变量
    /**
     * The countdown worker; it is non-null while a countdown is pending, which StartThread uses to
     * refuse a second one.
     */
    private Thread thread;
    /**
     * Seconds left before the review prompt. The worker thread counts it down, and onDestroy
     * zeroes it to end the worker's loop.
     */
    private int backtime = 30;
    // A signature-level permission that the manifest declares and only this app holds: the
    // screens' receivers take only the app's own broadcasts.
    protected static final String BROADCAST_PERMISSION = "com.syvetor.gaper.permission.BROADCAST";

	/**
	 * Token and secret are loaded from the "setting" preferences in onCreate, and an empty token
	 * blocks the review countdown.
	 */
	protected String token;
	protected String secret;
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
	
	protected Dialog_Loading.Builder dialog_loading;
	protected Dialog_Loading_1.Builder dialog_loading_1;
	private ViewGroup contentLayout;
	
	/**
	 * Created with the activity on the main thread, so message 401 from the worker is handled on
	 * the UI thread, where the review flow can be launched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 401:  //显示InApp评价窗，30秒时间到
					// Interrupting and clearing the thread lets StartThread accept a new countdown
					// later.
					if(thread != null)
					{
						thread.interrupt();  //先关掉原来的线程
						thread = null;
					}

					ShowReviewInApp();
					
					super.handleMessage(msg);
			}

		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// contentLayout must already hold the subclass view from SetContentLayout, since it is
		// added into layout_content here.
		setContentView(R.layout.activity_base);
		LinearLayout ly_Content = (LinearLayout) findViewById(R.id.layout_content);
		ly_Content.addView(contentLayout);

		super.onCreate(savedInstanceState);

		// The check is for API 29 and above, which also meets the API 26 requirement on
		// disableAutoFill.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
		{
			disableAutoFill();
		}
		
		dialog_loading = new Dialog_Loading.Builder(this);
		dialog_loading.setCannel(false);
		dialog_loading_1 = new Dialog_Loading_1.Builder(this);
		dialog_loading_1.setCannel(false);
		
		// Later code reads this shared "setting" store, including the receiver's "in_Main" check.
		sp = this.getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		secret = sp.getString("secret", "");
		
		myReceiver = new MyBroadcastReciver();    //广播变量赋值
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.gaper.videochat_insufficient_balance");
		intentFilter.addAction("com.syvetor.gaper.videochat_error");
		intentFilter.addAction("com.syvetor.gaper.start_showreviewinapp");
		// The receiver is unregistered in onDestroy; it is registered for the screen's whole
		// lifetime, not just while it is in front.
		registerReceiver(myReceiver,intentFilter, BROADCAST_PERMISSION, null);

		mContext = this;
		// The views must be found before the bar is configured below, since initView fills every
		// bar field.
		initView();
		if(isShowTopLayout)
		{
			layout_top.setVisibility(View.VISIBLE);
			
			tv_title.setText(navTitle);

			// A side area is shown if it has an icon, text or both; each part is hidden on its own
			// with GONE. With neither, the area becomes INVISIBLE, so it still takes up its space.
			if(isShowLeftButton || isShowLeftTextview)
			{
				layout_top_left.setVisibility(View.VISIBLE);
				if(isShowLeftButton)
				{
					img_top_left.setVisibility(View.VISIBLE);
					img_top_left.setImageResource(leftButtonBG);
				}
				else
				{
					img_top_left.setVisibility(View.GONE);
				}
				if(isShowLeftTextview)
				{
					tv_top_left.setVisibility(View.VISIBLE);
					tv_top_left.setText(leftTextviewStr);
				}
				else
				{
					tv_top_left.setVisibility(View.GONE);
				}
			}
			else
			{
				layout_top_left.setVisibility(View.INVISIBLE);
			}
			// The click listener is set even when the area is invisible; invisible views get no
			// touches.
			layout_top_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TopLeftButtonClick();
				}
			});
			if(isShowRightButton || isShowRightTextview)
			{
				layout_top_right.setVisibility(View.VISIBLE);
				if(isShowRightButton)
				{
					img_top_right.setVisibility(View.VISIBLE);
					img_top_right.setImageResource(rightButtonBG);
				}
				else
				{
					img_top_right.setVisibility(View.GONE);
				}
				if(isShowRightTextview)
				{
					tv_top_right.setVisibility(View.VISIBLE);
					tv_top_right.setText(rightTextviewStr);
				}
				else
				{
					tv_top_right.setVisibility(View.GONE);
				}
			}
			else
			{
				layout_top_right.setVisibility(View.INVISIBLE);
			}
			layout_top_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TopRightButtonClick();
				}
			});
		}else{
			layout_top.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		// A closed screen ends its countdown and shows no review.
		if (thread != null) {
			// The worker catches the interrupt and keeps looping while backtime is above zero, so
			// backtime is zeroed first to make its loop end. Any 401 already queued is then
			// dropped.
			backtime = 0;
			thread.interrupt();
			handler.removeMessages(401);
		}
		
		if (dialog_loading != null) {
			dialog_loading.DialogStop();
			dialog_loading = null;
		}
		
		if (dialog_loading_1 != null) {
			dialog_loading_1.DialogStop();
			dialog_loading_1 = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void disableAutoFill(){
		getWindow().getDecorView().setImportantForAutofill(
		View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
	}
	
	/**
	 * Each call resets the configuration to defaults, so fontScale stays 1 and text size ignores
	 * the system font setting.
	 */
	@Override
	public Resources getResources() {//禁止app字体大小跟随系统字体大小调节
	Resources resources = super.getResources();
	Configuration configuration = new Configuration();
	configuration.setToDefaults();
	resources.updateConfiguration(configuration,resources.getDisplayMetrics());
	return resources;
	}
	
	private void initView()
    {
		layout_top = (LinearLayout) findViewById(R.id.layout_top);
		layout_top_left = (LinearLayout)findViewById(R.id.layout_top_left);
		layout_top_right = (LinearLayout)findViewById(R.id.layout_top_right);
		img_top_left = (ImageView) findViewById(R.id.img_top_left);
		img_top_right = (ImageView) findViewById(R.id.img_top_right);
		tv_top_left = (TextView) findViewById(R.id.tv_top_left);
		tv_top_right = (TextView) findViewById(R.id.tv_top_right);
		tv_title = (TextView) findViewById(R.id.tv_title);
        layout_bottom = findViewById(R.id.layout_bottom);
    }

	public void SetContentLayout(ViewGroup viewLayout) {
		contentLayout = viewLayout;
	}

	public void SetNavTitle(String titleStr) {navTitle = titleStr;}
	
	public void showTopLayout(boolean isVisiable)
	{
		this.isShowTopLayout = isVisiable;
	}
	public void setTopTitle(String title)
	{
		navTitle = title;
	}
	
	public void SetIsShowLeftButton(Boolean isVisiable)
	{
		this.isShowLeftButton = isVisiable;
	}
	
	public void SetIsShowRightButton(Boolean isVisiable)
	{
		this.isShowRightButton = isVisiable;
	}
	
	public void SetIsShowLeftTextview(Boolean isVisiable)
	{
		this.isShowLeftTextview = isVisiable;
	}
	
	public void SetIsShowRightTextview(Boolean isVisiable)
	{
		this.isShowRightTextview = isVisiable;
	}
	
	public void SetLeftButtonBG(int resource)
	{
		this.leftButtonBG = resource;
	}
	
	public void SetRightButtonBG(int resource)
	{
		this.rightButtonBG = resource;
	}
	
	public void SetLeftTextviewStr(String txtString)
	{
		this.leftTextviewStr = txtString;
	}
	
	public void SetRightTextviewStr(String txtString)
	{
		this.rightTextviewStr = txtString;
	}
	
	public void ShowTopTitle(String title)
	{
		tv_title.setText(title);
	}
	
	/**
	 * Showing makes the left area visible, but hiding removes only the icon; the area and any text
	 * stay as they are. The three other Show* methods follow the same rule.
	 */
	public void ShowLeftButtonSetBG(Boolean isVisiable, int resource) {
		if(isVisiable)
		{
			layout_top_left.setVisibility(View.VISIBLE);
			img_top_left.setVisibility(View.VISIBLE);
			img_top_left.setImageResource(resource);
		}else{
			img_top_left.setVisibility(View.GONE);
		}
	}
	
	public void ShowRightButtonSetBG(Boolean isVisiable, int resource) {
		if(isVisiable)
		{
			layout_top_right.setVisibility(View.VISIBLE);
			img_top_right.setVisibility(View.VISIBLE);
			img_top_right.setImageResource(resource);
		}else{
			img_top_right.setVisibility(View.GONE);
		}
	}
	
	public void ShowLeftTextviewSetStr(Boolean isVisiable, String txtString) {
		if(isVisiable)
		{
			layout_top_left.setVisibility(View.VISIBLE);
			tv_top_left.setVisibility(View.VISIBLE);
			tv_top_left.setText(txtString);
		}else{
			tv_top_left.setVisibility(View.GONE);
		}
	}
	public void ShowRightTextviewSetStr(Boolean isVisiable, String txtString) {
		if(isVisiable)
		{
			layout_top_right.setVisibility(View.VISIBLE);
			tv_top_right.setVisibility(View.VISIBLE);
			tv_top_right.setText(txtString);
		}else{
			tv_top_right.setVisibility(View.GONE);
		}
	}
	
	public void TopLeftButtonClick()
	{}
	
	public void TopRightButtonClick()
	{}
	
	/**
	 * Asks Play for a review token and, only on success, launches the review flow over this
	 * activity. A failed request does nothing, and the flow's outcome is ignored.
	 */
	private void ShowReviewInApp()
	{		
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
		    @Override
		    public void onComplete(@NonNull Task<ReviewInfo> task) {
		        if (task.isSuccessful()) {
		            // We got the ReviewInfo object
		            ReviewInfo reviewInfo = task.getResult();

		            Task<Void> flow = manager.launchReviewFlow(ActivityBase.this, reviewInfo);
		            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
		                @Override
		                public void onComplete(@NonNull Task<Void> task) {
		                    // The flow has finished. The API does not indicate whether the user
		                    // reviewed or not, or even whether the review dialog was shown. Thus, no
		                    // matter the result, we continue our app flow.
		                    
		                }
		            });
		            
		        }
		    }
		});

	}
	
	public void StartThread()
	{
		//已登录时开启30秒倒计时线程，倒计时结束时弹出评分窗
		// While a countdown runs, a further broadcast starts no second thread on the same backtime.
		if(!TextUtils.isEmpty(token) && thread == null) {
			thread = new Thread(new Runnable() {

				@Override
				public void run() {

					while (backtime > 0) {
						if (backtime > 0) {
							try {
								Thread.sleep(1000);
								backtime--;
								if (backtime == 0) {
									Message message = new Message();
									message.what = 401;  //弹出评分窗
									handler.sendMessage(message);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			thread.start();
		}
	}
	
	/**
	 * Reacts to the three actions registered in onCreate, each coming only from senders holding
	 * BROADCAST_PERMISSION.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{  //广播变量
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("com.syvetor.gaper.start_showreviewinapp")) {
				StartThread();
			}
			else if(action.equals("com.syvetor.gaper.videochat_insufficient_balance"))  //视频或者语音通话余额不足
			{
				// When the "in_Main" preference is true, this screen skips the dialog. The same
				// check applies to the error broadcast below.
				boolean isMainActivity = sp.getBoolean("in_Main", false);
				if(!isMainActivity){
					ShowInsufficientBalance();
				}
			}else if(action.equals("com.syvetor.gaper.videochat_error")){
				boolean isMainActivity = sp.getBoolean("in_Main", false);
				if(!isMainActivity){
					// The toast shows the intent's "error" extra as it is.
					ShowVideoChatError(intent.getStringExtra("error"));
				}


			}
		}
	}

	/**
	 * Offers the minutes shop when a call finds no minutes left.
	 */
	protected void ShowInsufficientBalance() {
		// The dialog cannot be cancelled from outside; "yes" opens ActivityPayVideoChat_New and
		// cancel just dismisses it.
		String message = getResources().getString(R.string.video_tip_1);
		Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
		builder.setCannel(false);
		builder.setMessage(message);
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, ActivityPayVideoChat_New.class);
				startActivity(intent);
				dialog.dismiss();

			}
		});

		builder.create().show();
	}

	/**
	 * Subclasses may override this to show call errors in another way.
	 */
	protected void ShowVideoChatError(String error) {
		Toast.makeText(mContext,error,Toast.LENGTH_SHORT).show();
	}
}
