/*
 * Builds an alert dialog with up to three buttons, whose layout, colors and default texts depend
 * on a DialogType. The static show methods fill the public fields, attach a dismiss listener and
 * show the dialog. onCreate, which runs when the dialog is first shown, then reads those fields to
 * configure the views. Each button stores 1, 2 or 3 in result before dismissing, so the dismiss
 * listener can tell which button closed the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

public class MessageDialog extends Dialog {

    public LinearLayout titleBar = null;
    public TextView titleView = null;
    public LinearLayout titleLine = null;

    public LinearLayout messageBar = null;
    public TextView messageView = null;

    public Button button1 = null;
    public Button button2 = null;
    public Button button3 = null;
    public LinearLayout dividerLine12 = null;
    public LinearLayout dividerLine23 = null;

    public String message = "";
    /**
     * Stays 0 until a button is pressed, so a back-button dismissal of a cancelable dialog leaves
     * it at 0. Buttons set 1, 2 or 3 by position, not by meaning.
     */
    public int result = 0;

    public enum DialogType {
        OK, Warning, Error, YesNo, YesNoCancel
    }

    /**
     * Read in onCreate, so it must be set before show. The default OK gives the single-button
     * information style.
     */
    public DialogType type = DialogType.OK;
    /**
     * Null or empty keeps the type's localized default text for that button.
     */
    public String button1Text = "";
    public String button2Text = "";
    public String button3Text = "";
    /**
     * Null or empty hides the whole title bar; any other text replaces the type's default title.
     */
    public String title = "";

    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * Looks up texts under the DlgAlert section and passes params through.
     */
    public static String localize(String text, Object... params) {
        return CommonUtils.localize("DlgAlert", text, params);
    }

    public static void showException(Dialog parentDialog, Exception ex, final DismissCallback callback) {
        showException(parentDialog.getContext(), ex, callback);
    }

    public static void showException(Context context, Exception ex, final DismissCallback callback) {
        // The stack trace is printed first, and a null message becomes "Unknown Error". The empty
        // button and title give the default OK text and no title bar, so an exception with message
        // "timeout" shows only that text and an OK button.
        ex.printStackTrace();
        String msg = ex.getMessage();
        showError(context, (msg == null) ? "Unknown Error" : msg, "", "", callback);
    }

    public static void showError(Context context, String message, String button, String title, final DismissCallback callback) {
        MessageDialog dlg = new MessageDialog(context);
        dlg.type = DialogType.Error;
        dlg.message = message;
        // Cancelable, so the back button closes it with result 0. The callback still runs because
        // it is tied to dismissal, not to a button.
        dlg.setCancelable(true);
        dlg.button3Text = button;
        dlg.title = title;
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The callback is optional here; with null, the dismissal is simply ignored.
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        dlg.show();
    }

    public static void showInfo(Context context, String message, String button, String title, final DismissCallback callback) {
        MessageDialog dlg = new MessageDialog(context);
        dlg.type = DialogType.OK;
        dlg.message = message;
        dlg.setCancelable(true);
        dlg.button3Text = button;
        dlg.title = title;
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        dlg.show();
    }

    public static void showWarning(Context context, String message, String button, String title, final DismissCallback callback) {
        MessageDialog dlg = new MessageDialog(context);
        dlg.type = DialogType.Warning;
        dlg.message = message;
        dlg.setCancelable(true);
        dlg.button3Text = button;
        dlg.title = title;
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        dlg.show();
    }

    public static void showYesNo(Context context, String message, String no, String yes, String title, final ConfirmCallback callback) {
        final MessageDialog dlg = new MessageDialog(context);
        dlg.type = DialogType.YesNo;
        dlg.message = message;
        // Not cancelable, so the back button cannot close it and the answer has to come from
        // button 2 or 3.
        dlg.setCancelable(false);
        // No goes on button 2 and Yes on button 3, matching the YesNo layout that hides button 1.
        dlg.button2Text = no;
        dlg.button3Text = yes;
        dlg.title = title;
        // Converts result into the yes/no answer: any value other than 3, such as 2 for No, gives
        // false. Unlike the other show methods, this one expects a non-null callback.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // button 3 is the "Yes" button
                callback.onConfirm((dlg.result == 3));
            }
        });
        dlg.show();
    }

    public interface DismissCallback {
        void onAction();
    }

    public interface ConfirmCallback {
        void onConfirm(boolean confirm);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_alert_layout);

        float sizeRatio = 0.8F;
        int maxWidth = 360;
        int width = CommonUtils.screenWidth(getContext().getResources(), sizeRatio, maxWidth);
        // The width comes from screenWidth with ratio 0.8 and limit 360, and the height wraps the
        // content.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        titleBar = (LinearLayout) findViewById(R.id.c_lnrTitleBG);
        titleView = (TextView) findViewById(R.id.c_txtTitle);
        titleLine = (LinearLayout) findViewById(R.id.c_lnrTitleLine);

        messageBar = (LinearLayout) findViewById(R.id.c_lnrMessageBG);
        messageView = (TextView) findViewById(R.id.c_txtMessage);

        button1 = (Button) findViewById(R.id.c_btnButton1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton1Click(MessageDialog.this);
            }
        });

        button2 = (Button) findViewById(R.id.c_btnButton2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton2Click(MessageDialog.this);
            }
        });

        button3 = (Button) findViewById(R.id.c_btnButton3);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton3Click(MessageDialog.this);
            }
        });

        dividerLine12 = (LinearLayout) findViewById(R.id.c_lnrButtonDivider12);
        dividerLine23 = (LinearLayout) findViewById(R.id.c_lnrButtonDivider23);

        int accentColor = CommonUtils.getPrimaryColor(this.getContext());
        titleLine.setBackgroundColor(accentColor);

        // Single-button types hide button 1, button 2 and both dividers, leaving button 3 as OK.
        // Their title uses the primary color for OK and the warning or error color resource
        // otherwise.
        if (type == DialogType.OK || type == DialogType.Warning || type == DialogType.Error) {
            if (type == DialogType.OK) {
                titleView.setTextColor(CommonUtils.getPrimaryColor(this.getContext()));
                titleView.setText(MessageDialog.localize("Information"));
                button3.setText(MessageDialog.localize("OK"));
            } else if (type == DialogType.Warning) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.warning));
                titleView.setText(MessageDialog.localize("Warning"));
                button3.setText(MessageDialog.localize("OK"));
            } else if (type == DialogType.Error) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                titleView.setText(MessageDialog.localize("Error"));
                button3.setText(MessageDialog.localize("OK"));
            }
            messageView.setText(message);
            button1.setVisibility(View.GONE);
            dividerLine12.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            dividerLine23.setVisibility(View.GONE);
        } else if (type == DialogType.YesNo) {
            titleView.setTextColor(CommonUtils.getPrimaryColor(this.getContext()));
            titleView.setText(MessageDialog.localize("Question"));
            button2.setText(MessageDialog.localize("No"));
            button3.setText(MessageDialog.localize("Yes"));
            messageView.setText(message);
            button1.setVisibility(View.GONE);
            dividerLine12.setVisibility(View.GONE);
        } else if (type == DialogType.YesNoCancel) {
            titleView.setTextColor(CommonUtils.getPrimaryColor(this.getContext()));
            titleView.setText(MessageDialog.localize("Question"));
            button1.setText(MessageDialog.localize("Cancel"));
            button2.setText(MessageDialog.localize("No"));
            button3.setText(MessageDialog.localize("Yes"));
            messageView.setText(message);
        }
        // When no title is given, the localized default title set above stays hidden. The message
        // area grows to make up for it; for example, a minimum height of 100px becomes 150.
        if ((title == null) || (title.equals(""))) {
            titleBar.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
            messageBar.setMinimumHeight((int) (messageBar.getMinimumHeight() * 1.5));
        } else {
            titleView.setText(title);
        }
        // Custom texts are applied last so they override the type defaults set above.
        if ((button1Text != null) && (!button1Text.equals(""))) {
            button1.setText(button1Text);
        }
        if ((button2Text != null) && (!button2Text.equals(""))) {
            button2.setText(button2Text);
        }
        if ((button3Text != null) && (!button3Text.equals(""))) {
            button3.setText(button3Text);
        }
    }

    public static void onButton1Click(MessageDialog dialog) {
        dialog.dismissAsButton1();
    }

    public static void onButton2Click(MessageDialog dialog) {
        dialog.dismissAsButton2();
    }

    public static void onButton3Click(MessageDialog dialog) {
        dialog.dismissAsButton3();
    }

    /**
     * result is set before dismiss because the dismiss listener reads it. If dismiss throws, the
     * trace is printed and dismiss is tried once more.
     */
    public final void dismissAsButton1() {
        try {
            result = 1;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    public final void dismissAsButton2() {
        try {
            result = 2;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    public final void dismissAsButton3() {
        try {
            result = 3;
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
