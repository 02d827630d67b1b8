package app.bridge;

import android.content.DialogInterface;

import app.dialog.DateTimeDialog;

import app.platform.base.common.util.helper.CommonUtils;

/**
 * Sends the chosen time to the page only when the dialog closed with OK; a cancel sends nothing.
 */
public class DateTimeDismissListener implements DialogInterface.OnDismissListener {
    public DateTimeDismissListener(WebClientBridge webView, DateTimeDialog result) {
        this.webView = webView;
        this.dialogResult = result;
    }

    public final WebClientBridge webView;

    public final DateTimeDialog dialogResult;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dialogResult.result == DateTimeDialog.DateTimeResult.OK) {
            // The time string holds only digits and separators, so it can be quoted directly in
            // the script.
            String time = CommonUtils.formatDate(dialogResult.calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
            webView.loadScript("javascript:window.JsClient.showDateTimeDialog_Response('" + time + "')");
        }
    }
}
