/*
 * Shows a message, parsed as HTML, in a dialog that closes when the text is tapped. The Builder
 * holds the message and the cancelable flag. create() inflates the layout and sets the width to
 * the display width minus 40dp. It then puts the parsed message into the text view and hooks the
 * dismiss click onto that view. The context must be an Activity.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

public class Dialog_ShowMoreContent extends Dialog {

	public Dialog_ShowMoreContent(Context context) {
		super(context);
	}

	public Dialog_ShowMoreContent(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		private boolean isCannel = true;

		/**
		 * The message goes to Html.fromHtml, so tags such as <b> become styling and text without
		 * tags shows as written.
		 */
		public Builder(Context context, String message) {
			this.context = context;
			this.message = message;
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Dialog_ShowMoreContent create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final Dialog_ShowMoreContent dialog = new Dialog_ShowMoreContent(context, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_showmorecontent, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置dialog宽度为屏幕的宽度-2*padding
			WindowManager windowManager = ((Activity) context).getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = display.getWidth() - MarketUtils.dip2px(context, 40); // 设置宽度

			TextView tv_content = (TextView) layout.findViewById(R.id.tv_content);
			tv_content.setText(Html.fromHtml(message));

			// Only a tap on the text closes the dialog here; the back key closes it only when
			// isCannel is true.
			tv_content.setOnClickListener(new android.view.View.OnClickListener() {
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
