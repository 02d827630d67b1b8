/*
 * When the date-time dialog closes with OK, formats its calendar value and passes it to the page's
 * JsClient.showDateTimeDialog_Response; other results send nothing.
 */
package app.bridge;

import android.content.DialogInterface;

import app.dialog.DateTimeDialog;

import app.platform.base.common.util.helper.CommonUtils;

public class DateTimeDismissListener implements DialogInterface.OnDismissListener {
    public DateTimeDismissListener(WebClientBridge webView, DateTimeDialog dateTimeDialog) {
        this.webView = webView;
        this.dateTimeDialog = dateTimeDialog;
    }

    public final WebClientBridge webView;

    public final DateTimeDialog dateTimeDialog;

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (dateTimeDialog.result == DateTimeDialog.DateTimeResult.OK) {
            // The value is put inside single quotes in the script, so it reaches the page as a JS
            // string literal; the fixed pattern adds no quote characters.
            String time = CommonUtils.formatDate(dateTimeDialog.calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
            webView.loadScript("javascript:window.JsClient.showDateTimeDialog_Response('" + time + "')");
        }
    }
}
