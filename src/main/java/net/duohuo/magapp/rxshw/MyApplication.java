/*
 * Holds the process-wide app instance, one Otto event bus and the logged-in user. onCreate records
 * the instance and starts ActiveAndroid, so getInstance returns null and database reads fail until
 * the platform has run it.
 */
package net.duohuo.magapp.rxshw;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.squareup.otto.Bus;

import net.duohuo.magapp.rxshw.entity.UserDataEntity;

public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Static, so every subscriber in the process registers on and receives from this one bus.
     */
    private static final Bus bus = new Bus();
    private static String third_app_token;
    private static String wap_token;
    private UserDataEntity userDataEntity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActiveAndroid.initialize(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The logged-in user, read from the database once and then kept in memory.
     */
    public UserDataEntity getUserDataEntity() {
        if (userDataEntity == null) {
            // Cached per instance, so a fresh MyApplication queries again; with no stored row this
            // stays null, the next call retries, and getUid then throws.
            userDataEntity = new Select().from(UserDataEntity.class).executeSingle();
        }
        return userDataEntity;
    }

    public int getUid() {
        return getUserDataEntity().getUid();
    }

    public static void setThird_app_token(String third_app_token) {
        MyApplication.third_app_token = third_app_token;
    }

    public static void setWap_token(String wap_token) {
        MyApplication.wap_token = wap_token;
    }

    public static Bus getBus() {
        return bus;
    }
}
