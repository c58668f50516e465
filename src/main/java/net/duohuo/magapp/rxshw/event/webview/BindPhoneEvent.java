package net.duohuo.magapp.rxshw.event.webview;

/**
 * Tells the web view that opened the bind-phone screen whether the bind succeeded.
 */
public class BindPhoneEvent {
    private boolean bindSuccess;

    public boolean isBindSuccess() {
        return bindSuccess;
    }

    public void setBindSuccess(boolean bindSuccess) {
        this.bindSuccess = bindSuccess;
    }
}
