/*
 * Shows a single-choice list: the Builder takes the option strings and a 0-based index to
 * highlight, and create adds one centred text row per option with a one-pixel divider between
 * rows, coloring the highlighted row blue and the rest black. Tapping a row stores its text and
 * 1-based position in the Builder, calls the choice listener, then dismisses. The listener is
 * expected to read getChoiseContent and getChoiseIndex from the same Builder, since those fields
 * are filled just before it runs.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.MarketUtils;

/**
 * 单选框框
 */
public class Dialog_DanXuan extends Dialog {
    public Dialog_DanXuan(Context context) {
        super(context);
    }

    public Dialog_DanXuan(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener choiseClickListener;

        private String choiseContent;
        /**
         * 1-based: tapping the first option stores 1; stays 0 until a row is tapped.
         */
        private int choiseIndex;

        private String[] optionArr;
        /**
         * 0-based, unlike choiseIndex; -1 or any index outside the array highlights nothing. For
         * example, index 2 colors the third row blue, and tapping that row sets choiseIndex to 3.
         */
        private int default_index=-1;
        private boolean isCannel=true;

        public Builder(Context context,String[] arr,int index) {
            this.context = context;
            this.optionArr=arr;
            this.default_index=index;
        }

        public Builder setChoiseButton(DialogInterface.OnClickListener listener) {
            this.choiseClickListener = listener;
            return this;
        }

        public String getChoiseContent() {
            return choiseContent;
        }

        public int getChoiseIndex() {
            return choiseIndex;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_DanXuan create() {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_DanXuan dialog = new Dialog_DanXuan(context, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_danxuan, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            //定义宽度
            WindowManager windowManager = ((Activity) context).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = display.getWidth()-MarketUtils.dip2px(context, 100);
            //定义选项
            LinearLayout layout_options= (LinearLayout) layout.findViewById(R.id.layout_xuanxiang);
            int padding_vertical= MarketUtils.dip2px(context,15);

            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Divider rows are exactly one pixel high and span the full width.
            LinearLayout.LayoutParams params_line=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

            // Clears the container first so only the rows built below appear.
            layout_options.removeAllViewsInLayout();
            for (int i=0;i<optionArr.length;i++){
                TextView textView=new TextView(context);
                textView.setText(optionArr[i]);
                // Per-iteration final copies let each row's listener report its own text and
                // position.
                final String content=optionArr[i];
                final int tempIndex=i;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                textView.setPadding(0, padding_vertical, 0, padding_vertical);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(params);
                layout_options.addView(textView);
                if (default_index==i) {
                    textView.setTextColor(context.getResources().getColor(R.color.textcolor_blue));
                }else{
                    textView.setTextColor(context.getResources().getColor(R.color.textcolor_black));
                }
                // A divider follows every row but the last, so three options give text, line,
                // text, line, text.
                if (i!=optionArr.length-1) {
                    View view_line=new View(context);
                    view_line.setBackgroundColor(context.getResources().getColor(R.color.fengexian));
                    view_line.setLayoutParams(params_line);
                    layout_options.addView(view_line);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choiseContent = content;
                        choiseIndex = tempIndex + 1;
                        // Content and index are stored before the listener runs so it can read
                        // them; there is no null check, so setChoiseButton must be called before
                        // create's rows are tapped.
                        choiseClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        dialog.dismiss();
                    }
                });
            }

            dialog.setContentView(layout);

            return dialog;
        }
    }
}
