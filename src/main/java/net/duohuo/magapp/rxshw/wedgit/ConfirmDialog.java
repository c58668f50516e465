/*
 * Builds its layout in code, with a text above one button in a vertical LinearLayout. showInfo
 * fills both texts and shows the dialog. The button gets no listener here, so callers attach one
 * through getOkButton.
 */
package net.duohuo.magapp.rxshw.wedgit;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a text and one OK button.
 */
public class ConfirmDialog extends Dialog {
    private final TextView textView;
    private final Button okButton;

    public ConfirmDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels: 48 on the left, top and right, 24 below.
        layout.setPadding(48, 48, 48, 24);
        textView = new TextView(context);
        okButton = new Button(context);
        layout.addView(textView);
        layout.addView(okButton);
        setContentView(layout);
    }

    public void showInfo(String text, String okText) {
        textView.setText(text);
        okButton.setText(okText);
        show();
    }

    public Button getOkButton() {
        return okButton;
    }
}
