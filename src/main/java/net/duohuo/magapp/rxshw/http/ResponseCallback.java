package net.duohuo.magapp.rxshw.http;

import com.squareup.okhttp.Request;

import net.duohuo.magapp.rxshw.util.LogUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Receives a request's outcome on the main thread: onBefore, then onResponse or onError, then
 * onAfter. The reply is read as the T that the subclass gives.
 */
public abstract class ResponseCallback<T> {
    private final Type type;

    public ResponseCallback() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    public void onError(Request request, Exception e) {
        LogUtils.log("ResponseCallback", request.urlString() + ": " + e);
    }

    public void onResponse(T response) {
    }
}
