/*
 * Lets the signed-in user edit a search filter that is stored per user id. initData loads the
 * saved SearchFilterInfo or builds defaults. setView then paints the gender buttons, age seek bar,
 * location, orientation and verified label from it. Click handlers and the seek-bar listener
 * change that same object in place, and location and orientation results arrive as broadcasts that
 * the inner receiver copies into it. Nothing is written until Done, which saves the filter,
 * broadcasts a search action and closes the screen.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_ChoiseArea;
import com.syvetor.gaper.common.Dialog_DanXuan;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.common.MySeekBar;
import com.syvetor.gaper.common.PopWindow_Orientation;
import com.syvetor.gaper.dbutils.DbSearchFilter_New_1;
import com.syvetor.gaper.model.City;
import com.syvetor.gaper.model.Country;
import com.syvetor.gaper.model.LocationInfo;
import com.syvetor.gaper.model.SearchFilterInfo;
import com.syvetor.gaper.model.State;
import com.syvetor.gaper.utils.MarketUtils;

public class ActivityFilter extends ActivityBase implements View.OnClickListener{
    private TextView tv_male,tv_female,tv_both;
    private RelativeLayout layout_orientation,layout_location,layout_verified;
    private TextView tv_orientation,tv_location,tv_done,tv_verified;
    private MySeekBar mySeekBar;
    private TextView tv_min,tv_max;

    //数据

    private LocationInfo locationInfo;
    /**
     * Single working copy of the filter; every handler, the seek-bar listener and the receiver
     * mutate it, and only the Done click persists it.
     */
    private SearchFilterInfo searchFilterInfo;
    private DbSearchFilter_New_1 dbSearchFilter;

    private int ScreenWidth,ScreenHeight;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
     * unregisterReceiver throws for a receiver that was never registered.
     */
    private ActivityFilter.MyBroadcastReciver myReceiver;
    private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 设置无标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置主布局
        this.setContentView(R.layout.activity_filter);
        // The content layout and top-bar options are handed to ActivityBase before its onCreate
        // runs, and requestWindowFeature has to come before setContentView, as Android requires.
        LinearLayout viewGroup = (LinearLayout)findViewById(R.id.layout);
        this.SetContentLayout(viewGroup);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.preferences));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightButton(false);
        super.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);
        mContext = ActivityFilter.this;
        myReceiver = new ActivityFilter.MyBroadcastReciver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.syvetor.gaper.choiselocation");
        myIntentFilter.addAction("com.syvetor.gaper.choiseorientation");
        // Listens only for the location and orientation actions handled in MyBroadcastReciver, and
        // only from senders that hold BROADCAST_PERMISSION.
        registerReceiver(myReceiver, myIntentFilter, BROADCAST_PERMISSION, null);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight =  wm.getDefaultDisplay().getHeight();
        dbSearchFilter = new DbSearchFilter_New_1(mContext);
        // Order matters: setView reads both the views found by initView and the filter built by
        // initData, and would throw a NullPointerException if either were still null.
        initView();
        initData();
        setView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, so selection broadcasts stop reaching this
        // screen once it is destroyed.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView(){
        tv_male = (TextView)findViewById(R.id.tv_male);
        tv_female = (TextView)findViewById(R.id.tv_female);
        tv_both = (TextView)findViewById(R.id.tv_both);
        layout_orientation = (RelativeLayout)findViewById(R.id.layout_orientation);
        layout_location = (RelativeLayout)findViewById(R.id.layout_location);
        tv_orientation = (TextView)findViewById(R.id.tv_orientation);
        tv_location = (TextView)findViewById(R.id.tv_location);
        tv_done = (TextView)findViewById(R.id.tv_done);
        layout_verified = (RelativeLayout)findViewById(R.id.layout_verified);
        tv_verified = (TextView)findViewById(R.id.tv_verified);
        mySeekBar = (MySeekBar)findViewById(R.id.mySeekBar);
        tv_min = (TextView)findViewById(R.id.tv_min);
        tv_max = (TextView)findViewById(R.id.tv_max);
        // Fires when a thumb drag ends: copies each thumb's mark into the age range and mirrors it
        // in the two labels; the range is only saved on Done.
        mySeekBar.setListener(new MySeekBar.OnSeekFinishListener() {
            @Override
            public void seekPos(MySeekBar.CircleIndicator left, MySeekBar.CircleIndicator right) {
                searchFilterInfo.min_age = left.getPoint().getMark();
                searchFilterInfo.max_age = right.getPoint().getMark();
                tv_min.setText(String.valueOf(searchFilterInfo.min_age));
                tv_max.setText(String.valueOf(searchFilterInfo.max_age));
            }
        });


        tv_male.setOnClickListener(this);
        tv_female.setOnClickListener(this);
        tv_both.setOnClickListener(this);
        layout_orientation.setOnClickListener(this);
        layout_location.setOnClickListener(this);
        layout_verified.setOnClickListener(this);
        tv_done.setOnClickListener(this);
    }

    private void initData(){
        // Looks up the saved filter by the user id kept in preferences, using 0 when none is
        // stored.
        searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
        // No saved row, so defaults are built. The gender searched for is the opposite of the
        // stored one: stored gender 1 (or a missing value, which defaults to 1) gives filter
        // gender 2 and flags "1101", and any other value gives gender 1 and "1011". Each flag
        // digit selects the orientation_content entry at the same index, so "1101" picks entries
        // 0, 1 and 3.
        if(searchFilterInfo == null) {
            searchFilterInfo = new SearchFilterInfo();
            searchFilterInfo.user_id = sp.getInt("user_id", 0);
            if (sp.getInt("gender", 1) == 1) {
                searchFilterInfo.gender = 2;
                searchFilterInfo.orientation = "1101";
            } else {
                searchFilterInfo.gender = 1;
                searchFilterInfo.orientation = "1011";
            }
            searchFilterInfo.verified = 0;
            // The default location is the country entry with id "0" named Anywhere; empty state
            // and city strings mean none is chosen, which setView and the branch below test with
            // equals("").
            searchFilterInfo.country_id = "0";
            searchFilterInfo.country_name = "Anywhere";
            searchFilterInfo.country_iso = "anywhere";
            searchFilterInfo.state_id = "";
            searchFilterInfo.state_name = "";
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";
            // A default range of 18 to 99 reaches the seek bar as positions 0 and 81, because
            // setView_age subtracts 18 from both.
            searchFilterInfo.min_age = 18;
            searchFilterInfo.max_age = 99;
        }else{
            // Saved row: rebuild locationInfo from the flat fields so it can be passed to the area
            // dialog; state and city are attached only when their ids are non-empty.
            locationInfo = new LocationInfo();
            Country countryModel = new Country();
            countryModel.id = searchFilterInfo.country_id;
            countryModel.name = searchFilterInfo.country_name;
            countryModel.iso = searchFilterInfo.country_iso;
            locationInfo.country = countryModel;
            if(!searchFilterInfo.state_id.equals("")){
                State stateModel = new State();
                stateModel.id = searchFilterInfo.state_id;
                stateModel.country_id = searchFilterInfo.country_id;
                stateModel.name = searchFilterInfo.state_name;
                locationInfo.state = stateModel;
            }
            if(!searchFilterInfo.city_id.equals("")){
                City cityModel = new City();
                cityModel.id = searchFilterInfo.city_id;
                cityModel.name = searchFilterInfo.city_name;
                cityModel.state_id = searchFilterInfo.state_id;
                locationInfo.city = cityModel;
            }
        }
    }

    private void setView(){
        setView_gender();
        setView_age();
        // The label uses the most specific saved level: city with state, else state with country,
        // else the country name alone.
        if(!searchFilterInfo.city_name.equals("")) {
            tv_location.setText(searchFilterInfo.city_name + ", " + searchFilterInfo.state_name);
        }else if(!searchFilterInfo.state_name.equals("")){
            tv_location.setText(searchFilterInfo.state_name + " " + searchFilterInfo.country_name);
        }else{
            tv_location.setText(searchFilterInfo.country_name);
        }
        setView_orientation();
        setView_Verified();
    }

    private void setView_gender(){
        // Gender 1, 2 and 0 map to the male, female and both buttons. The chosen button gets the
        // "on" background and white text, and the other two get the "off" background and blue
        // text. Any other value leaves the buttons untouched.
        if(searchFilterInfo.gender == 1) {
            tv_male.setBackgroundResource(R.drawable.banyuan_left_on);
            tv_female.setBackgroundResource(R.drawable.banyuan_mid_off);
            tv_both.setBackgroundResource(R.drawable.banyuan_right_off);
            tv_male.setTextColor(getResources().getColor(R.color.white));
            tv_female.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_both.setTextColor(getResources().getColor(R.color.textcolor_blue));
        }else if(searchFilterInfo.gender == 2) {
            tv_male.setBackgroundResource(R.drawable.banyuan_left_off);
            tv_female.setBackgroundResource(R.drawable.banyuan_mid_on);
            tv_both.setBackgroundResource(R.drawable.banyuan_right_off);
            tv_male.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_female.setTextColor(getResources().getColor(R.color.white));
            tv_both.setTextColor(getResources().getColor(R.color.textcolor_blue));
        }else if(searchFilterInfo.gender == 0) {
            tv_male.setBackgroundResource(R.drawable.banyuan_left_off);
            tv_female.setBackgroundResource(R.drawable.banyuan_mid_off);
            tv_both.setBackgroundResource(R.drawable.banyuan_right_on);
            tv_male.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_female.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_both.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void setView_orientation(){
        // each '1' in the orientation string selects the entry at the same index
        String[] orientationArr = getResources().getStringArray(R.array.orientation_content);
        String message = "";
        char[] orientationFlags = searchFilterInfo.orientation.toCharArray();
        // If the flag string and the resource array differ in length, nothing is selected and the
        // label ends up blank.
        if (orientationArr.length == orientationFlags.length) {
            for (int i = 0; i < orientationFlags.length; i++) {
                if (String.valueOf(orientationFlags[i]).equals("1")) {
                    message += orientationArr[i]+",";
                }
            }
        }
        // Drops the trailing comma left by the loop; for example, flags "1101" over entries A, B,
        // C, D build "A,B,D," and then "A,B,D".
        if(!message.equals("")){
            message = message.substring(0,message.length()-1);
        }
        tv_orientation.setText(message);
    }

    private void setView_Verified(){
        // Free-VIP users get gray text, matching onClick, where they cannot open the chooser.
        if(sp.getInt("is_free_vip", 0) == 1) {
            tv_verified.setTextColor(getResources().getColor(R.color.textcolor_gray));
        }else{
            tv_verified.setTextColor(getResources().getColor(R.color.textcolor_black));
        }
        String[] verifyArr = getResources().getStringArray(R.array.verify_content);
        // verified is used directly as an index into verify_content, so it must stay inside that
        // array; the default value is 0.
        tv_verified.setText(verifyArr[searchFilterInfo.verified]);
    }

    private void setView_age(){
        int min = searchFilterInfo.min_age;
        int max = searchFilterInfo.max_age;
        // The seek bar works in offsets from age 18, so ages 25 and 40 become positions 7 and 22.
        mySeekBar.setPos(min - 18, max - 18);
    }

    @Override
    public void onClick(View v) {
        if(v == tv_male){
            // Redraws only when the value actually changes, so repeated taps on the active button
            // do nothing.
            if(searchFilterInfo.gender != 1){
                searchFilterInfo.gender = 1;
                setView_gender();
            }
        }else if(v == tv_female){
            if(searchFilterInfo.gender != 2){
                searchFilterInfo.gender = 2;
                setView_gender();
            }
        }else if(v == tv_both){
            if(searchFilterInfo.gender != 0){
                searchFilterInfo.gender = 0;
                setView_gender();
            }
        }else if(v == layout_orientation) {
            // The popup gets the current flag string; the receiver's choiseorientation branch is
            // what writes a new string back into the filter.
            PopWindow_Orientation pop = new PopWindow_Orientation(mContext, searchFilterInfo.orientation);
            pop.showPopupWindow(layout_bottom);
        }else if(v == layout_location){
            // Opens the area chooser with locationInfo; a chosen location is applied only by the
            // receiver's choiselocation branch, not here.
            Dialog_ChoiseArea.Builder builder = new Dialog_ChoiseArea.Builder(mContext,locationInfo,1);
            builder.setCannel(true);
            builder.create().show();
        }else if(v == tv_done){
            // The only place the filter is persisted: the row is saved before the search broadcast
            // goes out, and the screen closes after that.
            dbSearchFilter.updateInfoByUserId(searchFilterInfo);
            Intent i = new Intent();
            i.setAction("com.syvetor.gaper.search");
            sendBroadcast(i);
            ActivityFilter.this.finish();
        }else if(v == layout_verified){
            // The chooser opens only when is_vip is non-zero and is_free_vip is not 1. Everyone
            // else goes to the VIP payment screen when MarketUtils.CheckSupportGooglePlay returns
            // true, or sees a payment tip dialog otherwise.
            if (sp.getInt("is_vip", 0) != 0 && sp.getInt("is_free_vip", 0) != 1) {
                final String[] verifyArr = getResources().getStringArray(R.array.verify_content);
                final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext, verifyArr, searchFilterInfo.verified);
                builder.setCannel(true);
                builder.setChoiseButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchFilterInfo.verified = builder.getChoiseIndex() - 1;
                        tv_verified.setText(verifyArr[searchFilterInfo.verified]);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                if(MarketUtils.CheckSupportGooglePlay(mContext)){
                    Intent i = new Intent();
                    i.setClass(mContext, ActivityPayVIP_New.class);
                    mContext.startActivity(i);
                }else{
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                    builder.setCannel(true);
                    builder.setMessage(mContext.getResources().getString(R.string.zhifu_tip));
                    builder.setPositiveButton(mContext.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        }
    }

    /**
     * Runs on the main thread, so it can update views directly. For a location result, each level
     * present overwrites the filter fields, and a missing city or state clears its id and name. A
     * missing country keeps the previous country.
     */
    public class MyBroadcastReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.syvetor.gaper.choiselocation")){
                // locationInfo is replaced as well, so the next time the area dialog opens it gets
                // the latest pick.
                locationInfo = (LocationInfo)intent.getSerializableExtra("locationInfo");
                String message = "";
                if(locationInfo.city != null){
                    searchFilterInfo.city_id = locationInfo.city.id;
                    searchFilterInfo.city_name = locationInfo.city.name;
                }else{
                    searchFilterInfo.city_id = "";
                    searchFilterInfo.city_name = "";
                }
                if(locationInfo.state != null){
                    searchFilterInfo.state_id = locationInfo.state.id;
                    searchFilterInfo.state_name = locationInfo.state.name;
                }else{
                    searchFilterInfo.state_id = "";
                    searchFilterInfo.state_name = "";
                }
                if(locationInfo.country != null){
                    searchFilterInfo.country_id = locationInfo.country.id;
                    searchFilterInfo.country_name = locationInfo.country.name;
                    searchFilterInfo.country_iso = locationInfo.country.iso;
                }
                if(locationInfo.city != null){
                    message += (locationInfo.city.name+", "+locationInfo.state.name);
                }else if(locationInfo.state != null){
                    message += (locationInfo.state.name+", "+locationInfo.country.name);
                }else{
                    message += locationInfo.country.name;
                }
                tv_location.setText(message);
            }else if(action.equals("com.syvetor.gaper.choiseorientation")){
                // The extra replaces the whole flag string, and setView_orientation then rebuilds
                // the label from it.
                searchFilterInfo.orientation = intent.getStringExtra("orientation");
                setView_orientation();
            }
        }

    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaving by the back key or the top-left button discards unsaved edits, since only Done
        // writes to the database.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
