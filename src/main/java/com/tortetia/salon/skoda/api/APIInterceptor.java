/*
 * Checks each HTTP response in the OkHttp chain and turns failures into unchecked exceptions. A
 * 400 response whose JSON body has an "errors" array becomes a RuntimeException listing the
 * entries, and an unparseable 400 body or a socket timeout is rethrown as RuntimeException too.
 * Other responses pass on unchanged.
 */
package com.tortetia.salon.skoda.api;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Request request = chain.request();
            Response response = chain.proceed(request);
            Log.v("RESPONSE CODE", "code:" + response.code());
            // Only 400 responses are inspected. A 400 body without an "errors" key falls through
            // and is returned with its content rebuilt.
            if (response.code() == 400) {
                String resp = response.body().string();
                Log.v("RESPONSE CODE", " " + response.code());
                Log.v("RESPONSE", resp);
                try {
                    JSONObject json = new JSONObject(resp);
                    if (json.has("errors")) {
                        JSONArray jsonArray = json.getJSONArray("errors");
                        StringBuilder sb = new StringBuilder();
                        // Each entry is followed by a newline, so the entries "a" and "b" give the
                        // message "a\nb\n".
                        for (int i = 0; i < jsonArray.length(); i++)
                            sb.append(jsonArray.get(i)).append("\n");
                        throw new RuntimeException(sb.toString());
                    }
                } catch (JSONException je) {
                    // A 400 body that is not a JSON object lands here, so the caller sees the
                    // parser's message instead of the server's text.
                    throw new RuntimeException(je.getMessage());
                }
                // The body was read above: hand on a copy of it.
                response = response.newBuilder().body(ResponseBody.create(response.body().contentType(), resp)).build();
            }

            return response;
        } catch (SocketTimeoutException ce) {
            throw new RuntimeException("Przekroczono czas połączenia");
        }
    }
}
