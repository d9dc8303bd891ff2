/*
 * Builds a dialog that shows the current user's avatar and a matched user's avatar, with one
 * action that opens ActivityMessage for that user and one that only closes. The Builder takes the
 * user id and both photo URLs up front. create() inflates the layout and sets the window width
 * from the display. It then loads each non-empty URL through Picasso as a circle with a white
 * border, and wires both click handlers to the dialog it returns.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.activity.ActivityMessage;
import com.syvetor.gaper.utils.PicassoCircleBorderTransform;
import com.squareup.picasso.Picasso;

public class Dialog_Match extends Dialog {

	public Dialog_Match(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context mContext;
		private boolean isCannel = true;
		private String photo_url, photo_me;
		/**
		 * Passed on to ActivityMessage as the int extra "user_id".
		 */
		private int user_id;

		public Builder(Context context, int user_id, String photo_url, String photo_me) {
			this.mContext = context;
			this.user_id = user_id;
			this.photo_url = photo_url;
			this.photo_me = photo_me;
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Dialog_Match create() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final Dialog_Match dialog = new Dialog_Match(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_match, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// 设置dialog宽度为屏幕的宽度
			WindowManager windowManager = ((Activity) mContext).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The width is the display's full width in pixels, for example 1080 on a screen 1080
			// pixels wide.
			lp.width = display.getWidth(); // 设置宽度
			// 初始化控件
			ImageView img_head_me = (ImageView) layout.findViewById(R.id.img_head_me);
			ImageView img_head_match = (ImageView) layout.findViewById(R.id.img_head_match);
			TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
			TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);

			// A null or empty URL skips loading, so the image view keeps whatever the layout gives
			// it. When a URL is present, head_default shows until the image arrives.
			if (!TextUtils.isEmpty(photo_me)) {
				// The transform gets a border width argument of 3 and the white colour from
				// resources.
				Picasso.with(mContext).load(photo_me).placeholder(R.mipmap.head_default).transform(new PicassoCircleBorderTransform(3, mContext.getResources().getColor(R.color.white))).into(img_head_me);
			}
			if (!TextUtils.isEmpty(photo_url)) {
				Picasso.with(mContext).load(photo_url).placeholder(R.mipmap.head_default).transform(new PicassoCircleBorderTransform(3, mContext.getResources().getColor(R.color.white))).into(img_head_match);
			}
			tv_message.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityMessage.class);
					intent.putExtra("user_id", user_id);
					mContext.startActivity(intent);
					// The dialog is dismissed right after the activity is started, so it is not
					// left open behind the message screen.
					dialog.dismiss();
				}
			});
			tv_cancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
