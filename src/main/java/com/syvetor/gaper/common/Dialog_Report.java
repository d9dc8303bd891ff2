/*
 * Collects a free-text report in a dialog whose cancel and OK actions come from the caller. The
 * Builder stores two DialogInterface listeners. create() sets the width, wires btn_cancel to the
 * negative listener and btn_ok to the positive one, and keeps the EditText. That lets a listener
 * call GetReportMessage() to read the text. Listeners and cancelability must be set before
 * create(), and GetReportMessage() only works after it.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

public class Dialog_Report extends Dialog {

	public Dialog_Report(Context context) {
		super(context);
	}

	public Dialog_Report(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context mContext;
		private EditText et_content;
		private boolean isCannel = true;

		public Builder(Context context) {
			this.mContext = context;
		}

		/** 监听设置 */
		private DialogInterface.OnClickListener positiveButtonClickListener;
		/**
		 * Both listeners must be set before their button is tapped, because the click handlers
		 * call them directly.
		 */
		private DialogInterface.OnClickListener negativeButtonClickListener;

		/**
		 * 是否可以取消
		 * 
		 * @param isCannel
		 */
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Builder setPositiveButton(
				DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(
				DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Only valid after create(), which assigns et_content. The text is trimmed, so "  spam "
		 * gives "spam" and input of only spaces gives an empty string.
		 */
		public String GetReportMessage() {
			return et_content.getEditableText().toString().trim();
		}

		public Dialog_Report create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final Dialog_Report dialog = new Dialog_Report(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_report, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置dialog宽度为屏幕的宽度-2*padding
			WindowManager windowManager = ((Activity) mContext)
					.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The width is the display width minus 40dp converted by MarketUtils.dip2px. For
			// example, if 40dp converts to 120 pixels on a display 1080 pixels wide, the width is
			// 960.
			lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 40); // 设置宽度
			// set the left button
			Button btn_left = (Button) layout.findViewById(R.id.btn_cancel);
			btn_left.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The button does not dismiss the dialog; the listener receives it and decides
					// whether to close it.
					negativeButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_NEGATIVE);
				}
			});
			// set the right button
			Button btn_right = (Button) layout.findViewById(R.id.btn_ok);
			btn_right
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}
					});
			// et_content
			et_content = (EditText) layout.findViewById(R.id.et_content);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
