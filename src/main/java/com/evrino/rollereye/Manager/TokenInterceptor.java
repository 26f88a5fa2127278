/*
 * Inspects each HTTP response for a JSON code field and, when it equals ServerConstent.CODE_TOKEN,
 * closes the app's activities through RollerEyeApplication.finishActivity and starts
 * LaunchActivity. The response is returned unchanged unless reading its body throws.
 */
package com.evrino.rollereye.Manager;

import android.content.Intent;

import com.evrino.rollereye.Common.ServerConstent;
import com.evrino.rollereye.Global;
import com.evrino.rollereye.RollerEyeApplication;
import com.evrino.rollereye.UI.Activity.RegisterLogin.LaunchActivity;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static String TAG = "TokenInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();

        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        // Uses the charset named in Content-Type, and keeps UTF-8 when the header or its charset
        // is absent.
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }

        // Reading a clone leaves the buffered bytes in place, so the caller's converter can still
        // read the full body afterwards.
        String json = buffer.clone().readString(charset);

        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");

            if (code == ServerConstent.CODE_TOKEN) {
                //Token过期
                RollerEyeApplication.finishActivity();
                Intent intent = new Intent();
                // NEW_TASK lets startActivity work when the global context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(Global.getInstance().getContext(), LaunchActivity.class);
                Global.getInstance().getContext().startActivity(intent);
            }

        } catch (JSONException e) {
            // Bodies that are not a JSON object, or that lack an integer code, throw here and are
            // ignored, so those responses pass through untouched.
            e.printStackTrace();
        }

        return response;
    }
}
