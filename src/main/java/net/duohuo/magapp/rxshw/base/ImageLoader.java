/*
 * Fetches an image over OkHttp on a worker thread, decodes the whole body into a Bitmap there, and
 * sets it on the given view on the main thread. A failed fetch is only logged and leaves the view
 * as it was. One eager shared instance with its own client serves every caller.
 */
package net.duohuo.magapp.rxshw.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import net.duohuo.magapp.rxshw.util.LogUtils;

import java.io.IOException;

/**
 * Loads images from the network, fresh each time: nothing is cached, since an address such as the
 * captcha's can answer a new picture each time.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    private final OkHttpClient client = new OkHttpClient();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void loadImage(final ImageView imageView, String url) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.log("ImageLoader", request.urlString() + ": " + e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // decodeStream gives null for bytes it can't decode; the stream is read here, off
                // the main thread.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                // Views may only be changed on the main thread, hence the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
