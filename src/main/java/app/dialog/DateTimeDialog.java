/*
 * Lets the user pick a date and time in a dialog, starting from the calendar field and writing the
 * choice back into it on OK. onCreate seeds a DatePicker and a 12-hour TimePicker from calendar
 * and keeps the title showing the picked value as either picker changes. OK copies both pickers
 * into calendar and sets result to OK. Cancel, like any other dismissal, leaves result at Cancel
 * and calendar unchanged. Callers read result and calendar after the dialog is dismissed.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.Calendar;

public class DateTimeDialog extends Dialog {

    public enum DateTimeResult {
        Cancel, OK
    }

    /**
     * Stays Cancel unless confirm runs, so closing with the back button also reads as Cancel.
     */
    public DateTimeDialog.DateTimeResult result = DateTimeDialog.DateTimeResult.Cancel;

    public TextView titleView = null;
    public Button cancelButton = null;
    public Button okButton = null;
    public DatePicker datePicker = null;
    public TimePicker timePicker = null;

    /**
     * Holds the current time from construction. A caller can change it before the dialog is first
     * shown, because onCreate reads it then.
     */
    public Calendar calendar = Calendar.getInstance();

    public DateTimeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dlg_datetime_layout);

            titleView = (TextView) findViewById(R.id.c_txtTitle);
            // The pattern gives a 12-hour clock with an AM/PM marker; for example, 14:05 shows as
            // 02:05 PM.
            titleView.setText(CommonUtils.formatDate(calendar.getTime(), "yyyy/MM/dd hh:mm aaa"));

            cancelButton = (Button) findViewById(R.id.c_btnCancel);
            cancelButton.setText(CommonUtils.localize("DlgDateTime", "Cancel"));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick(DateTimeDialog.this);
                }
            });

            okButton = (Button) findViewById(R.id.c_btnOK);
            okButton.setText(CommonUtils.localize("DlgDateTime", "OK"));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOkClick(DateTimeDialog.this);
                }
            });

            datePicker = (DatePicker) findViewById(R.id.c_dtpDate);
            // Calendar and DatePicker both count months from 0, so MONTH passes through unchanged.
            // The listener reads timePicker, which is only assigned below; this works because the
            // listener fires on later user changes, not during init.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // A fresh Calendar is used so the calendar field keeps its old value until OK
                    // is pressed.
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                    titleView.setText(CommonUtils.formatDate(c.getTime(), "yyyy/MM/dd hh:mm aaa"));
                }
            });

            timePicker = (TimePicker) findViewById(R.id.c_tmpTime);
            timePicker.setIs24HourView(false);
            // HOUR_OF_DAY runs from 0 to 23, which is what setCurrentHour takes even in 12-hour
            // view.
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            // The listener is attached after the hour and minute are seeded, so seeding does not
            // trigger it.
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    Calendar c = Calendar.getInstance();
                    c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hourOfDay, minute, 0);
                    titleView.setText(CommonUtils.formatDate(c.getTime(), "yyyy/MM/dd hh:mm aaa"));
                }
            });
        } catch (Exception ex) {
            // Any setup failure is shown as an error dialog opened from this dialog's context.
            MessageDialog.showException(this, ex, null);
        }
    }

    public static void onCancelClick(DateTimeDialog dialog) {
        dialog.cancelSelection();
    }

    public static void onOkClick(DateTimeDialog dialog) {
        dialog.confirm();
    }

    public final void cancelSelection() {
        try {
            this.result = DateTimeDialog.DateTimeResult.Cancel;
            dismiss();
        } catch (Exception ex) {
            MessageDialog.showException(this, ex, null);
        }
    }

    public final void confirm() {
        try {
            // Seconds are forced to 0 because the pickers have no seconds field.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
            this.result = DateTimeDialog.DateTimeResult.OK;
            dismiss();
        } catch (Exception ex) {
            MessageDialog.showException(this, ex, null);
        }
    }
}
