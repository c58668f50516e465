/*
 * A screen that binds a phone number to the logged-in user, or replaces the one already stored. On
 * start it reads the current phone to choose the title and request type. It then fetches the
 * verify-code config, whose open flag decides whether a picture-code row is shown and which send
 * path the SMS button uses. A successful SMS send locks the send button for a 60-second countdown.
 * bindPhone checks the inputs, submits them, and on success updates the stored user and leaves
 * with result 109. finish posts a BindPhoneEvent when the screen was opened with the
 * webview_bind_phone extra.
 */
package net.duohuo.magapp.rxshw.activity.My;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.activeandroid.query.Update;
import com.squareup.okhttp.Request;

import net.duohuo.magapp.rxshw.MyApplication;
import net.duohuo.magapp.rxshw.R;
import net.duohuo.magapp.rxshw.api.DataRequest;
import net.duohuo.magapp.rxshw.http.ApiUrls;
import net.duohuo.magapp.rxshw.http.ResponseCallback;
import net.duohuo.magapp.rxshw.base.BaseActivity;
import net.duohuo.magapp.rxshw.base.ImageLoader;
import net.duohuo.magapp.rxshw.entity.SimpleReplyEntity;
import net.duohuo.magapp.rxshw.entity.UserDataEntity;
import net.duohuo.magapp.rxshw.entity.login.VerifyCodeEntiry;
import net.duohuo.magapp.rxshw.event.PhoneBoundEvent;
import net.duohuo.magapp.rxshw.event.webview.BindPhoneEvent;
import net.duohuo.magapp.rxshw.util.StringUtils;
import net.duohuo.magapp.rxshw.util.LogUtils;
import net.duohuo.magapp.rxshw.wedgit.ConfirmDialog;

public class BindPhoneActivity extends BaseActivity {
    @BindView(R.id.btn_bind)
    Button btn_bind;
    @BindView(R.id.edit_phone)
    EditText edit_phone;
    @BindView(R.id.img_check)
    ImageView img_check;
    @BindView(R.id.edit_check)
    EditText edit_check;
    @BindView(R.id.edit_sms_code)
    TextView edit_sms_code;
    @BindView(R.id.btn_send_sms)
    Button btn_send_sms;
    @BindView(R.id.icon_phone)
    ImageView icon_phone;
    @BindView(R.id.icon_check)
    ImageView icon_check;
    @BindView(R.id.icon_sms)
    ImageView icon_sms;
    @BindView(R.id.ll_pic_code)
    LinearLayout ll_pic_code;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.ll_change_pic)
    LinearLayout ll_change_pic;
    private ConfirmDialog confirmDialog;
    private DataRequest<VerifyCodeEntiry> verifyCodeRequest;
    private DataRequest<SimpleReplyEntity> replyRequest;
    private CountDownTimer countDownTimer;
    /**
     * Set from the server config. 1 shows the picture-code row and routes sends through
     * sendSmsCodeWithPicCode, 0 sends without it, and any other value makes the send button do
     * nothing.
     */
    private int picCodeOpen = 0;
    private boolean fromWebView = false;
    /**
     * bindStatus = 0 未绑定 绑定状态 = 1 已绑定
     */
    private int bindStatus = 0;
    /**
     * Empty means a first bind (type 1); otherwise it is the old number, sent along with a
     * replacement (type 3).
     */
    private String userPhone;

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bindphone);
        // Binding must follow setContentView so the @BindView fields resolve against the inflated
        // layout.
        ButterKnife.bind(this);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSlidrCanBack();
        userPhone = MyApplication.getInstance().getUserDataEntity().getPhone();
        fromWebView = getIntent().getBooleanExtra("webview_bind_phone", false);
        if (StringUtils.isEmpty(userPhone)) {
            title.setText("绑定手机");
        } else {
            title.setText("更换手机号");
        }
        setupTextWatchers();
        // The loading overlay stays up until the config reply decides whether the picture-code row
        // appears.
        requestVerifyCode();
    }

    private void setupTextWatchers() {

        // Created here, before any reply handler can show it.
        confirmDialog = new ConfirmDialog(mContext);
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon only reflects whether the field is empty. updateBindButton recomputes
                // whether binding is possible after every edit.
                if (s.length() == 0) {
                    icon_phone.setImageResource(R.mipmap.ic_quick_phone_normal);
                } else {
                    icon_phone.setImageResource(R.mipmap.ic_quick_phone_enable);
                }
                updateBindButton();
            }
        });
        edit_sms_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    icon_sms.setImageResource(R.mipmap.ic_quick_code_normal);
                } else {
                    icon_sms.setImageResource(R.mipmap.ic_quick_code_enable);
                }
                updateBindButton();
            }
        });
    }

    /**
     * Both a network error and a nonzero ret show the failure view, whose click calls this method
     * again. verifyCodeRequest is created once and reused across these retries.
     */
    private void requestVerifyCode() {
        mLoadingView.showLoading();
        if (verifyCodeRequest == null) {
            verifyCodeRequest = new DataRequest<VerifyCodeEntiry>();
        }
        verifyCodeRequest.getVerifyCodeConfig(new ResponseCallback<VerifyCodeEntiry>() {
            @Override
            public void onResponse(VerifyCodeEntiry response) {
                handleVerifyCode(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                mLoadingView.showFailed();
                mLoadingView.setOnFailedClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestVerifyCode();
                    }
                });
            }

            // Not a callback override; onResponse forwards here. It still calls the superclass
            // onResponse first.
            public void handleVerifyCode(VerifyCodeEntiry response) {
                super.onResponse(response);
                if (response.getRet() == 0) {
                    picCodeOpen = response.getData().getOpen();
                    if (picCodeOpen == 1) {
                        ll_pic_code.setVisibility(View.VISIBLE);
                        // Tapping the change-image row clears the typed code, then loads a fresh
                        // image, so the entry never refers to an image that has been replaced.
                        ll_change_pic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edit_check.setText("");
                                refreshPicCode();
                            }
                        });
                        edit_check.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (s.length() == 0) {
                                    icon_check.setImageResource(R.mipmap.ic_quick_pic_normal);
                                } else {
                                    icon_check.setImageResource(R.mipmap.ic_quick_pic_enable);
                                }
                                updateBindButton();
                            }
                        });
                        // Loads the first picture code as soon as the row is shown.
                        refreshPicCode();
                    } else {
                        ll_pic_code.setVisibility(View.GONE);
                    }
                    // The loading overlay is dismissed only on ret 0. Every other outcome leaves
                    // the failure view with a retry action.
                    mLoadingView.dismissLoadingView();
                } else {
                    mLoadingView.showFailed();
                    mLoadingView.setOnFailedClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestVerifyCode();
                        }
                    });
                }
            }
        });
    }

    /**
     * Used when the picture code is off. Its reply handling: ret 0 starts the countdown. ret 705
     * shows a dialog with the server text, or a fixed "already registered" message, and its OK
     * button clears the phone field. Other codes re-enable the button. A network error changes
     * nothing on screen.
     */
    private void sendSmsCode() {
        final String phone = edit_phone.getText().toString().trim();
        final String pic_code = edit_check.getText().toString();

        if (replyRequest == null) {
            replyRequest = new DataRequest<SimpleReplyEntity>();
        }
        // Request type 4 is passed as is; the picture-code field's text goes along even when the
        // row is hidden.
        replyRequest.sendSmsCode(4, phone, pic_code, new ResponseCallback<SimpleReplyEntity>() {
            @Override
            public void onResponse(SimpleReplyEntity response) {
                handleReply(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
            }

            public void handleReply(SimpleReplyEntity response) {
                super.onResponse(response);
                int ret = response.getRet();
                if (ret == 0) {
                    updateSendButton(SEND_BUTTON_SENDING);
                } else {
                    String tip = "" + response.getText();
                    Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
                    if (ret == 705) {
                        String text = "该手机已被注册";
                        if (!StringUtils.isEmpty(tip)) {
                            text = tip;
                        }
                        confirmDialog.showInfo(text, "确定");
                        confirmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                edit_phone.setText("");
                                confirmDialog.dismiss();
                            }
                        });
                    } else {
                        updateSendButton(SEND_BUTTON_RETRY);
                    }
                }
            }
        });
    }

    /**
     * Used when the picture code is on. It sends the same request as sendSmsCode, but ret 705
     * shows the server text as is, and OK also clears the picture code and reloads the image.
     * Other failures reload the image before re-enabling the button, so the next try starts with a
     * new picture.
     */
    private void sendSmsCodeWithPicCode() {
        final String phone = edit_phone.getText().toString().trim();
        final String pic_code = edit_check.getText().toString();

        LogUtils.log("url==>", ApiUrls.URL_SEND_SMS);
        if (replyRequest == null) {
            replyRequest = new DataRequest<SimpleReplyEntity>();
        }
        replyRequest.sendSmsCode(4, phone, pic_code, new ResponseCallback<SimpleReplyEntity>() {

            @Override
            public void onResponse(SimpleReplyEntity response) {
                handleReply(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }

            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                LogUtils.log("Error.Response", "请求失败");
            }

            public void handleReply(SimpleReplyEntity response) {
                super.onResponse(response);
                int ret = response.getRet();
                if (ret == 0) {
                    updateSendButton(SEND_BUTTON_SENDING);
                } else {
                    String tip = "" + response.getText();
                    Toast.makeText(mContext, tip, Toast.LENGTH_SHORT).show();
                    if (ret == 705) {
                        confirmDialog.showInfo(tip, "确定");
                        confirmDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshPicCode();
                                edit_phone.setText("");
                                edit_check.setText("");
                                confirmDialog.dismiss();
                            }
                        });
                    } else {
                        refreshPicCode();
                        updateSendButton(SEND_BUTTON_RETRY);
                    }
                }
            }
        });
    }

    private void refreshPicCode() {
        ImageLoader.getInstance().loadImage(img_check, ApiUrls.URL_PIC_CODE);
    }

    /* 发送验证码按钮状态：1 = 不可点击，2 = 可重新获取，3 = 已发送并开始倒计时 */
    private static final int SEND_BUTTON_SENDING = 3;
    private static final int SEND_BUTTON_NUMBER = 1;
    private static final int SEND_BUTTON_RETRY = 2;

    /**
     * Does nothing while countDownTimer is set, so no status change can unlock the button
     * mid-countdown. SENDING sets the timer, which blocks later calls until onFinish clears it.
     */
    private void updateSendButton(int status) {
        if (countDownTimer == null) {
            switch (status) {
                case SEND_BUTTON_SENDING:
                    btn_send_sms.setClickable(false);
                    btn_send_sms.setBackgroundResource(R.drawable.shape_btn_sending_sms);
                    // Placeholder text until the timer's first tick overwrites it.
                    btn_send_sms.setText("60S后重新发送");
                    startCountdown();
                    break;
                case SEND_BUTTON_NUMBER:
                    btn_send_sms.setClickable(false);
                    btn_send_sms.setBackgroundResource(R.drawable.selector_btn_send_sms);
                    btn_send_sms.setText(R.string.get_sms_code);
                    break;
                case SEND_BUTTON_RETRY:
                    btn_send_sms.setClickable(true);
                    btn_send_sms.setBackgroundResource(R.drawable.selector_btn_send_sms);
                    btn_send_sms.setText(R.string.get_sms_code);
                    break;
                default:
                    break;
            }
        }
    }

    private void startCountdown() {
        // 60 000 ms total with 1 000 ms ticks. Each tick shows whole seconds left by integer
        // division, so 45 500 ms remaining reads as 45.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_send_sms.setText(String.format("%dS后重新获取", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Must be cleared before calling updateSendButton, which ignores calls while a
                // timer is set.
                countDownTimer = null;
                updateSendButton(SEND_BUTTON_RETRY);
            }
        };
        countDownTimer.start();
    }

    @OnClick({R.id.btn_finish, R.id.btn_send_sms, R.id.btn_bind})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_finish:
                finish();
                break;
            case R.id.btn_send_sms:
                // With the picture code on, an empty code gives a toast and no request. One to
                // three characters reload the image and warn, again with no request. Four or more
                // characters send it, so "ab3" triggers a refresh and "ab3x" a send.
                if (picCodeOpen == 1) {
                    //图形验证码打开
                    String pic_code = edit_check.getText().toString();
                    if (TextUtils.isEmpty(pic_code)) {
                        Toast.makeText(mContext, "请先填写图形验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (pic_code.length() >= 4) {
                        sendSmsCodeWithPicCode();
                    } else {
                        refreshPicCode();
                        Toast.makeText(mContext, "图形验证码不正确", Toast.LENGTH_SHORT).show();
                    }
                } else if (picCodeOpen == 0) {
                    sendSmsCode();
                }
                break;
            case R.id.btn_bind:
                // Reset before every attempt, so finish reports failure unless this attempt's
                // success sets it to 1.
                bindStatus = 0;
                bindPhone();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order: phone blank after trimming, phone not exactly 11 characters, SMS
     * code empty. Each stops with a toast before any request is made. Only input that passes all
     * three reaches the server.
     */
    private void bindPhone() {
        final String phone = edit_phone.getText().toString();
        String smsCode = edit_sms_code.getText().toString();
        int type = 1;
        if (!TextUtils.isEmpty(userPhone)) {
            //绑定过当前使用的手机号码
            type = 3;
        }

        if (StringUtils.isEmpty(phone.trim())) {
            Toast.makeText(mContext, R.string.input_phone, Toast.LENGTH_SHORT).show();
        } else if (phone.length() != 11) {
            Toast.makeText(mContext, R.string.mobile_num_no_full, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isEmpty(smsCode)) {
            Toast.makeText(mContext, R.string.input_sms_code, Toast.LENGTH_SHORT).show();
        } else {
            if (replyRequest == null) {
                replyRequest = new DataRequest<SimpleReplyEntity>();
            }
            replyRequest.bindPhone(type, userPhone, phone, smsCode, new ResponseCallback<SimpleReplyEntity>() {
                @Override
                public void onResponse(SimpleReplyEntity response) {
                    handleReply(response);
                }

                @Override
                public void onBefore(Request request) {
                    super.onBefore(request);
                }

                @Override
                public void onAfter() {
                    super.onAfter();
                }

                @Override
                public void onError(Request request, Exception e) {
                    super.onError(request, e);
                }

                public void handleReply(SimpleReplyEntity response) {
                    super.onResponse(response);
                    int ret = response.getRet();
                    if (ret == 0) {

                        // On success the number is written to the in-memory user entity and to the
                        // stored UserDataEntity row for the current uid.
                        UserDataEntity model = MyApplication.getInstance().getUserDataEntity();
                        model.setPhone(phone);
                        new Update(UserDataEntity.class)
                                .set(" phone = ? ", phone)
                                .where("uid = ? ", MyApplication.getInstance().getUid())
                                .execute();
                        MyApplication.getInstance().getUserDataEntity().setPhone(phone);
                        // Clears both cached tokens after a phone change.
                        MyApplication.setThird_app_token(null);
                        MyApplication.setWap_token(null);
                        //绑定成功；
                        MyApplication.getBus().post(new PhoneBoundEvent());
                        Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
                        // Set before finish, which reads it to report success to the web view.
                        bindStatus = 1;
                        // Callers that started this screen for a result get 109 only on a
                        // successful bind.
                        setResult(109);
                        finish();
                    } else {
                        // On failure the screen stays open with the server text shown, so the user
                        // can correct the input and retry.
                        Toast.makeText(mContext, response.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Enables binding only when both the phone and the SMS code fields are non-empty. The picture
     * code is not considered here.
     */
    private void updateBindButton() {
        if (TextUtils.isEmpty(edit_phone.getText()) || TextUtils.isEmpty(edit_sms_code.getText())) {
            btn_bind.setBackgroundResource(R.drawable.corner_gray);
            btn_bind.setEnabled(false);
        } else {
            btn_bind.setBackgroundResource(R.drawable.selector_btn_send_sms);
            btn_bind.setEnabled(true);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    public void finish() {
        super.finish();
        LogUtils.log("BindPhoneActivity", "finish");

        // Only screens opened with the webview_bind_phone extra post the event. bindSuccess
        // mirrors bindStatus, true for 1 and false for 0.
        if (fromWebView) {
            BindPhoneEvent event = new BindPhoneEvent();
            if (bindStatus == 1) {
                event.setBindSuccess(true);
            } else if (bindStatus == 0) {
                event.setBindSuccess(false);
            }
            MyApplication.getBus().post(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from touching the button after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish, so a web view caller still receives its BindPhoneEvent.
        finish();
    }
}
