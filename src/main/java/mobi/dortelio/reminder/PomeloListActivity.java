/*
 * Subclasses such as ChoseIconActivity read and write through dba after calling super.onCreate.
 * They pass an OnItemClicked to IconListAdapter.setItemClickedListener to receive taps on item
 * rows and on extra buttons.
 */
package mobi.dortelio.reminder;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * Base of the list screens: gives each subclass the shared database adapter in dba once onCreate
 * has run, and declares the callback IconListAdapter reports row clicks through.
 */
public class PomeloListActivity extends SherlockListActivity {

	protected DBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dba = DBHelper.get(getApplicationContext());
	}

	/**
	 * Item positions exclude the extra-button rows; extra buttons report their own index.
	 */
	public interface OnItemClicked {
		void onItemClicked(int position);

		void onItemLongClicked(int position);

		/**
		 * A screen with no extra buttons can leave both add callbacks empty, as ChoseIconActivity
		 * does.
		 */
		void onAddClicked(int extra_position);

		void onAddLongClicked(int extra_position);
	}
}
