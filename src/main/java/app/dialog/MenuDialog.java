/*
 * Shows a bottom-anchored, full-width list of choices, one button per item, plus a cancel button.
 * Each button carries its item's value as a tag. A click goes through the adapter's listener to
 * handleSelect, which records result OK and the value in message before dismissing. Cancel records
 * result Cancel and an empty message instead. Both fields are set before dismiss, so a dismiss
 * listener can read the outcome.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

	//
	//  class MenuItem
	//
	static public class MenuItem {
		public String value = "";
		public String label = "";
		
		public MenuItem(String value, String label) {
			this.value = value;
			this.label = label;
		}
		
	}

	//
	//  class MenuAdapter
	//
	public static class MenuAdapter extends ArrayAdapter<MenuItem> {
		
		//data
		public LayoutInflater inflater = null;
		public ItemClickListener listener = null;
		
		//ItemClickListener
		public interface ItemClickListener {
			void onItemSelected(String value);
		}
		
		//Initialization
		public MenuAdapter(Context ctx, List<MenuItem> menuList) {
			// Resource id -1 is passed because getView inflates its own layout. The items are
			// copied into a fresh list, so adding them leaves the caller's list untouched.
			super(ctx, -1, new ArrayList<MenuItem>());
			
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			clear();
			
			for(MenuItem item: menuList) {
				add(item);
			}
		}
		
		//notifyItemSelected
		public final void notifyItemSelected(View view) {
			String value;
			
			// Exceptions thrown by the listener are reported in a message dialog rather than
			// escaping the click handler.
			try {
				if (listener != null) {
					value = (String)view.getTag();
					listener.onItemSelected(value);
				}
			}
			catch(Exception e) {
				MessageDialog.showException(getContext(), e, null);
			}
		}
		
		//Handle Item Click
		public static void handleItemClick(MenuAdapter self, View view) {
			self.notifyItemSelected(view);
		}
		
		//Show View
		public View getView(final int position, View convertView, ViewGroup parent) {
			final MenuItem item = getItem(position);
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.dlg_menuview_item_layout, parent, false);
			Button btnItem = (Button)view.findViewById(R.id.c_btnItem);
			
			btnItem.setText(item.label);
			// The tag holds the item value that notifyItemSelected later hands to the listener.
			btnItem.setTag(item.value);
			
			btnItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					handleItemClick(MenuAdapter.this, view);
				}
			});
			
			return view;
		}
		
	}

	//class members
	public List<MenuItem> items;
	public ListView listView = null;
	public Button cancelButton = null;
	
	//parameters
	public Result result = Result.Cancel;
	public String message = "";
	
	//Result
	public enum Result {
		Cancel,
		OK
	}
	
	//Initialization
	public MenuDialog(Context ctx, List<MenuItem> items) {
		super(ctx);
		
		this.items = items;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MenuAdapter adapter;
		
		// Must run before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dlg_menuview_layout);
		
		// A transparent decor, bottom gravity and match-parent width make the layout sit flush
		// along the screen's lower edge.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(
			WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.WRAP_CONTENT
		);
		
		//Cancel Button
		cancelButton = (Button)findViewById(R.id.c_btnCancel);
		cancelButton.setText(this.localize("Cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleCancel(MenuDialog.this);
			}
		});
		
		//List View
		adapter = new MenuAdapter(getContext(), this.items);
		adapter.listener = new MenuAdapter.ItemClickListener() {
			public void onItemSelected(String value) {
				handleSelect(MenuDialog.this, value);
			}
		};
		listView = (ListView)findViewById(R.id.c_lstView);
		listView.setAdapter(adapter);
	}
	
	//Localization
	private String localize(String key) {
		return CommonUtils.localize("DlgMenu", key);
	}
	
	//Handle Cancel
	public static void handleCancel(MenuDialog self) {
		self.cancelSelection();
	}
	
	//Handle Select
	public static void handleSelect(MenuDialog self, String value) {
		self.finishWithValue(value);
	}
	
	//Cancel Selection
	public final void cancelSelection() {
		// Clearing message keeps a value from an earlier selection from being read as the outcome
		// after a cancel.
		result = Result.Cancel;
		message = "";
		dismiss();
	}
	
	//Finish With Value
	public final void finishWithValue(String value) {
		result = Result.OK;
		message = value;
		dismiss();
	}
	
}
