/*
 * Adapts a button model to Android's click listener by passing each click, with its view, to the
 * button's own clickListener.
 */
package app.bridge;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {
    public ButtonClickListener(WebClientBridge.FnButton button) {
        this.button = button;
    }

    public final WebClientBridge.FnButton button;

    @Override
    public void onClick(View view) {
        button.clickListener.onClick(view);
    }
}
