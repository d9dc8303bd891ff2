/*
 * Inspects every response body after it arrives and reacts to token problems reported inside the
 * JSON envelope. An envelope status of 401 triggers a token refresh through ApiClient and stores
 * the new token. The request is then replayed once with that token, placed in the form body for
 * POST or in the query string otherwise. An INVALID_TOKEN error inside data instead broadcasts the
 * userblock action and passes the response through. A body that is not JSON makes the call fail
 * with an IOException.
 */
package com.syvetor.gaper.net;

import android.content.Intent;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.model.TokenInfo;
import com.syvetor.gaper.utils.AndroidUtils;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.utils.VLog;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeTokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        VLog.v("url: %s, response code: %d", request.url().encodedPath(), response.code());

        int tokenState = isTokenExpired(response);
        if (tokenState == 1) {
            VLog.i("token expired, try revoke token...");
            // If no token comes back, the original 401 response is returned unchanged.
            TokenInfo tokenInfo = ApiClient.revokeToken();
            VLog.i("new token obtained: %s", tokenInfo != null);
            if (tokenInfo != null) {
                MarketUtils.saveTokenInfo(tokenInfo);

                String method = request.method();
                Request newRequest;
                if ("POST".equals(method)) {
                    RequestBody requestBody = processFormDataRequestBody(request.body(), tokenInfo.token);
                    newRequest = request.newBuilder().post(requestBody).build();
                } else {
                    // Removing every existing token parameter first leaves exactly one, e.g.
                    // ?id=5&token=old becomes ?id=5&token=new.
                    HttpUrl.Builder urlBuilder = request.url().newBuilder()
                            .removeAllQueryParameters("token")
                            .addQueryParameter("token", tokenInfo.token);
                    newRequest = request.newBuilder()
                            .url(urlBuilder.build())
                            .build();
                }
                // Retried once only; the new response is not checked again, so a second expiry
                // cannot loop. The first response is closed to release its body and connection.
                response.close();
                response = chain.proceed(newRequest);
            }
        }else if(tokenState == 2){
            Intent intent = new Intent();
            intent.setAction("com.syvetor.gaper.userblock");
            // The response is still returned as is, so callers also see the error envelope.
            GaperApplication.getGlobalContext().sendBroadcast(intent);
        }
        return response;
    }

    /**
     * 0: 正常
     * 1  需要刷新令牌
     * 2  令牌无效（用户被封）
     */
    private int isTokenExpired(Response response) throws IOException {
        ResponseBody backup = response.body();
        if (backup == null) return 0;

        BufferedSource source = backup.source();
        // Buffers the entire body; reading from a clone leaves the buffer intact, so the
        // downstream converter can still consume the body.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.buffer();

        Charset UTF8 = Charset.forName("UTF-8");
        MediaType contentType = backup.contentType();
        if (contentType != null) {
            // Uses the charset named in the content type when there is one, else UTF-8.
            UTF8 = contentType.charset(UTF8);
        }
        String bodyString = buffer.clone().readString(UTF8);
        try {
            JSONObject dataJson = new JSONObject(bodyString);

            // A body without a numeric status makes getInt throw, which ends in the IOException
            // below.
            if (dataJson.getInt("status") == 401) {
                return 1;
            }
            else {
                // The third argument "" is the fallback for getJsonString; any value other than
                // INVALID_TOKEN leaves the state at 0.
                String error = AndroidUtils.getJsonString(AndroidUtils.getJsonObject(dataJson, "data"), "error", "");
                if (error.equals("INVALID_TOKEN"))
                    return 2;
            }
        } catch (JSONException e) {
            VLog.w("error parse bodyString to json, %s", bodyString);
            throw new IOException(e);
        }

        return 0;
    }

    /**
     * Rebuilds a form body field by field in the original order, swapping only the token value. A
     * form with no token field gets none added, and a body that is not a FormBody yields an empty
     * form.
     */
    private RequestBody processFormDataRequestBody(RequestBody requestBody, String newToken) {
        // 这个判断是必须要的，否则拿不到成员
        FormBody.Builder newBuilder = new FormBody.Builder();
        if (requestBody instanceof FormBody) {
            FormBody formBody = (FormBody) requestBody;
            for (int i = 0; i < formBody.size(); i++) {
                String name = formBody.name(i);
                String value = formBody.value(i);
                if ("token".equals(name)) {
                    newBuilder.add(name, newToken);
                } else {
                    newBuilder.add(name, value);
                }
            }
        }
        return newBuilder.build();
    }
}
