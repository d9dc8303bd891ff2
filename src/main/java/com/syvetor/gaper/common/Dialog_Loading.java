/*
 * Shows a loading dialog whose image spins without end. The nested Builder holds the cancelable
 * flag. create() inflates the loading layout into a dialog themed with MyDialog_1, starts a linear
 * rotation on the image, and keeps the dialog so DialogStop() can close it later.
 */
package com.syvetor.gaper.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syvetor.gaper.R;

/**
 * Loading图
 * 
 */
public class Dialog_Loading extends Dialog {

	public Dialog_Loading(Context context) {
		super(context);
	}

	public Dialog_Loading(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The Builder keeps only the last dialog it created, so calling create() twice leaves
	 * DialogStop() able to reach only the newer one.
	 */
	public static class Builder {
		private Context context;
		private Dialog_Loading dialog;
		private boolean isCannel = true;

		public Builder(Context context) {
			this.context = context;
		}

		public void setCannel(boolean isCannel) {
			this.isCannel = isCannel;
		}

		public Dialog_Loading create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Loading(context, R.style.MyDialog_1);
			// The flag is read here, so setCannel() only affects dialogs created after it is
			// called.
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_loading, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置旋转动画
			ImageView img_round = (ImageView) layout
					.findViewById(R.id.img_round);
			Animation operatingAnim = AnimationUtils.loadAnimation(context,
					R.anim.turnaround);
			// A linear interpolator keeps the rotation at one steady speed, instead of speeding up
			// and slowing down within each pass.
			operatingAnim.setInterpolator(new LinearInterpolator());
			img_round.startAnimation(operatingAnim);

			// Sets the same inflated layout as the dialog's whole content, so the dialog ends up
			// holding this one view.
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * 消失
		 */
		public void DialogStop() {

			// The field is still null when create() has not run, and then nothing happens.
			if (dialog != null) {
				dialog.dismiss();
			}

		}
	}
}
