/*
 * Shows a blocking busy indicator. showProgress creates, shows and returns a dialog that the back
 * button cannot cancel, and the caller later calls dismiss on it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

public class ProgressDialog extends Dialog {
	//Show Progress
	static public ProgressDialog showProgress(Context context) {
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setCancelable(false);
		dlg.show();
		
		return(dlg);
	}
	
	//Initialization
	public ProgressDialog(Context context) {
		super(context);
	}
	
	//dismiss
	public void dismiss() {
		try {
			// The isShowing check and the swallowed exception let dismiss be called twice, or
			// after the window is gone, without error.
			if (isShowing()) {
				super.dismiss();
			}
		}
		catch(Exception e) {
			;
		}
	}
	
	//onCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_progress_layout);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setCancelable(false);
		// Zero dim leaves the screen behind undarkened, and the transparent window shows only the
		// indicator's own background.
		getWindow().setDimAmount(0);
		
		//Background Color
		{
			LinearLayout lnrProgressBg = (LinearLayout)findViewById(R.id.c_lnrProgressBg);
			// The cast requires the layout's background to be a GradientDrawable, which is then
			// tinted with the primary color.
			GradientDrawable drawable = (GradientDrawable)lnrProgressBg.getBackground();
			drawable.setColor(CommonUtils.getPrimaryColor(getContext()));
		}
	}
}
