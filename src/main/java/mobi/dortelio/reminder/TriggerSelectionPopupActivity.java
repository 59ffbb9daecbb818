/*
 * Lets the user pick one trigger kind for the context whose id arrives in the "_id" extra, from a
 * 14-row icon list built in onResume. A click first stores the row's label with dba.updateContext.
 * Device, position and people rows then start ChoseDeviceActivity, MapsActivity or the system
 * contact picker for a result, while power and headset rows insert the trigger at once and finish
 * with RESULT_OK. onActivityResult finishes with RESULT_OK when a child reports success, and for a
 * picked contact it inserts the trigger itself. Back and the action bar's up button finish with
 * RESULT_CANCELED.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.actionbarsherlock.view.MenuItem;

public class TriggerSelectionPopupActivity extends PomeloListActivity {

	/**
	 * Row labels from the most recent onResume, kept so onItemClicked can store the clicked row's
	 * label; null until onResume has run.
	 */
	private String[] _names;
	/**
	 * Id of the context being edited, read once from the launching intent; -1 when the extra is
	 * absent, and passed unchanged to every dba call and child activity.
	 */
	private long _id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_trigger_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.chose_trigger);
				
		_id = getIntent().getLongExtra("_id", -1);
	}

	/**
	 * Child results are routed by request code; a non-OK result from the device or map screen does
	 * nothing, so this list stays open for another choice.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  switch(reqCode)
	  {
	  	case Constants.ADDING_DEVICE: //Triggers
	  	  if(resultCode == RESULT_OK){
	  	    Intent returnIntent = new Intent();
	  	    setResult(RESULT_OK, returnIntent);
	  	    finish();
	  	  }
	  	  break;
	    case Constants.SELECTING_PEOPLE: //People Selection
	      if (resultCode == RESULT_OK) { 
			// data is only read on RESULT_OK; the returned Uri points at the picked contact, and a
			// null projection returns all of its columns.
			Uri contactData = data.getData(); 
			Cursor c =  getContentResolver().query(contactData, null, null, null, null);
			// If the cursor has no row, no trigger is inserted, yet the screen still finishes with
			// RESULT_OK below.
			if (c.moveToFirst()) {
				c.getString(c.getColumnIndex(ContactsContract.Contacts._ID ) ); 
				String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// The stored trigger is the localized word for contact plus the contact's display
				// name, typed as trig_add_people.
				dba.insertTrigger(_id, getString(R.string.contact), name, getResources().getInteger(R.integer.trig_add_people));
			}
			// The cursor is closed before finishing so it is not left open once the activity is
			// gone.
			c.close();
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);
			finish();
	      } else {
    	    // Cancelling the picker only records RESULT_CANCELED and leaves this screen open,
    	    // unlike the success path, which finishes.
    	    Intent returnIntent = new Intent();
    	    setResult(RESULT_CANCELED, returnIntent);
	      }
	      break;
	    case Constants.ADDING_POSITION: // Maps
	      if (resultCode == RESULT_OK){ 
	  	    Intent returnIntent = new Intent();
	        setResult(RESULT_OK,returnIntent);
	  	    finish();
	      }
	      break;
	  }
	}

	@Override
	protected void onResume() {

		// The list and adapter are rebuilt on every resume, including after returning from a child
		// screen, so _names always matches the adapter currently shown.
		super.onResume();
		// Positions here must line up with icons_s below and with types in onItemClicked. All three
		// arrays hold 14 entries indexed by the same pos.
		String[] names = new String[] {	
			getString(R.string.within_wifi_range),
			getString(R.string.connect_wifi),
			getString(R.string.disconnect_wifi),
			getString(R.string.within_bluetooth_range),
			getString(R.string.bluetooth_connection),
			getString(R.string.bluetooth_disonnection),
			getString(R.string.within_cellular_range),
			getString(R.string.read_nfc),
			getString(R.string.close_to_position),
			getString(R.string.people),
			getString(R.string.power_connected),
			getString(R.string.power_disconnected),
			getString(R.string.headset_connected),
			getString(R.string.headset_disconnected),
		};
		_names = names;
		// Drawable resource ids, as strings
		String[] icons_s = new String[]{
			"2130837890",
			"2130837890",
			"2130837890",
			"2130837883",
			"2130837883",
			"2130837883",
			"2130837884",
			"2130837886",
			"2130837888",
			"2130837887",
			"2130837889",			
			"2130837889",
			"2130837885",
			"2130837885",
			};
		IconListAdapter ad = new IconListAdapter(this,names,null,icons_s);
		// Clicks are wired through the adapter with manageClick and setItemClickedListener, so a
		// row click arrives at itemClickListener with its position.
		ad.manageClick(getListView());
		ad.setItemClickedListener(itemClickListener);

		getListView().setAdapter(ad);
	}


	/**
	 * Listener handed to the adapter; only onItemClicked acts, and the long-click and add
	 * callbacks are left empty.
	 */
	private OnItemClicked itemClickListener = new OnItemClicked(){
		@Override	
		public void onItemLongClicked(int pos) {
		}
		@Override
		public void onItemClicked(int pos) {
			// Same order as names in onResume, so types[pos] is the trigger type of the clicked row.
			int[] types = {
					getResources().getInteger(R.integer.trig_add_wifi),
					getResources().getInteger(R.integer.trig_conn_wifi),
					getResources().getInteger(R.integer.trig_disc_wifi),
					getResources().getInteger(R.integer.trig_add_bt),
					getResources().getInteger(R.integer.trig_conn_bt),
					getResources().getInteger(R.integer.trig_disc_bt),
					getResources().getInteger(R.integer.trig_add_cell),
					getResources().getInteger(R.integer.trig_add_nfc),
					getResources().getInteger(R.integer.trig_add_pos),					
					getResources().getInteger(R.integer.trig_add_people),
					getResources().getInteger(R.integer.trig_power_conn),
					getResources().getInteger(R.integer.trig_power_disc),
					getResources().getInteger(R.integer.trig_headset_conn),
					getResources().getInteger(R.integer.trig_headset_disconn),					
					};
					
					// The label is written before any branch runs, so it stays saved even if the
					// child screen is later cancelled.
					dba.updateContext(_id, _names[pos]);	
					// pos must be in 0..13 to index types and _names; for example pos 8 gives
					// trig_add_pos and opens MapsActivity.
					int type = types[pos];
					// Each branch re-reads its resource integer to compare with type; the chain
					// runs top to bottom and only the first match acts.
					Resources resources = getResources();
					//////////////////////////////////// WIFI
					if(type == resources.getInteger(R.integer.trig_add_wifi)){
						// Wifi, Bluetooth, cellular and NFC rows all open ChoseDeviceActivity with
						// request code ADDING_DEVICE and the same _id, differing only in the type
						// extra.
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type );		
						startActivityForResult(intent, Constants.ADDING_DEVICE);
					}
					else if(type == resources.getInteger(R.integer.trig_conn_wifi)){
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);
						startActivityForResult(intent, Constants.ADDING_DEVICE);
					}
					else if(type == resources.getInteger(R.integer.trig_disc_wifi)){
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);	
						startActivityForResult(intent, Constants.ADDING_DEVICE);
					}	
					//////////////////////////////////// BT
					else if( type == resources.getInteger(R.integer.trig_add_bt)){
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);		
						startActivityForResult(intent, Constants.ADDING_DEVICE);
					}	
					else if(type == resources.getInteger(R.integer.trig_conn_bt)){

						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);
						startActivityForResult(intent, Constants.ADDING_DEVICE);

					}		
					else if(type == resources.getInteger(R.integer.trig_disc_bt)){

						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);	
						startActivityForResult(intent, Constants.ADDING_DEVICE);

					}	
					////////////////////////////// CELLULAR
					else if(type == resources.getInteger(R.integer.trig_add_cell)){
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);		
						startActivityForResult(intent, Constants.ADDING_DEVICE);			
					}
					////////////////////////////// NFC
					else if(type == resources.getInteger(R.integer.trig_add_nfc)){
						Intent intent = new Intent(getApplicationContext(), ChoseDeviceActivity.class);	
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);
						startActivityForResult(intent, Constants.ADDING_DEVICE);			
					}	
					////////////////////////////// MAPS
					else if(type == resources.getInteger(R.integer.trig_add_pos)){
						// Position rows go to MapsActivity under ADDING_POSITION with _id and
						// type; onActivityResult only finishes when it succeeds.
						Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
						intent.putExtra("_id", _id);
						intent.putExtra("type", type);
						startActivityForResult(intent, Constants.ADDING_POSITION);					
					}	
					////////////////////////////// CONTACTS
					else if(type == resources.getInteger(R.integer.trig_add_people)){
						// The contact picker gets no _id or type; the trigger is inserted in
						// onActivityResult once a contact comes back.
						Intent intent = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, Constants.SELECTING_PEOPLE);
						
					}		
					////////////////////////////// BATTERY
					else if(type == resources.getInteger(R.integer.trig_power_conn)){
						
						// Power and headset rows need no further choice, so the trigger is
						// inserted directly with fixed localized strings and the screen finishes
						// with RESULT_OK.
						dba.insertTrigger(_id,getString(R.string.power_conn),
								getString(R.string.power_conn_str),
								type);
					    
						Intent returnIntent = new Intent();
						setResult(RESULT_OK,returnIntent);
							finish();
					
					}		
					else if(type == resources.getInteger(R.integer.trig_power_disc)){
											
						dba.insertTrigger(_id,getString(R.string.power_disc),
								getString(R.string.power_disc_str),
								type);
						
						Intent returnIntent = new Intent();
				  	    setResult(RESULT_OK,returnIntent);
			  	    	finish();
			  	    	
					}	
					else if(type == resources.getInteger(R.integer.trig_headset_conn)){
							
						// Both headset rows use the headset label and reuse the power connected
						// and disconnected strings as their third field.
						dba.insertTrigger(_id,getString(R.string.headset),
								getString(R.string.power_conn_str),
								type);
						
						Intent returnIntent = new Intent();
				  	    setResult(RESULT_OK,returnIntent);
			  	    	finish();
			  	    	
					}	
					else if(type == resources.getInteger(R.integer.trig_headset_disconn)){
											
						dba.insertTrigger(_id,getString(R.string.headset),
								getString(R.string.power_disc_str),
								type);
						
						Intent returnIntent = new Intent();
				  	    setResult(RESULT_OK,returnIntent);
			  	    	finish();
			  	    	
					}	
					
					}
					
					@Override
					public void onAddLongClicked(int pos) {

					}
					@Override
					public void onAddClicked(int pos) {

					}	
					};
				
					@Override
				public void onBackPressed() {
					// The result is set before super.onBackPressed finishes the activity, so the
					// caller receives RESULT_CANCELED.
					Intent returnIntent = new Intent();
		  	    	setResult(RESULT_CANCELED, returnIntent);
		  	    	super.onBackPressed();
				}		
					
					@Override
				    public boolean onOptionsItemSelected(MenuItem item) {
				        // Handle item selection
				        switch (item.getItemId()) {
				            // The up arrow enabled in onCreate cancels the same way as back.
				            case android.R.id.home:        
								Intent returnIntent = new Intent();
					  	    	setResult(RESULT_CANCELED, returnIntent);
					        	finish();
								break;
				        }
				        // super is still called after finish, and its return value is passed
				        // through.
				        return super.onOptionsItemSelected(item);
				    }
}
