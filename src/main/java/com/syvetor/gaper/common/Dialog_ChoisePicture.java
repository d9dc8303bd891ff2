/*
 * Shows a full-width sheet at the bottom of the screen with camera, album and cancel buttons,
 * built through the nested Builder. The caller sets the two button listeners and optionally
 * cancelability, then calls create, which inflates the layout, anchors and sizes the window and
 * wires the buttons. Camera and album taps pass the dialog and BUTTON_NEGATIVE to the caller's
 * listener without dismissing, so that listener decides when to close; cancel simply dismisses.
 */
package com.syvetor.gaper.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvetor.gaper.R;

/**
 * 选择底部弹出框
 */
public class Dialog_ChoisePicture extends Dialog {

    public Dialog_ChoisePicture(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener cameraButtonClickListener;
        private DialogInterface.OnClickListener listButtonClickListener;
        /**
         * Passed to setCancelable inside create, so it has to be set before create; the default
         * true lets the back key close the sheet.
         */
        private boolean isCannel=true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCameraButton(DialogInterface.OnClickListener listener) {
            this.cameraButtonClickListener = listener;
            return this;
        }
        public Builder setListButton(DialogInterface.OnClickListener listener) {
            this.listButtonClickListener = listener;
            return this;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_ChoisePicture create() {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_ChoisePicture dialog = new Dialog_ChoisePicture(context, R.style.dialog_bottom_full);
            // setCancelable runs after this call, so a false isCannel is the value that stands for
            // the dialog.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            View layout = View.inflate(context, R.layout.dialog_choisepicture, null);
            TextView tv_camera= (TextView) layout.findViewById(R.id.tv_camera);
            TextView tv_list= (TextView) layout.findViewById(R.id.tv_list);
            TextView tv_cancel= (TextView) layout.findViewById(R.id.tv_cancel);
            //设置照相
            tv_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are not null-checked, so setCameraButton and setListButton both
                    // need to be called before either button can be tapped.
                    cameraButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            //设置相册
            tv_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            //设置取消
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // set the dialog content view
            window.setContentView(layout);
            // Width and height are applied after the content is set, so the sheet spans the screen
            // width and its height wraps the three rows.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(layoutParams.width, layoutParams.height);

            return dialog;
        }

    }

}
