package net.duohuo.magapp.rxshw.entity.login;

/**
 * The captcha config: data.open is 1 when an image captcha is required before an SMS is sent.
 */
public class VerifyCodeEntiry {
    private int ret;
    private DataEntity data;

    public int getRet() {
        return ret;
    }

    public DataEntity getData() {
        return data;
    }

    public static class DataEntity {
        private int open;

        public int getOpen() {
            return open;
        }
    }
}
