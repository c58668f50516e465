/*
 * Drives BindPhoneActivity under Robolectric against HTTP on a free local port. The server is
 * either the ApiServer process run from target/classes with the captcha on or off, or an in-test
 * HttpServer giving every request one fixed JSON reply. A reader thread fills printed from the
 * process's output, so tests can type the captchas and SMS codes it issued. The test registers
 * itself on the app bus to record PhoneBoundEvent and BindPhoneEvent outcomes. Replies come on
 * OkHttp threads and are posted to the main looper, so waitUntil alternates short sleeps with
 * idling that looper. Before each test a user with uid 7 is stored, and after it both servers are
 * stopped.
 */
package net.duohuo.magapp.rxshw.activity.My;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.widget.SliderPanel;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import net.duohuo.magapp.rxshw.MyApplication;
import net.duohuo.magapp.rxshw.R;
import net.duohuo.magapp.rxshw.entity.UserDataEntity;
import net.duohuo.magapp.rxshw.event.PhoneBoundEvent;
import net.duohuo.magapp.rxshw.event.webview.BindPhoneEvent;
import net.duohuo.magapp.rxshw.wedgit.ConfirmDialog;
import net.duohuo.magapp.rxshw.wedgit.LoadingView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Works the bind-phone screen as a user would, against the stand-in API server from stubs/ run as
 * its own process on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {
    /**
     * Static, so it is chosen once for the class and every test's servers bind this same port.
     */
    private static int port;
    private Process server;
    private HttpServer fake;
    /** What the server printed: "captcha" to the latest captcha, and each phone to its SMS code. */
    private final Map<String, String> printed = new ConcurrentHashMap<>();
    /**
     * Bus events in arrival order: a PhoneBoundEvent itself, or the Boolean carried by a
     * BindPhoneEvent.
     */
    private final List<Object> events = new ArrayList<>();

    @BeforeClass
    public static void pointTheAppAtAPort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed again so a server
        // can take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Must be set before ApiUrls is first loaded, since its URL constants read api.base once,
        // when the class initializes.
        System.setProperty("api.base", "http://127.0.0.1:" + port + "/");
    }

    @Before
    public void storeLoggedInUserAndListen() {
        UserDataEntity user = new UserDataEntity();
        user.setUid(7);
        // A stored user without a phone, so the screen opens to bind rather than replace.
        user.save();
        // Paired with unregister in stop, so each test's instance receives only the events posted
        // while it runs.
        MyApplication.getBus().register(this);
    }

    @After
    public void stop() throws Exception {
        MyApplication.getBus().unregister(this);
        stopFake();
        if (server != null) {
            // waitFor blocks until the process has exited, so the next test can bind the port
            // again.
            server.destroy();
            server.waitFor();
        }
    }

    @Subscribe
    public void on(PhoneBoundEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(BindPhoneEvent event) {
        events.add(event.isBindSuccess());
    }

    @Test
    public void opensWithTitleAndSwipeBackThenLoadsTheCaptchaRowAndATapReloadsIt() throws Exception {
        startServer(true);
        BindPhoneActivity activity = open(false).get();
        assertEquals("绑定手机", activity.title.getText().toString());
        assertEquals(0, activity.toolbar.getContentInsetStart());
        assertTrue(((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0) instanceof SliderPanel);
        waitUntil(() -> activity.img_check.getDrawable() != null);
        // Hiding keeps the last text, because dismissLoadingView only changes visibility.
        assertEquals("加载中…", loadingView(activity).getText().toString());
        assertEquals(View.GONE, loadingView(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.ll_pic_code.getVisibility());
        Drawable first = activity.img_check.getDrawable();
        activity.edit_check.setText("AB");
        // Changing the picture should clear the typed captcha and fetch a new image, seen as a
        // different Drawable.
        click(activity.ll_change_pic);
        assertEquals("", activity.edit_check.getText().toString());
        waitUntil(() -> activity.img_check.getDrawable() != first);
    }

    @Test
    public void configFailureShowsFailedStateUntilARetryWorks() throws Exception {
        // No server listens yet, so the config request fails and the failed text should appear.
        BindPhoneActivity activity = open(false).get();
        LoadingView loading = loadingView(activity);
        waitUntil(() -> loading.getText().toString().equals("加载失败，点击重试"));
        // A ret of 1 also counts as a failed config, so the retry tap should end in the failed
        // state again.
        answerEveryRequestWith("{\"ret\":1,\"text\":\"服务繁忙\"}");
        click(loading);
        waitUntil(() -> loading.getText().toString().equals("加载失败，点击重试"));
        assertEquals(View.VISIBLE, loading.getVisibility());
        // startServer stops the fixed-reply server first, so the port is free for the process.
        startServer(false);
        click(loading);
        waitUntilLoaded(activity);
    }

    @Test
    public void iconsAndBindButtonFollowTheFields() throws Exception {
        startServer(true);
        BindPhoneActivity activity = open(false).get();
        waitUntilLoaded(activity);
        // With phone and captcha typed but no SMS code, their icons switch to enabled while the
        // bind button stays off.
        activity.edit_phone.setText("138");
        activity.edit_check.setText("AB");
        assertIcon(R.mipmap.ic_quick_phone_enable, activity.icon_phone);
        assertIcon(R.mipmap.ic_quick_pic_enable, activity.icon_check);
        assertIcon(R.mipmap.ic_quick_code_normal, activity.icon_sms);
        assertFalse(activity.btn_bind.isEnabled());
        activity.edit_sms_code.setText("1");
        assertIcon(R.mipmap.ic_quick_code_enable, activity.icon_sms);
        assertTrue(activity.btn_bind.isEnabled());
        // Emptying phone and captcha turns their icons back and disables the button even though
        // the SMS code remains.
        activity.edit_phone.setText("");
        activity.edit_check.setText("");
        assertIcon(R.mipmap.ic_quick_phone_normal, activity.icon_phone);
        assertIcon(R.mipmap.ic_quick_pic_normal, activity.icon_check);
        assertFalse(activity.btn_bind.isEnabled());
    }

    @Test
    public void sentSmsCodeCountsDownThenTheButtonWorksAgain() throws Exception {
        startServer(false);
        BindPhoneActivity activity = open(false).get();
        waitUntilLoaded(activity);
        // Captcha off, so the row stays hidden and no picture code is needed.
        assertEquals(View.GONE, activity.ll_pic_code.getVisibility());
        activity.edit_phone.setText("13800000001");
        click(activity.btn_send_sms);
        // The server printing this phone's code shows the SMS was sent; the button turns
        // unclickable for the countdown.
        waitUntil(() -> printed.containsKey("13800000001") && !activity.btn_send_sms.isClickable());
        // Halfway through the 60 s countdown, 30 seconds should remain; after another 30 the
        // button works again with its first label.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30S后重新获取", activity.btn_send_sms.getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(activity.btn_send_sms.isClickable());
        assertEquals("获取验证码", activity.btn_send_sms.getText().toString());
    }

    @Test
    public void smsCodeFailuresWithoutCaptcha() throws Exception {
        // Every request, the config included, gets ret 705 with an empty text, so the screen must
        // supply its own message.
        answerEveryRequestWith("{\"ret\":705,\"text\":\"\"}");
        BindPhoneActivity activity = open(false).get();
        activity.edit_phone.setText("13800000001");
        click(activity.btn_send_sms);
        waitUntil(() -> dialog() != null);
        assertEquals("该手机已被注册", dialogText());
        click(dialog().getOkButton());
        assertEquals("", activity.edit_phone.getText().toString());
        assertFalse(dialog().isShowing());

        // A ret of 1 shows the server's text as a toast; the button is made unclickable first to
        // prove that the failure restores it.
        answerEveryRequestWith("{\"ret\":1,\"text\":\"服务繁忙\"}");
        activity.edit_phone.setText("13800000001");
        activity.btn_send_sms.setClickable(false);
        click(activity.btn_send_sms);
        waitUntil(() -> "服务繁忙".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.btn_send_sms.isClickable());
    }

    @Test
    public void smsCodeWithCaptcha() throws Exception {
        startServer(true);
        // Binds this number first, so a later code request for it meets an already-bound phone.
        bindThroughScreen("13800000001", false);
        BindPhoneActivity activity = open(false).get();
        waitUntil(() -> activity.img_check.getDrawable() != null);
        activity.edit_phone.setText("13800000002");
        click(activity.btn_send_sms);
        // Asserted right after the click, without waiting for any reply, so an empty captcha is
        // turned down on the screen itself.
        assertEquals("请先填写图形验证码", ShadowToast.getTextOfLatestToast());

        String captcha = printed.get("captcha");
        activity.edit_check.setText("ABC");
        click(activity.btn_send_sms);
        // Also checked without waiting, yet the picture is still refreshed, as the next wait
        // shows.
        assertEquals("图形验证码不正确", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> !captcha.equals(printed.get("captcha")));

        String second = printed.get("captcha");
        // A captcha the server didn't issue is refused after a round trip, and a new picture
        // follows.
        activity.edit_check.setText("1111");
        click(activity.btn_send_sms);
        waitUntil(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> !second.equals(printed.get("captcha")));

        String third = printed.get("captcha");
        // The right captcha with the number bound above: the refusal shows as both toast and
        // dialog, and OK clears both fields and reloads the picture.
        activity.edit_phone.setText("13800000001");
        activity.edit_check.setText(third);
        click(activity.btn_send_sms);
        waitUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals("该手机号已绑定其他账号", ShadowToast.getTextOfLatestToast());
        assertEquals("该手机号已绑定其他账号", dialogText());
        click(dialog().getOkButton());
        assertEquals("", activity.edit_phone.getText().toString());
        assertEquals("", activity.edit_check.getText().toString());
        waitUntil(() -> !third.equals(printed.get("captcha")));
    }

    @Test
    public void bindChecksTheFieldsThenShowsTheServersFailure() throws Exception {
        startServer(false);
        BindPhoneActivity activity = open(false).get();
        waitUntilLoaded(activity);
        activity.edit_sms_code.setText("123456");
        // A phone of only spaces gets the same message as an empty one.
        activity.edit_phone.setText("           ");
        click(activity.btn_bind);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Ten digits are refused, because the phone needs 11.
        activity.edit_phone.setText("1380000000");
        click(activity.btn_bind);
        assertEquals("请输入11位完整手机号", ShadowToast.getTextOfLatestToast());
        activity.edit_phone.setText("13800000001");
        activity.edit_sms_code.setText("");
        click(activity.btn_bind);
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        activity.edit_sms_code.setText("123456");
        // A well-formed request with a code the server never sent: its refusal shows as a toast
        // and the screen stays open.
        click(activity.btn_bind);
        waitUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bindStoresThePhoneAndAReplaceFreesTheOldOne() throws Exception {
        startServer(false);
        BindPhoneActivity first = bindThroughScreen("13800000001", false);
        // 109 is the result code the screen sets after a successful bind.
        assertEquals(109, shadowOf(first).getResultCode());
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof PhoneBoundEvent);
        // A new MyApplication has no cached user, so this reads the phone back from the database.
        assertEquals("13800000001", new MyApplication().getUserDataEntity().getPhone());

        BindPhoneActivity second = bindThroughScreen("13800000002", false);
        // The user now has a phone, so the second screen opens to replace it.
        assertEquals("更换手机号", second.title.getText().toString());
        assertEquals("13800000002", new MyApplication().getUserDataEntity().getPhone());

        // The server sending a code to the first number again shows that the replace freed it.
        printed.clear();
        BindPhoneActivity third = open(false).get();
        waitUntilLoaded(third);
        third.edit_phone.setText("13800000001");
        click(third.btn_send_sms);
        waitUntil(() -> printed.containsKey("13800000001"));
    }

    @Test
    public void leavingReportsTheOutcomeToTheWebViewAndStopsTheCountdown() throws Exception {
        startServer(false);
        BindPhoneActivity plain = open(false).get();
        // A screen not opened from a web view reports nothing when it closes.
        click(plain.findViewById(R.id.btn_finish));
        assertTrue(plain.isFinishing());
        assertTrue(events.isEmpty());

        ActivityController<BindPhoneActivity> controller = open(true);
        BindPhoneActivity fromWebView = controller.get();
        waitUntilLoaded(fromWebView);
        fromWebView.edit_phone.setText("13800000001");
        click(fromWebView.btn_send_sms);
        waitUntil(() -> !fromWebView.btn_send_sms.isClickable());
        // Leaving a web-view screen before binding reports false.
        fromWebView.onBackPressed();
        assertEquals(false, events.get(0));
        controller.pause().stop().destroy();
        // 61 s outlasts the 60 s countdown, so the button staying unclickable shows that
        // destroying the screen stopped the countdown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(fromWebView.btn_send_sms.isClickable());

        bindThroughScreen("13800000002", true);
        // A bind from a web view reports true as the latest event.
        assertEquals(true, events.get(events.size() - 1));
    }

    /** Types the phone, sends for a code (with the captcha when the row shows), types the code, binds. */
    private BindPhoneActivity bindThroughScreen(String phone, boolean fromWebView) throws Exception {
        BindPhoneActivity activity = open(fromWebView).get();
        waitUntilLoaded(activity);
        activity.edit_phone.setText(phone);
        // The row shows only with the captcha on; once the image has loaded, the latest printed
        // captcha is the one on screen.
        if (activity.ll_pic_code.getVisibility() == View.VISIBLE) {
            waitUntil(() -> activity.img_check.getDrawable() != null);
            activity.edit_check.setText(printed.get("captcha"));
        }
        // Dropping any earlier code makes the wait below see only the code for this request.
        printed.remove(phone);
        click(activity.btn_send_sms);
        waitUntil(() -> printed.containsKey(phone));
        activity.edit_sms_code.setText(printed.get(phone));
        click(activity.btn_bind);
        // A successful bind finishes the screen.
        waitUntil(activity::isFinishing);
        return activity;
    }

    private static ActivityController<BindPhoneActivity> open(boolean fromWebView) {
        // The extra chooses whether the screen reports to a web view; setup runs create through
        // resume and makes the screen visible.
        Intent intent = new Intent().putExtra("webview_bind_phone", fromWebView);
        return Robolectric.buildActivity(BindPhoneActivity.class, intent).setup();
    }

    /** Starts the stand-in API server from stubs/ and keeps what it prints. */
    private void startServer(boolean captcha) throws Exception {
        // Frees the port if a fixed-reply server holds it.
        stopFake();
        // Runs ApiServer in its own JVM with the port and on or off for the captcha; stderr joins
        // stdout so the reader sees both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "ApiServer", "" + port, captcha ? "on" : "off").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        // Blocks on the first line, so no request is sent before the server is listening.
        assertTrue(output.readLine().startsWith("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    String[] words = line.split(" ");
                    // A line starting with SMS is keyed by its second word and any other line by
                    // its first, with the last word as value: SMS 13800000001 code 123456 maps
                    // that phone to 123456.
                    printed.put(words[0].equals("SMS") ? words[1] : words[0], words[words.length - 1]);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a read still blocked after the process ends never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A server on the app's port that gives every request the same reply. */
    private void answerEveryRequestWith(String json) throws Exception {
        stopFake();
        // A backlog of 0 takes the system default, and the context at / catches every path.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        fake.createContext("/", exchange -> {
            byte[] body = json.getBytes(UTF_8);
            // The length is the byte count of the UTF-8 body, so Chinese text is sent whole.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
    }

    private void stopFake() {
        if (fake != null) {
            fake.stop(0);
            fake = null;
        }
    }

    private static LoadingView loadingView(BindPhoneActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The loading view adds itself last to the content frame on its first show, so this works
        // only after that show.
        return (LoadingView) content.getChildAt(content.getChildCount() - 1);
    }

    private static ConfirmDialog dialog() {
        // Null until some dialog has been shown.
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        // ConfirmDialog's layout puts the text as the first child, beside the button.
        return ((TextView) ((ViewGroup) dialog().getOkButton().getParent()).getChildAt(0)).getText().toString();
    }

    private static void assertIcon(int resId, ImageView icon) {
        // Compares the resource each drawable was made from, since Drawables don't compare by
        // content.
        assertEquals(resId, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static void click(View view) {
        view.performClick();
        // Runs what the click posted to the main thread before the test looks at the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitUntilLoaded(BindPhoneActivity activity) throws Exception {
        waitUntil(() -> loadingView(activity).getVisibility() == View.GONE);
    }

    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of a 10 ms sleep, so at least 5 s; each round idles the main looper so
        // replies posted from OkHttp threads get delivered.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }
}
