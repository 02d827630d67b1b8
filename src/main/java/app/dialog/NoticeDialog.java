/*
 * Shows a fixed-width notice with a localized heading, a caller-supplied title and body, and an OK
 * button that closes it. The caller sets messageTitle and messageBody before the first show, since
 * onCreate copies them into the views only once. Later changes to those fields are not displayed.
 * The heading text and the line under it take the app's primary color.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

public class NoticeDialog extends Dialog {
	
	//CloseListener
	public interface CloseListener {
	}

	//data
	public TextView title = null;
	public LinearLayout titleLine = null;
	public TextView messageTitleView = null;
	public TextView messageBodyView = null;
	public Button okButton = null;

	//parameters
	public String messageTitle = "";
	public String messageBody = "";
	
	//Localization
	public static String localize(String key, Object... args) {
		return CommonUtils.localize("DlgNotification", key, args);
	}
	
	//Initialization
	public NoticeDialog(Context context) {
		super(context);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_notification_layout);
		
		// Width comes from CommonUtils.screenWidth called with 0.9 and 400; height wraps the
		// content.
		int dlgWith = CommonUtils.screenWidth(getContext().getResources(), 0.9f, 400);
		getWindow().setLayout(
			dlgWith,
			WindowManager.LayoutParams.WRAP_CONTENT
		);
		
		title = (TextView)findViewById(R.id.c_txtTitle);
		titleLine = (LinearLayout)findViewById(R.id.c_lnrTitleLine);
		messageTitleView = (TextView)findViewById(R.id.c_txtMessageTitle);
		messageBodyView = (TextView)findViewById(R.id.c_txtMessageBody);
		okButton = (Button)findViewById(R.id.c_btnOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleClose(NoticeDialog.this);
			}
		});
		
		titleLine.setBackgroundColor(CommonUtils.getPrimaryColor(getContext()));
		title.setTextColor(CommonUtils.getPrimaryColor(getContext()));
		title.setText(this.localize("Message"));
		messageTitleView.setText(messageTitle);
		messageBodyView.setText(messageBody);
		okButton.setText(this.localize("OK"));
	}
	
	//Handle Close
	public static void handleClose(NoticeDialog self) {
		self.safeDismiss();
	}
	
	//Safe Dismiss
	public final void safeDismiss() {
		// If the first dismiss throws, the stack trace is printed and dismiss is called once more,
		// with nothing to catch a second failure.
		try {
			dismiss();
		}
		catch(Exception e) {
			e.printStackTrace();
			dismiss();
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
}
