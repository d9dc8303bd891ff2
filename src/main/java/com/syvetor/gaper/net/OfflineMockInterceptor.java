/*
 * Short-circuits the OkHttp chain: every request is answered locally, without calling proceed, by
 * a 200 response whose body and message are a JSON envelope with status 200 and an empty data
 * array, which Result.isSuccessful accepts.
 */
package com.syvetor.gaper.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OfflineMockInterceptor implements Interceptor {
    private static final MediaType MEDIA_JSON = MediaType.parse("application/json");

    private static final String mockJson = "{\"status\":200,\"result\":\"success\",\"data\":[]}";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return new Response.Builder()
                .message(mockJson)
                .body(ResponseBody.create(MEDIA_JSON, mockJson))
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .addHeader("content-type", "application/json")
                .build();
    }
}
