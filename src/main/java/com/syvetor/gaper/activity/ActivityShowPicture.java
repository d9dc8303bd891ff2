/*
 * Shows one picture full-screen. The image arrives as the string extra base64Pic, which starts
 * with a prefix; the prefix is skipped, the rest is decoded to a Bitmap by MarketUtils, and the
 * result is set on the single ImageView.
 */
package com.syvetor.gaper.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

public class ActivityShowPicture extends Activity{
    private String base64Pic;
    private ImageView img_picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showpicture);
        initParam();
        initView();
        setView();
    }

    private void initParam() {
        base64Pic=getIntent().getStringExtra("base64Pic");
    }

    private void initView() {
        img_picture=(ImageView)findViewById(R.id.img_picture);
    }

    private void setView() {
        // The prefix is removed by length alone: as many characters as the pic_before string has
        // are skipped, and the content is not checked. The extra must therefore be at least that
        // long.
        Bitmap bitmap= MarketUtils.base64ToBitmap(base64Pic.substring(getResources().getString(R.string.pic_before).length()));
        img_picture.setImageBitmap(bitmap);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
