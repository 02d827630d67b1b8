/*
 * Shows a titled list of choices as buttons and records which one was tapped. The adapter copies
 * the given ListItem entries, draws each label on a button whose tag carries the value, and
 * reports taps through ItemClickListener to selectItem. selectItem sets result to OK and
 * resultText to the value. cancelSelection sets Cancel and an empty text. Both then dismiss the
 * dialog, and callers read result and resultText afterwards.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.platform.base.common.util.helper.CommonUtils;

import com.elnonia.olomobile.app.neptunepalace.R;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends Dialog {

    public enum ListResult {
        Cancel, OK
    }

    /**
     * Stays Cancel with an empty resultText if the dialog closes any other way than an item tap,
     * such as the back button.
     */
    public ListDialog.ListResult result = ListDialog.ListResult.Cancel;
    public String title;
    public List<ListDialog.ListItem> items;
    public String resultText = "";

    public TextView titleView = null;
    public ListView listView = null;
    public Button cancelButton = null;

    public ListDialog(Context context, String title, List<ListDialog.ListItem> items) {
        super(context);
        this.title = title;
        this.items = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_listview_layout);

        titleView = (TextView) findViewById(R.id.c_txtTitle);
        titleView.setText(title);
        // The title text and both separator lines take the app's primary color.
        titleView.setTextColor(CommonUtils.getPrimaryColor(this.getContext()));

        LinearLayout topLine = (LinearLayout) findViewById(R.id.c_lnrTopLine);
        topLine.setBackgroundColor(CommonUtils.getPrimaryColor(this.getContext()));

        LinearLayout bottomLine = (LinearLayout) findViewById(R.id.c_lnrBottomLine);
        bottomLine.setBackgroundColor(CommonUtils.getPrimaryColor(this.getContext()));

        cancelButton = (Button) findViewById(R.id.c_btnCancel);
        cancelButton.setText(CommonUtils.localize("DlgList", "Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(ListDialog.this);
            }
        });

        final ListDialog.ListItemAdapter adapter = new ListDialog.ListItemAdapter(getContext(), this.items);
        // Routes item taps from the adapter back to this dialog. While listener is null, the
        // adapter ignores taps.
        adapter.listener = new ListDialog.ListItemAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(String value) {
                onItemClick(ListDialog.this, value);
            }
        };

        listView = (ListView) findViewById(R.id.c_lstView);
        listView.setAdapter(adapter);

        // With more than 5 items, the list height is fixed to 80% of the screen height minus
        // 100dp. For example, a 2000px screen with 100dp equal to 300px gives (2000 - 300) * 0.8 =
        // 1360px. With 5 or fewer items, the layout's own height applies.
        if (this.items.size() > 5) {
            float screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            float statusBarHeight = CommonUtils.dpToPx(getContext().getResources(), 100);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) ((screenHeight - statusBarHeight) * 0.8);
            listView.setLayoutParams(params);
        }
    }

    public static void onCancelClick(ListDialog dialog) {
        dialog.cancelSelection();
    }

    public static void onItemClick(ListDialog dialog, String value) {
        dialog.selectItem(value);
    }

    public final void cancelSelection() {
        try {
            this.result = ListDialog.ListResult.Cancel;
            // Resets the text so a Cancel result always comes with an empty string.
            this.resultText = "";
            dismiss();
        } catch (Exception ex) {
            MessageDialog.showException(this, ex, null);
        }
    }

    public final void selectItem(String value) {
        try {
            this.result = ListDialog.ListResult.OK;
            this.resultText = value;
            dismiss();
        } catch (Exception ex) {
            MessageDialog.showException(this, ex, null);
        }
    }

    /**
     * One choice: label is what the user sees, and value is what ends up in resultText.
     */
    public static class ListItem {
        public String value = "";
        public String label = "";

        public ListItem(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    public static class ListItemAdapter extends ArrayAdapter<ListDialog.ListItem> {

        public LayoutInflater inflater = null;
        public ListDialog.ListItemAdapter.ItemClickListener listener = null;

        public ListItemAdapter(Context context, List<ListDialog.ListItem> items) {
            // The resource id -1 is never used, because getView inflates its own item layout. The
            // adapter gets a new ArrayList, so the caller's entries are copied one by one and
            // later changes to that list are not seen.
            super(context, -1, new ArrayList<ListDialog.ListItem>());
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clear();
            for (ListDialog.ListItem item : items) {
                add(item);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ListDialog.ListItem item = getItem(position);
            View layout = inflater.inflate(R.layout.dlg_listview_item_layout, viewGroup, false);
            Button label = (Button) layout.findViewById(R.id.c_btnItem);
            label.setText(item.label);
            // The value rides on the button's tag so handleClick can read it back without the
            // position.
            label.setTag(item.value);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(v);
                }
            });
            return layout;
        }

        // The clicked button's tag holds the item's value
        public final void handleClick(View v) {
            try {
                if (this.listener != null) {
                    this.listener.onItemSelected((String) v.getTag());
                }
            } catch (Exception ex) {
                // Errors while reporting, including a tag that is not a String, are shown as an
                // error dialog.
                MessageDialog.showException(getContext(), ex, null);
            }
        }

        /**
         * Implemented by ListDialog to receive the value of the tapped item.
         */
        public interface ItemClickListener {
            void onItemSelected(String value);
        }
    }
}
