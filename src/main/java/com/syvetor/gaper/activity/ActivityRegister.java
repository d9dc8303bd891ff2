/*
 * Runs the sign-up screen: it collects gender, orientation, birth date, area, email, nickname and
 * password, then sends them to the createUser API. If the user is signed up, it saves the result
 * and opens ActivityMoreInfo. Area comes from two routes that both end in the inner broadcast
 * receiver. One route takes the device's last known position, reverse-geocodes it over HTTP into
 * country, state and city names, then resolves those through locationLookup. The other is a pick
 * made in the Dialog_ChoiseArea dialog. Form values live in fields shared by the click handler,
 * the pickers and the receiver, and are only read when the register button is pressed.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoiseArea;
import com.syvetor.gaper.common.Dialog_DanXuan;
import com.syvetor.gaper.common.HttpUtil;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.AndroidUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every interactive view itself, dispatching on view identity in onClick.
 */
public class ActivityRegister extends ActivityBase implements View.OnClickListener{

    private EditText et_email,et_password,et_nickname;
    private TextView tv_male,tv_female,tv_orientation,tv_location,tv_birth,tv_agreement,tv_reg;
    private RelativeLayout layout_orientation,layout_location,layout_birth;
    private ImageView img_reg_check;
    private Context mContext;

    /**
     * Starts at 1, the value the male button sets, so the male half of the switch is drawn
     * selected when the screen opens.
     */
    private int gender=1;
    /**
     * Stays 0 until the orientation dialog reports a choice; it is sent to createUser as it
     * stands.
     */
    private int  orientation = 0;
    /**
     * Filled from locationInfo only when registration is submitted; state and city fall back to
     * "0" when the lookup has no such level.
     */
    private String country_id,state_id,city_id;
    private String nickname = "",email = "",password = "";
    /**
     * Held as a yyyy-MM-dd string, both when shown and when sent, and parsed back to preset the
     * picker.
     */
    private String birth;
    private int ScreenWidth,ScreenHeight; //手机屏幕宽高

    /**
     * Tracks the agreement checkbox; registration does nothing while it is false.
     */
    private boolean is_click = false;
    /**
     * Short names taken from the geocoding reply; they are the inputs of locationLookup in the
     * receiver.
     */
    private String currCountry,currState,currCity;
    /**
     * Result of a lookup or a dialog pick; registration refuses to proceed while it is null.
     */
    private LocationInfo locationInfo;
    /**
     * Set only when a last known device position exists, so otherwise they go to createUser as
     * null.
     */
    private String longitude,latitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        LinearLayout view_center = (LinearLayout)findViewById(R.id.layout);
        // The top bar setters below run before super.onCreate.
        SetContentLayout(view_center);

        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.welcome));

        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);

        // The receiver is where both location routes meet: one action follows a finished geocode,
        // the other carries the dialog's chosen area.
        myReceiver = new ActivityRegister.MyBroadcastReciver();
        IntentFilter intentFilter=new IntentFilter();   ///初始化意图，并过滤字段串
        intentFilter.addAction("com.syvetor.gaper.getlocation");
        intentFilter.addAction("com.syvetor.gaper.choiselocation");

        // Registered with BROADCAST_PERMISSION, so only senders holding that permission are
        // delivered; onDestroy undoes this registration.
        registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();

        // Stored so anonymous listeners and dialogs can use this activity as their context.
        mContext = this;
        // initView must run first because the agreement and gender methods write into the views it
        // looks up.
        initView();
        setView_agreement();
        setView_gender();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; leaving it out would leak the receiver past the
        // activity's life.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Draws the two halves of the gender switch: the chosen side gets the "on" background and
     * white text, the other the "off" background and blue text. Values other than 1 or 2 leave
     * both sides untouched.
     */
    private void setView_gender() {
        if(gender == 1){
            tv_male.setBackgroundResource(R.drawable.banyuan_left_on);
            tv_female.setBackgroundResource(R.drawable.banyuan_right_off);
            tv_male.setTextColor(getResources().getColor(R.color.white));
            tv_female.setTextColor(getResources().getColor(R.color.textcolor_blue));
        }else if(gender == 2){
            tv_male.setBackgroundResource(R.drawable.banyuan_left_off);
            tv_female.setBackgroundResource(R.drawable.banyuan_right_on);
            tv_male.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_female.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Builds the text "<terms> and <policy>" and makes each name a clickable span that opens its
     * web page. For example, with a 5-character terms string, terms covers 0–5, " and " covers
     * 5–10, and policy starts at 10.
     */
    private void setView_agreement(){
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);

        String agreement_info =terms+" and "+ policy;

        int start1 = agreement_info.indexOf(terms);
        int end1 = agreement_info.indexOf(terms)+terms.length();

        // indexOf returns the first match, so this span is placed right only while the policy text
        // does not also appear inside the terms text.
        int start2 = agreement_info.indexOf(policy);
        int end2 = agreement_info.indexOf(policy)+policy.length();

        SpannableString spanableInfo = new SpannableString(agreement_info);
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_agreement.setText(spanableInfo);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan
        // objects.
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Looks up every view and wires the clickable ones to this activity. tv_agreement is wired
     * through its spans, not through onClick.
     */
    private void initView() {
        tv_male = (TextView)findViewById(R.id.tv_male);
        tv_female = (TextView)findViewById(R.id.tv_female);

        layout_orientation =(RelativeLayout)findViewById(R.id.layout_orientation);
        tv_orientation = (TextView)findViewById(R.id.tv_orientation);

        layout_location = (RelativeLayout)findViewById(R.id.layout_location);
        tv_location = (TextView)findViewById(R.id.tv_location);

        layout_birth = (RelativeLayout)findViewById(R.id.layout_birth);
        tv_birth = (TextView)findViewById(R.id.tv_birth);

        et_email = (EditText)findViewById(R.id.et_email);
        et_password = (EditText)findViewById(R.id.et_password);
        et_nickname = (EditText)findViewById(R.id.et_nickname);

        img_reg_check = (ImageView)findViewById(R.id.img_reg_check);
        tv_agreement = (TextView)findViewById(R.id.tv_xieyi);
        tv_reg = (TextView)findViewById(R.id.tv_reg);

        tv_male.setOnClickListener(this);
        tv_female.setOnClickListener(this);
        layout_orientation.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        img_reg_check.setOnClickListener(this);
        tv_reg.setOnClickListener(this);
        layout_birth.setOnClickListener(this);
    }

    /**
     * Picks a position source in priority order GPS, network, passive. It then reads that source's
     * last known fix and geocodes it. Each path that yields no usable position opens the manual
     * area dialog.
     */
    private void GetLocationInfo(){
        String locationProvider ="";                         //定位类型
        LocationManager mlocationmanager=(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> prividerLists=mlocationmanager.getProviders(true);      //是否可用

        if(prividerLists.contains(LocationManager.GPS_PROVIDER)){//是否已开启 gps定位功能
            locationProvider =  LocationManager.GPS_PROVIDER;        //gps 定位
        }else if(prividerLists.contains(LocationManager.NETWORK_PROVIDER)){
            locationProvider =  LocationManager.NETWORK_PROVIDER;   //网络定位
        }else if(prividerLists.contains(LocationManager.PASSIVE_PROVIDER)){
            locationProvider =  LocationManager.PASSIVE_PROVIDER;
        }else{
            openChoiseAreaPop();
        }
        // If neither fine nor coarse location permission is granted, the method falls back to
        // manual choice and returns, so getLastKnownLocation is never reached without a
        // permission.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            openChoiseAreaPop();
            return;
        }
        // Uses only the cached fix and asks for no fresh update, so a device that has never
        // located itself lands in the else branch.
        Location location = mlocationmanager.getLastKnownLocation(locationProvider);
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

            // Coordinates go in as decimal strings; the reply is requested in English so the short
            // names match what locationLookup receives.
            String url = String.format("http://maps.google.cn/maps/api/geocode/json?latlng=%s,%s&sensor=false&language=en_us",latitude,longitude);
            sendLocationAdressRequest(url);
        }else{
            openChoiseAreaPop();
        }
    }

    /**
     * Opens the manual area picker seeded with the current locationInfo and cancelable by the
     * user. Its result comes back through the choiselocation broadcast handled by the receiver.
     */
    private void openChoiseAreaPop(){
        Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext,locationInfo,0);
        builder.setCannel(true);
        builder.create().show();
    }

    /**
     * Shows the loading dialog, fetches the geocode reply and parses it into the current-area
     * fields. It then broadcasts getlocation so the receiver resolves those names. A network
     * failure only closes the loading dialog, leaving the area unset.
     */
    private void sendLocationAdressRequest(String address){
        if(dialog_loading != null) dialog_loading.create().show();
        HttpUtil.sendOkHttpRequest(address, new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(dialog_loading != null) dialog_loading.DialogStop();
                if(response !=  null){
                    // The body can be read only once, so it is kept as a string before parsing.
                    final String responseData = response.body().string();
                    showResponse(responseData);
                    // The broadcast is sent after showResponse, so the receiver sees the names
                    // just parsed; an unparseable reply still triggers it with the earlier values.
                    Intent intent = new Intent();
                    intent.setAction("com.syvetor.gaper.getlocation");
                    sendBroadcast(intent);
                }
            }
            @Override
            public void onFailure(Call call, IOException e) {
                if(dialog_loading != null) dialog_loading.DialogStop();
            }
        });
    }

    /**
     * Fills currCity, currState and currCountry from the first result's address_components. Each
     * component is classified by the first entry of its types array; a component whose first type
     * is none of the three is skipped. Any JSON error stops parsing, keeping whatever was set so
     * far.
     */
    private void showResponse(final String response){
        JSONObject object;
        try{
            object = new JSONObject(response);
        }catch (JSONException e){
            // An unparseable reply leaves all three area fields as they were.
            return;
        }
        try{
            JSONArray jsonArray = AndroidUtils.getJsonArray(object,"results");
            // Only the first, most specific result is read; an empty results array changes
            // nothing.
            if(jsonArray.length()>0){
                JSONArray address_components = jsonArray.getJSONObject(0).getJSONArray("address_components");
                if(address_components.length()>0){
                    for(int i=0;i<address_components.length();i++){
                        JSONObject subJsonObiect = address_components.getJSONObject(i);
                        JSONArray types = AndroidUtils.getJsonArray(subJsonObiect,"types");
                        // A later component with the same first type overwrites an earlier one, so
                        // the last match wins.
                        if(types.getString(0).equals("locality")){
                            currCity = AndroidUtils.getJsonString(subJsonObiect,"short_name","");
                        }else if (types.getString(0).equals("administrative_area_level_1")) {
                            currState = AndroidUtils.getJsonString(subJsonObiect,"short_name","");
                        } else if (types.getString(0).equals("country")) {
                            currCountry = AndroidUtils.getJsonString(subJsonObiect,"short_name","");
                        }
                    }
                }
            }
        }catch (JSONException e){}
    }

    /**
     * Clickable span that forwards taps to a View.OnClickListener and restyles its text as blue
     * without an underline.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            // The listener gets the TextView holding the span, not a dedicated view.
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the default link look first; the next two lines then override
            // underline and color.
            super.updateDrawState(ds);
            ds.setUnderlineText(false); //去除超链接的下划线
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }

    /**
     * Opens ActivityDefaultWeb with the localized terms title and the terms page address as
     * extras.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url","https://app-site.example/terms.html");
            startActivity(intent);
        }
    };
    /**
     * Same as the terms listener but with the privacy policy title and page.
     */
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url","https://app-site.example/privacy.html");
            startActivity(intent);
        }
    };

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v == tv_male) {
            if(gender != 1){
                gender = 1;
                setView_gender();
            }
        } else if (v == tv_female) {
            if (gender != 2){
                gender = 2;
                setView_gender();
            }
        } else if (v == layout_location) {
            openChoiseAreaPop();
        }else if (v == layout_birth) {
            // Latest allowed birth date: today minus 18 years. If the current year is Y, the
            // newest pickable year is Y-18.
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.add(Calendar.YEAR,-18);   //设置为18岁

            // Earliest allowed birth date: today minus 99 years, so the oldest pickable year is
            // Y-99.
            Calendar calendar_end = Calendar.getInstance();
            calendar_end.add(Calendar.YEAR,-99);   //设置为99岁

            // The picker opens on the saved birth date if one parses, else on the 18-years-ago
            // date.
            Calendar calendar_default= null;
            if(TextUtils.isEmpty(birth)){
                calendar_default = Calendar.getInstance();
                calendar_default.add(Calendar.YEAR,-18);   //设置为18岁
            }else{
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = sdf.parse(birth);
                    calendar_default= Calendar.getInstance();
                    calendar_default.setTime(date);
                }catch (Exception e1){
                }
            }

            TimePickerView pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    birth = sdf.format(date);
                    tv_birth.setText(birth);
                }
            })
                    .setType(new boolean[]{true, true, true, false, false, false})
                    .setCancelText(getResources().getString(R.string.cancel))//取消按钮文字
                    .setSubmitText(getResources().getString(R.string.ok))//确定按钮文字
                    .isCenterLabel(false) //是否显示为对齐样式
                    .setDate(calendar_default)
                    .setRangDate(calendar_end,calendar_start)
                    .build();
            pvTime.show();
        }else if (v == layout_orientation) {
            String[] orientationArr = getResources().getStringArray(R.array.orientation_content);
            // Preselects entry orientation - 1, so with orientation still 0 the index passed is
            // -1.
            final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(this, orientationArr, orientation - 1);
            builder.setCannel(true);
            builder.setChoiseButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stores the dialog's index as returned and shows the matching label;
                    // cancelling keeps the previous value.
                    orientation = builder.getChoiseIndex();
                    tv_orientation.setText(builder.getChoiseContent());
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else if (v == img_reg_check) {
            // Toggles consent and swaps the checkbox image to match.
            if(is_click){
                is_click = false;
                img_reg_check.setImageResource(R.mipmap.reg_check_off);
            }else{
                is_click = true;
                img_reg_check.setImageResource(R.mipmap.reg_check_on);
            }
        }else if(v == tv_reg){
            // With consent off, tapping register does nothing and shows no message.
            if(is_click){
                if(TextUtils.isEmpty(birth)){
                    Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_birth_empty_tip),Toast.LENGTH_SHORT).show();
                }else{
                    if(locationInfo == null){
                        Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_location_empty_tip),Toast.LENGTH_SHORT).show();
                    }else{
                        // A missing country leaves country_id as it was before, while a missing
                        // state or city becomes "0".
                        if(locationInfo.country!=null){
                            country_id = locationInfo.country.id;
                        }
                        if(locationInfo.state!=null){
                            state_id = locationInfo.state.id;
                        }else{
                            state_id = "0";
                        }
                        if(locationInfo.city!=null){
                            city_id = locationInfo.city.id;
                        }else{
                            city_id = "0";
                        }
                        // Email, nickname and password are trimmed, so input made only of spaces
                        // counts as empty.
                        email = et_email.getEditableText().toString().trim();
                        if(email.equals("")){
                            Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
                        }else{
                            nickname = et_nickname.getEditableText().toString().trim();
                            if(nickname.equals("")){
                                Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_nickname_empty_tip),Toast.LENGTH_SHORT).show();
                            }else{
                                password = et_password.getEditableText().toString().trim();
                                if (password.equals("")) {
                                    Toast.makeText(ActivityRegister.this,getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
                                }else{
                                    // The loading dialog shows only after all checks pass; both
                                    // callbacks below close it.
                                    if (dialog_loading != null) dialog_loading.create().show();
                                    ApiClient.getApiService().createUser(
                                            gender,
                                            nickname,
                                            email,
                                            MarketUtils.encrypt(password),
                                            country_id,
                                            state_id,
                                            city_id,
                                            longitude,
                                            latitude,
                                            birth,
                                            orientation
                                            ).enqueue(new BaseCallback<UserInfo>() {
                                        @Override
                                        protected void onSuccess(retrofit2.Call<Result<UserInfo>> call, UserInfo data) {
                                            if (dialog_loading != null) dialog_loading.DialogStop();
                                            MarketUtils.SaveUserInfo_Login(sp, data);
                                            Intent intent = new Intent();
                                            intent.setClass(ActivityRegister.this, ActivityMoreInfo.class);
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        protected void onFail(retrofit2.Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable retrofit2.Response<Result<UserInfo>> response) {
                                            if (dialog_loading != null) dialog_loading.DialogStop();
                                            // Closes the loading dialog, then leaves error
                                            // reporting to the shared BaseCallback handling.
                                            super.onFail(call, t, response);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles both area routes. getlocation resolves the geocoded names through locationLookup,
     * falling back to the manual dialog on an empty reply or failure. choiselocation takes the
     * area serialized into the intent by the dialog. Either way the label shows "city, state",
     * "state, country" or just the country, depending on the deepest level present.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than the two registered ones is ignored.
            if(action.equals("com.syvetor.gaper.getlocation")){
                ApiClient.getApiService().locationLookup(
                        currCountry,currState,currCity
                ).enqueue(new BaseCallback<LocationInfo>() {
                    @Override
                    protected void onSuccess(retrofit2.Call<Result<LocationInfo>> call, LocationInfo data) {
                        // A null result clears locationInfo, so registration is blocked until the
                        // user picks an area by hand.
                        locationInfo = data;
                        if(locationInfo!=null){
                            if(locationInfo.city!=null){
                                tv_location.setText(locationInfo.city.name+", "+ locationInfo.state.name);
                            }else if(locationInfo.state!=null){
                                tv_location.setText(locationInfo.state.name+", "+ locationInfo.country.name);
                            }else if(locationInfo.country!=null){
                                tv_location.setText(locationInfo.country.name);
                            }
                        }else{
                            openChoiseAreaPop();
                        }
                    }
                    @Override
                    protected void onFail(retrofit2.Call<Result<LocationInfo>> call, @Nullable Throwable t, @Nullable retrofit2.Response<Result<LocationInfo>> response) {
                        // A failed lookup also clears any earlier area and asks the user to choose
                        // one.
                        locationInfo = null;
                        openChoiseAreaPop();
                    }
                });
            } else if (action.equals("com.syvetor.gaper.choiselocation")) {
                // Replaces any geocoded area with the user's pick, which registration then reads.
                locationInfo = (LocationInfo) intent.getSerializableExtra("locationInfo");
                String msg = "";
                if(locationInfo.city!=null){
                    msg+=locationInfo.city.name +", "+ locationInfo.state.name;
                }else if(locationInfo.state != null){
                    msg+=locationInfo.state.name +", "+ locationInfo.country.name;
                }else{
                    msg+=locationInfo.country.name;
                }
                tv_location.setText(msg);
            }
        }
    }
    /**
     * Created in onCreate and unregistered in onDestroy; it lives only as long as this screen.
     */
    private ActivityRegister.MyBroadcastReciver myReceiver;

}
