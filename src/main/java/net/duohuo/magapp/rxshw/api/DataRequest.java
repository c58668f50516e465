/*
 * Sends the API's requests through one shared OkHttp client: each public method builds a GET or a
 * form POST and passes it to send. send calls onBefore on the caller's own thread and enqueues the
 * call. On OkHttp's thread it turns the body into the callback's type with Gson. It then posts
 * onResponse or onError, followed by onAfter, to the main looper.
 */
package net.duohuo.magapp.rxshw.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import net.duohuo.magapp.rxshw.http.ApiUrls;
import net.duohuo.magapp.rxshw.http.ResponseCallback;

import java.io.IOException;

/**
 * The API's requests. Each reply is read from JSON as the callback's T, and the callback is called
 * on the main thread.
 */
public class DataRequest<T> {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public void getVerifyCodeConfig(ResponseCallback<T> callback) {
        send(new Request.Builder().url(ApiUrls.URL_VERIFY_CODE_CONFIG).build(), callback);
    }

    public void sendSmsCode(int type, String phone, String picCode, ResponseCallback<T> callback) {
        // type travels as its decimal text, and the captcha text goes in the code field.
        post(ApiUrls.URL_SEND_SMS, new FormEncodingBuilder().add("type", "" + type).add("phone", phone)
                .add("code", picCode).build(), callback);
    }

    /**
     * type 1 binds a phone to a user with none, type 3 replaces oldPhone.
     */
    public void bindPhone(int type, String oldPhone, String phone, String code, ResponseCallback<T> callback) {
        // A null oldPhone is sent as an empty value, so a type 1 caller can pass null.
        post(ApiUrls.URL_BIND_PHONE, new FormEncodingBuilder().add("type", "" + type)
                .add("old_phone", oldPhone == null ? "" : oldPhone).add("phone", phone).add("code", code)
                .build(), callback);
    }

    private void post(String url, RequestBody body, ResponseCallback<T> callback) {
        send(new Request.Builder().url(url).post(body).build(), callback);
    }

    private void send(final Request request, final ResponseCallback<T> callback) {
        // Bound to the main looper so delivery reaches the UI thread from whichever OkHttp thread
        // answers.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        callback.onBefore(request);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                deliver(null, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Any HTTP status reaches the parser; a body that can't be read or doesn't fit
                    // the type goes to onError.
                    deliver(gson.<T>fromJson(response.body().string(), callback.getType()), null);
                } catch (Exception e) {
                    deliver(null, e);
                }
            }

            private void deliver(final T reply, final Exception error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null error selects success; onAfter follows either branch, so cleanup
                        // placed in it runs once per delivered outcome.
                        if (error == null) {
                            callback.onResponse(reply);
                        } else {
                            callback.onError(request, error);
                        }
                        callback.onAfter();
                    }
                });
            }
        });
    }
}
