package net.duohuo.magapp.rxshw.entity;

/**
 * A server reply: ret 0 on success, otherwise a code with a text to show.
 */
public class SimpleReplyEntity {
    private int ret;
    private String text;

    public int getRet() {
        return ret;
    }

    public String getText() {
        return text;
    }
}
