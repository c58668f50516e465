/*
 * A white, centred TextView that adds itself over the activity's content on its first show and
 * then stays there. Later shows only change its text and visibility, and dismissLoadingView just
 * hides it. It must be built with an Activity, since show casts its context to one.
 */
package net.duohuo.magapp.rxshw.wedgit;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Covers the activity's content while it loads, or when loading failed, with a text that says which.
 */
public class LoadingView extends TextView {

    public LoadingView(Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
    }

    public void showLoading() {
        show("加载中…");
        // Clears any retry listener so a tap while loading does nothing; showFailed doesn't
        // restore it, so one must be set again after each showLoading.
        setOnClickListener(null);
    }

    public void showFailed() {
        show("加载失败，点击重试");
    }

    public void setOnFailedClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void dismissLoadingView() {
        setVisibility(GONE);
    }

    private void show(String text) {
        if (getParent() == null) {
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setText(text);
        setVisibility(VISIBLE);
    }
}
