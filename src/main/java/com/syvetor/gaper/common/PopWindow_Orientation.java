/*
 * Shows a full-width popup listing the labels from the orientation_content array, each with a
 * check image that toggles a "1"/"0" flag in a map keyed by label. The constructor builds
 * everything once: it seeds the flags from default_content, inflates the rows through setView, and
 * wires the save, back-key and dismiss listeners. Each toggle rebuilds all rows from the map. Save
 * joins the flags in array order and sends them as a broadcast. The host window is dimmed while
 * the popup exists and restored on dismiss.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.gaper.R;

import java.util.HashMap;

public class PopWindow_Orientation {
    private Context mContext;
    private PopupWindow popupWindow;
    private LinearLayout layout,layout_info;
    private TextView tv_cancel,tv_save;
    /**
     * Holds each label's checked flag as "1" or "0". The row listeners and the save listener both
     * read and write it; because it is keyed by label text, duplicate labels in the array would
     * share one flag.
     */
    private HashMap<String, String> orientationHashmap;
    private String[] orientationArr;
    private String default_content;

    public PopWindow_Orientation(Context context, String default_content) {
        mContext = context;
        this.default_content = default_content;
        initPopupWindows();
    }

    private void initPopupWindows() {
        View popupWindow_view = LayoutInflater.from(mContext).inflate(
                R.layout.pop_orientation, null);
        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);

        layout = (LinearLayout) popupWindow_view.findViewById(R.id.layout);
        tv_save = (TextView) popupWindow_view.findViewById(R.id.tv_save);
        layout_info = (LinearLayout) popupWindow_view.findViewById(R.id.layout_info);
        // 设置宽高(宽是全屏，高由系统自动选择)
        popupWindow = new PopupWindow(popupWindow_view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
        popupWindow.setFocusable(true);// 获取焦点
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setOutsideTouchable(true);// 可触
        // Dimming happens here at construction, not in showPopupWindow; only the dismiss listener
        // below sets the alpha back to 1.
        setBackgroundAlpha(0.5f);

        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // 如果得到的事件是返回键
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow.dismiss();
                    flag = true;
                }
                return flag;
            }
        });
        orientationArr = mContext.getResources().getStringArray(R.array.orientation_content);

        // default_content holds one character per entry of orientation_content, in array order,
        // e.g. "1010" for four entries marks the first and third as checked; if the lengths differ
        // (e.g. an empty string) every entry starts unchecked.
        char[] checkedArr = default_content.toCharArray();
        orientationHashmap = new HashMap<String, String>();
        if (checkedArr.length == orientationArr.length) {
            for (int i = 0; i < checkedArr.length; i++) {
                orientationHashmap.put(orientationArr[i], String.valueOf(checkedArr[i]));
            }
        } else {
            for (int i = 0; i < orientationArr.length; i++) {
                orientationHashmap.put(orientationArr[i], "0");
            }
        }


        setView();


        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four labels and the first and third checked, the loop builds "1010".
                String orientation = "";
                for (int i = 0; i < orientationArr.length; i++) {
                    orientation += orientationHashmap.get(orientationArr[i]);
                }
                // Only when the joined string differs from "0000" is anything broadcast and the
                // popup dismissed; otherwise the click does nothing and the popup stays open.
                if (!orientation.equals("0000")) {
                    Intent intent = new Intent();
                    // The "orientation" extra uses the same one-character-per-label format that
                    // default_content is read in.
                    intent.setAction("com.syvetor.gaper.choiseorientation");
                    intent.putExtra("orientation", orientation);
                    mContext.sendBroadcast(intent);

                    popupWindow.dismiss();
                }
            }
        });

        // 窗口关闭时恢复背景透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
    }

    private void setView(){
        // Each call rebuilds every row from the map, so clearing first keeps rows from piling up
        // on each toggle.
        layout_info.removeAllViewsInLayout();
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        for(int i= 0;i<orientationArr.length;i++) {
            View convertView = _mInflater.inflate(R.layout.item_orientation, null);
            TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);

            ImageView img_check = (ImageView) convertView.findViewById(R.id.img_check);
            View view_line = convertView.findViewById(R.id.view_line);
            // The last row hides its divider line, and every other row shows one.
            if (i == orientationArr.length-1){
                view_line.setVisibility(View.GONE);
            }else{
                view_line.setVisibility(View.VISIBLE);
            }
            tv_name.setText(orientationArr[i]);

            // Only "1" shows check_on; any other character taken from default_content shows
            // check_off.
            if (orientationHashmap.get(orientationArr[i]).equals("1")) {
                img_check.setImageResource(R.mipmap.check_on);
            } else {
                img_check.setImageResource(R.mipmap.check_off);
            }
            // The loop index is copied into a final local so the anonymous listener can capture
            // it.
            final int finalI = i;
            img_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag, so anything not "1" becomes "1", then redraws all rows so
                    // the images match the map.
                    if (orientationHashmap.get(orientationArr[finalI]).equals("1")){
                        orientationHashmap.put(orientationArr[finalI],"0");
                    }else {
                        orientationHashmap.put(orientationArr[finalI],"1");
                    }

                    setView();//刷新属性
                }
            });
            layout_info.addView(convertView);
        }

    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showPopupWindow(View view) {

        // Calls made while the popup is already showing are ignored.
        if (!popupWindow.isShowing()) {
            // 在view上方显示popupwindow
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            // Measuring with unspecified specs gives the content's natural height before it is on
            // screen.
            layout.measure(w, h);
            int height = layout.getMeasuredHeight();
            int width = layout.getMeasuredWidth();

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Placing the top at the anchor's y minus the popup height puts its bottom edge on the
            // anchor's top; for example, an anchor at y=1800 and a height of 600 give y=1200. x is
            // always 0 because the popup is full width.
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, 0,
                    location[1] - height);
        }
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void setBackgroundAlpha(float bgAlpha) {
        // mContext must be an Activity, or this cast throws ClassCastException; 0.5 dims the
        // window and 1 restores it.
        WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
                .getAttributes();
        lp.alpha = bgAlpha;
        ((Activity) mContext).getWindow().setAttributes(lp);
    }

}
