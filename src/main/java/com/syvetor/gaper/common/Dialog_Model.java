/*
 * Builder collects the texts and listeners, and create inflates dialog_model into a Dialog_Model
 * with the MyDialog style. It hides the title or message when that text is unset, and the second
 * button when its listener is unset. create returns the dialog without showing it, and the width
 * step inside it needs an Activity as the builder's context.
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
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

/**
 * The app's message box: an optional title and message with one or two buttons. The button
 * listeners get the dialog and dismiss it themselves.
 */
public class Dialog_Model extends Dialog {

	public Dialog_Model(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context mContext;
		/**
		 * The dialog is cancelable by default, so Back closes it unless setCannel(false) is called
		 * before create.
		 */
		private boolean isCannel = true;
		private String title;
		/**
		 * A color resource id; 0 keeps the layout's own title color.
		 */
		private int titleColor;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * Takes effect only if called before create, which reads the flag once. Unlike the other
		 * setters, it does not return the builder.
		 */
		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitleColor(int colorRes) {
			this.titleColor = colorRes;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Without it the dialog has the positive button alone.
		 */
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Dialog_Model create() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Dialog_Model dialog = new Dialog_Model(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_model, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置dialog宽度为屏幕的宽度-2*padding
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The dialog is as wide as the display less MarketUtils.dip2px(mContext, 60). The cast
			// above fails unless the context is an Activity.
			lp.width = display.getWidth() - MarketUtils.dip2px(mContext, 60);

			TextView tv_title = (TextView) layout.findViewById(R.id.tv_title);
			// Only a null title hides the title view; an empty string still shows it.
			if (title != null) {
				tv_title.setText(title);
				if (titleColor != 0) {
					tv_title.setTextColor(mContext.getResources().getColor(titleColor));
				}
			} else {
				tv_title.setVisibility(View.GONE);
			}
			TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
			if (message != null) {
				tv_message.setText(message);
			} else {
				tv_message.setVisibility(View.GONE);
			}

			Button btn_ok = (Button) layout.findViewById(R.id.btn_ok);
			// The positive button is always visible, with empty text when setPositiveButton was
			// never called.
			btn_ok.setText(positiveButtonText);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
			// The second button appears only when a negative listener is given; setting its text
			// alone does not show it.
			if (negativeButtonClickListener != null) {
				btn_cancel.setText(negativeButtonText);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					}
				});
			} else {
				btn_cancel.setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
