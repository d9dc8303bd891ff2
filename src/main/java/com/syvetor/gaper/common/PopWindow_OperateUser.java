/*
 * Shows a full-width popup above an anchor view with a block/unblock entry and a report entry for
 * a user. Each constructor stores the context, is_block, an optional user_id and an optional
 * source tag from, then builds the popup at once. Building it dims the host Activity's window to
 * alpha 0.5, and dismissing the popup sets the alpha back to 1. Neither entry acts directly. Each
 * sends a broadcast whose action depends on from ("message", "like", or anything else for the user
 * page), then closes the popup. The context must be an Activity.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.gaper.R;

/**
 * 更多弹窗功能popwindow
 * 
 */

public class PopWindow_OperateUser {
	private PopupWindow popupWindow;
	private Context mContext;
	private LinearLayout layout;
	private TextView tv_block, tv_report;
	// 0显示block，1显示unblock
	private int is_block;
	/**
	 * 0 means no user, and then the user_id extra is left off the broadcasts.
	 */
	private int user_id = 0;
	/**
	 * The empty default routes both clicks to the userpage broadcast actions.
	 */
	private String from = "";

	public PopWindow_OperateUser(Context context, int is_block) {
		this.mContext = context;
		this.is_block = is_block;
		initPopupWindows();
	}

	public PopWindow_OperateUser(Context context, int is_block, int user_id) {
		this.mContext = context;
		this.is_block = is_block;
		this.user_id = user_id;
		initPopupWindows();
	}

	public PopWindow_OperateUser(Context context, int is_block, int user_id, String from) {
		this.mContext = context;
		this.is_block = is_block;
		this.user_id = user_id;
		this.from = from;
		initPopupWindows();
	}

	public PopWindow_OperateUser(Context context, int is_block, String from) {
		this.mContext = context;
		this.is_block = is_block;
		this.from = from;
		initPopupWindows();
	}

	/**
	 * 初始化弹窗控件
	 */
	private void initPopupWindows() {
		View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.pop_operateuser, null);
		// The root view takes focus so its key listener receives the back key.
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		layout = (LinearLayout) popupWindow_view.findViewById(R.id.layout);
		tv_block = (TextView) popupWindow_view.findViewById(R.id.tv_block);
		tv_report = (TextView) popupWindow_view.findViewById(R.id.tv_report);

		// The final true makes the popup focusable, which it needs to get key events and to be
		// dismissed by an outside touch.
		popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 动画效果
		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
		popupWindow.setOutsideTouchable(true);// 设置点击弹窗外隐藏自身
		// The dimming starts here, while the popup is being built, not when showPopupWindow()
		// runs.
		setBackgroundAlpha(0.5f); // 设置全局Activity的透明度

		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Only the back key is consumed; every other key returns false and passes on.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					flag = true;
				}
				return flag;
			}
		});
		// 监听关闭
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 还原Activity的透明度
				setBackgroundAlpha(1f);
			}
		});

		if (is_block == 0) {
			tv_block.setText(mContext.getResources().getString(R.string.block));
		} else if (is_block == 1) {
			tv_block.setText(mContext.getResources().getString(R.string.unblock));
		}

		// 监听block
		tv_block.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The message action never carries user_id. The like and userpage actions add it
				// only when it is non-zero.
				if (from.equals("message")) {
					// 拉黑、解除拉黑广播
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.message_block");
					mContext.sendBroadcast(intent);
				} else if (from.equals("like")) {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.like_block");
					if (user_id != 0) {
						intent.putExtra("user_id", user_id);
					}
					mContext.sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.userpage_block");
					if (user_id != 0) {
						intent.putExtra("user_id", user_id);
					}
					mContext.sendBroadcast(intent);
				}
				popupWindow.dismiss();
			}

		});
		// 监听report
		tv_report.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The report broadcasts follow the same routing as block, with _report actions in
				// place of _block.
				if (from.equals("message")) {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.message_report");
					mContext.sendBroadcast(intent);
				} else if (from.equals("like")) {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.like_report");
					if (user_id != 0) {
						intent.putExtra("user_id", user_id);
					}
					mContext.sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.syvetor.gaper.userpage_report");
					if (user_id != 0) {
						intent.putExtra("user_id", user_id);
					}
					mContext.sendBroadcast(intent);
				}
				popupWindow.dismiss();
			}
		});
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * 显示弹窗
	 * 
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		// The guard makes a second call while the popup is open do nothing.
		if (!popupWindow.isShowing()) {
			// UNSPECIFIED specs let the layout measure to its natural size, which gives its height
			// before it is shown.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// 测量
			layout.measure(w, h);
			int height = layout.getMeasuredHeight();
			layout.getMeasuredWidth();
			// 确定popWindow显示的位置
			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			// y is the anchor's top on screen minus the popup height, so the popup's bottom meets
			// the anchor's top. For example, an anchor at 1800 and a height of 300 give y = 1500;
			// x is 0 because the width is MATCH_PARENT.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1] - height);
		}
	}

	/**
	 * 设置窗口透明度
	 * 
	 * @param bgAlpha
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		// Changes the alpha of the whole Activity window: 0.5 is half transparent and 1 is opaque.
		// The context must be an Activity.
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
		lp.alpha = bgAlpha;
		((Activity) mContext).getWindow().setAttributes(lp);
	}

}
