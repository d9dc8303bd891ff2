/*
 * Stand-in for the picker view library's time listener (com.bigkoo.pickerview, not served here).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
