/*
 * Lets the user edit their nickname, orientation, birthday and location, starting from the values
 * held in the inherited preferences `sp`. onCreate sets up the top bar and registers a receiver
 * for location-choice broadcasts, then initView binds the widgets and setView fills them from
 * storage. Clicks on the rows open pickers that update the fields in memory. "Done" checks the
 * nickname, copies ids out of locationInfo, sends the update, then fetches the user again, saves
 * it, broadcasts a refresh and closes. The receiver stays registered from onCreate until
 * onDestroy.
 */
package com.syvetor.gaper.activity;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoiseArea;
import com.syvetor.gaper.common.Dialog_DanXuan;
import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.State;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityEditProfile extends ActivityBase implements View.OnClickListener {
    private Context mContext;
    private RelativeLayout layout_orientation;
    private ImageView img_orientation_arrow;
    private TextView tv_orientation;
    private RelativeLayout layout_location;
    private TextView tv_location;
    private RelativeLayout layout_birthday;
    private TextView tv_birthday;
    private ImageView img_birthday_arrow;
    private EditText et_nickname;
    private TextView tv_done;

    /**
     * Value 0 means "not chosen" and puts the row in its red state. The choice dialog is opened at
     * index orientation - 1.
     */
    private int orientation = 0;
    private String nickname = "";
    /**
     * These ids are sent to the server. On "done" they are overwritten from locationInfo, so
     * loading them from storage only matters when a level is missing.
     */
    private String country_id, city_id, state_id;
    /**
     * Current location selection. setView builds it from storage, and MyBroadcastReciver replaces
     * it whole.
     */
    private LocationInfo locationInfo;
    /**
     * Birthday as "yyyy-MM-dd". An empty string means unset.
     */
    private String birth;

    private MyBroadcastReciver myReceiver;

    private int ScreenWidth, ScreenHeight;

    DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
    Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);
    DatePickerDialog.OnDateSetListener d_start = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DATE, dayOfMonth);

            birth = fmtDate.format(dateAndTime.getTime());
            tv_birthday.setText(birth);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editprofile);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        this.SetContentLayout(layout);

        // The top bar is configured before super.onCreate runs.
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.profile));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.gaper.choiselocation");
        // With a broadcast permission given, only senders holding BROADCAST_PERMISSION are
        // delivered. The null handler means onReceive runs on the main thread.
        registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        mContext = ActivityEditProfile.this;
        // initView must come first, because setView writes into the views it looks up.
        initView();
        setView();
    }
    
    @Override
    protected void onDestroy() {
    	// Matches the registration in onCreate; leaving it out leaks the receiver.
    	unregisterReceiver(myReceiver);
    	super.onDestroy();
    }

    private void initView() {
        layout_orientation = (RelativeLayout) findViewById(R.id.layout_orientation);
        tv_orientation = (TextView) findViewById(R.id.tv_orientation);
        img_orientation_arrow = (ImageView) findViewById(R.id.img_1);

        layout_location = (RelativeLayout) findViewById(R.id.layout_location);
        tv_location = (TextView) findViewById(R.id.tv_location);

        et_nickname = (EditText) findViewById(R.id.et_nickname);
        tv_done = (TextView) findViewById(R.id.tv_done);

        layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        img_birthday_arrow = (ImageView) findViewById(R.id.img_3);

        layout_orientation.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        layout_birthday.setOnClickListener(this);
        tv_done.setOnClickListener(this);
    }

    private void setView() {
        // Defaults to 1 when nothing is stored, so a missing value shows as chosen rather than
        // red.
        orientation = sp.getInt("orientation", 1);
        setView_orientation();
        
        birth = sp.getString("birth", "");
        setView_birthday();

        String country = sp.getString("country_name", "");
        String state = sp.getString("state_name", "");
        String city = sp.getString("city_name", "");
        country_id = sp.getString("country_id", "");
        state_id = sp.getString("state_id", "");
        city_id = sp.getString("city_id", "");
        String country_iso = sp.getString("country_iso", "");
        // Every level is filled in, even with empty strings, so the area dialog opens on the
        // stored selection. "Done" can then read ids without the user picking a location.
        locationInfo = new LocationInfo();
        Country countryModel = new Country();
        countryModel.id = country_id;
        countryModel.name = country;
        countryModel.iso = country_iso;
        locationInfo.country = countryModel;
        State stateModel = new State();
        stateModel.id = state_id;
        stateModel.country_id = country_id;
        stateModel.name = state;
        locationInfo.state = stateModel;
        City cityModel = new City();
        cityModel.id = city_id;
        cityModel.name = city;
        cityModel.state_id = state_id;
        locationInfo.city = cityModel;
        // The label shows the two most specific non-empty levels. City "Lyon" with state "Rhone"
        // shows "Lyon, Rhone". An empty city with state "Rhone" shows "Rhone, " plus the country.
        // Only a country shows the country alone.
        if (!city.equals("")) {
            tv_location.setText(city + ", " + state);
        } else if (!state.equals("")) {
            tv_location.setText(state + ", " + country);
        } else {
            tv_location.setText(country);
        }
        et_nickname.setText(sp.getString("nickname", ""));
    }
    
    private void setView_birthday() {
        // An empty birthday turns the row red and swaps the arrow, marking the field as still
        // required.
        if (!TextUtils.isEmpty(birth)) {
            tv_birthday.setText(birth);
            layout_birthday.setBackgroundResource(R.drawable.bk_bottom_bg);
            img_birthday_arrow.setImageResource(R.mipmap.arrow_right);
        } else {
            layout_birthday.setBackgroundResource(R.drawable.bk_bottom_bg_red);
            img_birthday_arrow.setImageResource(R.mipmap.arrow_right_1);
            tv_birthday.setHintTextColor(getResources().getColor(R.color.bk_bg_red));
        }
    }

    private void setView_orientation() {
        // Nonzero values are turned into display text by MarketUtils; 0 only shows the red hint.
        if (orientation == 0) {
            layout_orientation.setBackgroundResource(R.drawable.bk_bottom_bg_red);
            img_orientation_arrow.setImageResource(R.mipmap.arrow_right_1);
            tv_orientation.setHintTextColor(getResources().getColor(R.color.bk_bg_red));
        } else {
            tv_orientation.setText(MarketUtils.GetFilterOrientationByInt(mContext, orientation));
            layout_orientation.setBackgroundResource(R.drawable.bk_bottom_bg);
            img_orientation_arrow.setImageResource(R.mipmap.arrow_right);
        }
    }
    
    private void UpdateUserInfo() {
    	// dialog_loading is inherited and may be null, hence the checks around every use.
    	if (dialog_loading != null)
    		dialog_loading.create().show();
    	ApiClient.getApiService().updateUserBasicInfo(token, nickname, country_id, state_id, city_id, orientation, birth)
         .enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
            	if (dialog_loading != null)
            		dialog_loading.DialogStop();
            	// The profile is fetched again only after the update succeeds, so the stored copy
            	// reflects what the server accepted.
            	GetUserInfo();
            }
            
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
                    @Nullable Response<Result<Void>> response) {
            	if (dialog_loading != null)
            		dialog_loading.DialogStop();
            	// Error reporting is left to BaseCallback, and the activity stays open so the user
            	// can retry.
            	super.onFail(call, t, response);
            }
         });
    }
    
    private void GetUserInfo() {
    	ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
            	// The fresh user info is stored before the refresh broadcast and before finish.
            	MarketUtils.SaveUserInfo(sp, data);
            	
            	Intent intent=new Intent();
    			intent.setAction("com.syvetor.gaper.refreshuserinfo");
    			sendBroadcast(intent);
    			
            	// The screen closes only when the refetch succeeds. If it fails, the update has
            	// already been applied but the activity remains open.
            	finish();
            }
            
            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t,
                    @Nullable Response<Result<UserInfo>> response) {
            	super.onFail(call, t, response);
            }
         });
    }

    @Override
    public void onClick(View v) {
        if (v == layout_orientation) {
            String[] orientationArr = getResources().getStringArray(R.array.orientation_content);
            // The dialog starts on orientation - 1. With orientation 0 this passes -1.
            final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext, orientationArr,
                    orientation-1);
            builder.setCannel(true);
            builder.setChoiseButton(new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Whatever index the builder reports is stored as the new orientation and
                    // repainted at once.
                    orientation = builder.getChoiseIndex();
                    setView_orientation();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (v == layout_location) {
            // Gets the current selection so it can start there. The chosen result comes back
            // through MyBroadcastReciver, not through this builder.
            Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext, locationInfo, 0);
            builder.setCannel(true);
            builder.create().show();
        } else if (v == layout_birthday) {
            // calendar_start is today minus 18 years and is the latest date allowed. calendar_end
            // is today minus 99 years and is the earliest. setRangDate takes them as
            // (calendar_end, calendar_start), so the picker spans users aged 18 to 99.
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.add(Calendar.YEAR, -18);
            Calendar calendar_end = Calendar.getInstance();
            calendar_end.add(Calendar.YEAR, -99);
            Calendar calendar_default = null;
            
            // With no birthday yet, the picker opens at the youngest allowed date. Otherwise it
            // opens at the stored date.
            if (TextUtils.isEmpty(birth)) {
                calendar_default = Calendar.getInstance();
                calendar_default.add(Calendar.YEAR, -18);
            } else {
                // A birth value that does not parse is ignored, leaving calendar_default null.
                try {
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                    Date date = sdf.parse(birth);
                    calendar_default = Calendar.getInstance();
                    calendar_default.setTime(date);
                } catch(Exception e) {}
            }
            
            // Only year, month and day are shown, per the setType flags. The picked date is
            // written back in the same "yyyy-MM-dd" form that setView reads.
            TimePickerView pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                    birth = sdf.format(date);
                    tv_birthday.setText(birth);
                }
            }).setType(new boolean[]{true, true, true, false, false, false})
                    .setCancelText(getResources().getString(R.string.cancel))
                    .setSubmitText(getResources().getString(R.string.ok))
                    .isCenterLabel(false)
                    .setDate(calendar_default)
                    .setRangDate(calendar_end, calendar_start)
                    .build();
            pvTime.show();
        } else if (v == tv_done) {
            // The nickname is trimmed, so input made only of spaces counts as empty. It shows the
            // toast and sends nothing.
            nickname = et_nickname.getEditableText().toString().trim();
            if (nickname.equals("")) {
                Toast.makeText(ActivityEditProfile.this, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
                return;
            }
            // A null country keeps the previous country_id. A null state or city is sent as "0",
            // so a country-only choice sends state_id "0" and city_id "0".
            if (locationInfo.country != null) {
                country_id = locationInfo.country.id;
            }
            if (locationInfo.state != null) {
                state_id = locationInfo.state.id;
            } else {
                state_id = "0";
            }
            if (locationInfo.city != null) {
                city_id = locationInfo.city.id;
            } else {
                city_id = "0";
            }
            UpdateUserInfo();
        }
    }
    
    @Override
    public void TopLeftButtonClick() {
        // Leaves without sending anything, so unsaved edits are dropped.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen the same way as the top-left button and consumes the key.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Receives the location picked in the area dialog and updates the label. The ids stay
     * unchanged until "done" copies them.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the same label rule as setView, but tests for null levels instead of empty
            // names. When city is present, state must also be non-null, since its name is read.
            if (intent.getAction().equals("com.syvetor.gaper.choiselocation")) {
                locationInfo = (LocationInfo) intent.getSerializableExtra("locationInfo");
                String msg = "";
                if (locationInfo.city != null) {
                    msg += locationInfo.city.name + ", " + locationInfo.state.name;
                } else if (locationInfo.state != null) {
                    msg += locationInfo.state.name + ", " + locationInfo.country.name;
                } else {
                    msg += locationInfo.country.name;
                }
                tv_location.setText(msg);
            }
        }
    }

}
