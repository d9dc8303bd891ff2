/*
 * Shows the same kind of spinning loading dialog as Dialog_Loading, but with its own layout and an
 * optional vertical window offset. The offset comes in through the two-argument Builder
 * constructor. create() applies it to the window before the content is added, then starts the
 * linear rotation and stores the dialog for DialogStop(). setCannel() must be called before
 * create() to take effect.
 */
package com.syvetor.gaper.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvetor.gaper.R;

public class Dialog_Loading_1 extends Dialog {

	public Dialog_Loading_1(Context context) {
		super(context);
	}

	public Dialog_Loading_1(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private Dialog_Loading_1 dialog;
		private boolean isCannel = true;
		/**
		 * Vertical window offset in pixels. The default of 0, or any negative value, leaves the
		 * window where the theme places it.
		 */
		private int deviation_y = 0;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder(Context context, int deviation_y) {
			this.context = context;
			this.deviation_y = deviation_y;
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Dialog_Loading_1 create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Loading_1(context, R.style.MyDialog_1);
			dialog.setCancelable(isCannel);
			// Only a positive offset is applied. For example, 120 sets x to 0 and y to 120, and
			// the window position is taken relative to its gravity.
			if (deviation_y > 0) {
				Window window = dialog.getWindow();
				// The window's current LayoutParams are changed, so the other attributes stay.
				WindowManager.LayoutParams wl = window.getAttributes();
				wl.x = 0;
				wl.y = deviation_y;
				window.setAttributes(wl);
			}
			View layout = inflater.inflate(R.layout.dialog_loading_1, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置旋转动画
			ImageView img_round = (ImageView) layout
					.findViewById(R.id.img_round);
			Animation operatingAnim = AnimationUtils.loadAnimation(context,
					R.anim.turnaround);
			operatingAnim.setInterpolator(new LinearInterpolator());
			img_round.startAnimation(operatingAnim);

			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * 消失
		 */
		public void DialogStop() {

			// If create() has never been called, there is no dialog yet and this does nothing.
			if (dialog != null) {
				dialog.dismiss();
			}

		}
	}
}
