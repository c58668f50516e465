/*
 * ActiveAndroid model for the table UserDataEntity with columns uid and phone; save writes a row,
 * and MyApplication reads the first row back as the logged-in user.
 */
package net.duohuo.magapp.rxshw.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The logged-in user as stored by the login.
 */
@Table(name = "UserDataEntity")
public class UserDataEntity extends Model {
    @Column(name = "uid")
    private int uid;
    @Column(name = "phone")
    private String phone;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
