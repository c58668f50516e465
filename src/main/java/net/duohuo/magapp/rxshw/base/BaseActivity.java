package net.duohuo.magapp.rxshw.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.r0adkll.slidr.Slidr;

import net.duohuo.magapp.rxshw.wedgit.LoadingView;

/**
 * Sets mContext and mLoadingView, then lets the screen build itself in init and initData.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected LoadingView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mLoadingView = new LoadingView(this);
        init(savedInstanceState);
        initData();
    }

    protected abstract void init(Bundle savedInstanceState);

    protected abstract void initData();

    /**
     * Lets the user swipe the screen away to go back.
     */
    protected void setSlidrCanBack() {
        Slidr.attach(this);
    }
}
