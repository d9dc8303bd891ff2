/*
 * Adapts Retrofit callbacks for calls whose body is a Result envelope, so subclasses only
 * implement onSuccess with the unwrapped data. onResponse and onFailure are final and send every
 * non-success outcome to onFail, which subclasses may override. By default, onFail logs the
 * outcome and uses the application context. On HTTP 401 it clears the stored user info and opens
 * ActivityLogOrReg; otherwise it shows a short toast.
 */
package com.syvetor.gaper.net;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.activity.ActivityLogOrReg;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.utils.VLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T> implements Callback<Result<T>> {
    @Override
    public final void onResponse(Call<Result<T>> call, Response<Result<T>> response) {
        if (response.isSuccessful()) {
            Result<T> bean = response.body();
            // Success needs both an HTTP 2xx code and an envelope status of 200; an empty body
            // counts as failure.
            if (bean != null && bean.isSuccessful()) {
                onSuccess(call, bean.data);
            } else {
                onFail(call, null, response);
            }
        } else {
            onFail(call, null, response);
        }
    }

    @Override
    public final void onFailure(Call<Result<T>> call, Throwable t) {
        onFail(call, t, null);
    }

    protected void onFail(Call<Result<T>> call, @Nullable Throwable t, @Nullable Response<Result<T>> response) {
        VLog.w("onFail, t: %s, response: %s", t, response);
        Context context = GaperApplication.getGlobalContext();

        if (t == null && response != null) {
            if (!response.isSuccessful()) {
                if(response.code() == 401){
                    MarketUtils.ClearUserInfo(context.getSharedPreferences("setting", context.MODE_PRIVATE));

                    Intent intent = new Intent(context, ActivityLogOrReg.class);
                    // The application context is not an activity, so starting an activity from it
                    // requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else{
                    Toast.makeText(context,String.valueOf(response.code()),Toast.LENGTH_SHORT).show();
                }
            } else {
                Result<T> bean = response.body();
                // HTTP succeeded but the envelope did not, so the server's error text is shown; a
                // null body shows nothing.
                if (bean != null && !bean.isSuccessful()) {
                    Toast.makeText(context, bean.error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    protected abstract void onSuccess(Call<Result<T>> call, T data);
}
