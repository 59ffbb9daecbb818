/*
 * Shows scanned devices as rows with name, address and a checkbox, and keeps each row's checkbox
 * so the caller can read by position which rows were ticked. Every getView call inflates a new row
 * instead of reusing convertView.
 */
package mobi.dortelio.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Vector;

public class WifiListAdapter extends BaseAdapter {
	private final Context context;
	private Vector<Device> devList;
	/**
	 * One slot per device, sized once from the list at construction.
	 */
	private CheckBox[] cbList;

	public WifiListAdapter(Context context, Vector<Device> devList) {
		this.context = context;
		this.devList = devList;
		this.cbList = new CheckBox[devList.size()];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		
		rowView = inflater.inflate(R.layout.row_adapter_wifi_list, parent, false);
		
		TextView twName = (TextView) rowView.findViewById(R.id.name);
		TextView twAddress = (TextView) rowView.findViewById(R.id.ssid);
		CheckBox cb = (CheckBox) rowView.findViewById(R.id.selected);

		// Keeps each row's checkbox so its selection can be read by position via getCheckBox. A
		// slot stays null until its row has been built; a rebuilt row keeps the old box's state.
		if (cbList[position] != null)
			cb.setChecked(cbList[position].isChecked());
		cbList[position] = cb;
		twName.setText(devList.elementAt(position).getName());
		twAddress.setText(devList.elementAt(position).getAddress());

		return rowView;
	}

	@Override
	public int getCount() {
		// The row count is the list size at construction; devices added to devList later are not
		// shown.
		return cbList.length;
	}



	@Override
	public Object getItem(int position) {
		// Rows carry no item object or id; the position is the only key, as in getCheckBox.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public CheckBox getCheckBox(int position) {
		// Null for a row that getView has not built yet.
		return cbList[position];
	}
	
}
