/*
 * Forwards every click to the target tab button's clickListener. The listener is read at click
 * time, so a later reassignment takes effect.
 */
package app.dialog;

import android.view.View;

import com.elnonia.olo.views.ActMainWebView;

public class ClickForwarder implements View.OnClickListener {

    public final ActMainWebView.TabButton target;

    public ClickForwarder(ActMainWebView.TabButton target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        this.target.clickListener.onClick(v);
    }
}
