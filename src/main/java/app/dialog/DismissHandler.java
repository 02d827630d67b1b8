/*
 * Turns a dialog's dismissal into the next screen. When a callback is present, it opens either an
 * HTML dialog or the main web view, chosen by the init result's content type.
 */
package app.dialog;

import android.content.DialogInterface;

import com.elnonia.olo.views.ActInit;

public final class DismissHandler implements DialogInterface.OnDismissListener {
	
	public final NoticeDialog.CloseListener callback;
	
	//Handle dismiss
	public void onDismiss(DialogInterface dialog) {
		// A null callback makes dismissal do nothing.
		if (callback != null) {
			if ("Dialog".equals(((ActInit.DismissAction)callback).initResult.contentType)) {
				((ActInit.DismissAction)callback).activity.openHtmlDialog(((ActInit.DismissAction)callback).initResult.contentUrl, ((ActInit.DismissAction)callback).initResult.isFullScreen);
				return;
			}
			((ActInit.DismissAction)callback).activity.openMainWebView();
		}
	}
	
	public DismissHandler(NoticeDialog.CloseListener callback) {
		this.callback = callback;
	}
	
}
