/*
 * Edits one context record and the triggers attached to it, creating an empty context row first
 * when no id is passed in. onCreate loads or inserts the row and, unless started as nested, opens
 * a dba transaction that stays open until edit_done commits it on save or ends it without success
 * on discard. refreshList rebuilds the trigger list and the parallel id and type arrays from dba
 * on every resume and after each deletion, and it also reloads the icon. A long-click on a row
 * opens an edit or delete dialog, the extra add row starts trigger selection, and speech
 * recognition can fill in the name.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Classe per a crear un context.
 * 
 */

public class AddContextActivity extends PomeloListActivity {
	private TextView teName;
	private CheckBox cbVisible;
	private IconListAdapter triggerAdapter;
	/**
	 * _id is the context row being edited, and after onCreate it always names a row because one is
	 * inserted when none was passed; _id_task, when 0 or more, is a task linked to this context on
	 * a nested save.
	 */
	private long _id,_id_task;
	/**
	 * _ids_trigger and _type are filled by refreshList in list order, so position i of the list
	 * maps to index i here, which is how the long-click dialog finds its trigger.
	 */
	private long [] _ids_trigger;
	private int [] _type;
	private ImageView iw_change_icon;
	/**
	 * True when an existing id came in; decides whether a nested discard deletes the row and which
	 * tab is restored on exit.
	 */
	private boolean editing;
	/**
	 * Nested callers get no transaction, so edit_done has to undo a newly inserted row by hand.
	 */
	private boolean nested;
	private LocationManager locationManager;

    
    /**
     * Only long-clicks on trigger rows and clicks on the extra add row do anything; plain clicks
     * are ignored.
     */
    private OnItemClicked itemClicked = new OnItemClicked()
    {
		@Override
		public void onItemLongClicked(int position) {
			showDialogButtonClick(position);
		}

		@Override
		public void onItemClicked(int position) {
			
		}

		@Override
		public void onAddLongClicked(int pos) {
		
		}

		@Override
		public void onAddClicked(int pos) {
			// The selection screen gets this context's id so the new trigger attaches to it, and
			// onResume then shows it through refreshList.
			Intent tsi = new Intent(getApplicationContext(),TriggerSelectionPopupActivity.class);
			tsi.putExtra("_id", _id);
			startActivity(tsi);
		}
    };
	
	private View.OnClickListener changeIconListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The chooser is told the id and the type "context"; the stored choice is read back by
			// refreshIcon on resume.
			Intent si = new Intent(getApplicationContext(),ChoseIconActivity.class);
			si.putExtra("_id", _id);
			si.putExtra("type", "context");
			startActivity(si);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_context);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		teName = (TextView) findViewById(R.id.add_name);
		cbVisible = (CheckBox) findViewById(R.id.cb_visible);
		iw_change_icon= (ImageView) findViewById(R.id.iw_change_icon);
		iw_change_icon.setClickable(true);
		iw_change_icon.setOnClickListener(changeIconListener);

		// A missing _id gives -1, meaning create mode, and editing is true for any id of 0 or
		// more.
		_id = getIntent().getLongExtra("_id",-1);
		_id_task = getIntent().getLongExtra("_id_task",-1);
		editing = _id>=0 ? true : false;
		nested = getIntent().getBooleanExtra("nested", false);
		// From here on, changes made through dba, including the empty row inserted below, stay
		// uncommitted until edit_done.
		if(!nested)
			dba.beginTransaction();   

		if(_id!=-1)
		{
			Cursor c = dba.getContext(_id);
			c.moveToFirst();
			teName.setText(c.getString(DBAdapter._KEY_CONTEXT_NAME));
			c.getInt(DBAdapter._KEY_CONTEXT_PRIORITY);
			// Visibility is stored as an int, and any positive value counts as visible.
			boolean visible = c.getInt(DBAdapter._KEY_CONTEXT_VISIBLE)>0;
			cbVisible.setChecked(visible);
			c.close();
		}
		else
		{    	
			// The row is created at once so that triggers and icons can refer to its id before the
			// user saves; the name is prefilled from the task_name extra when the caller sent one.
			_id = dba.insertEmptyContext();
			teName.setText(getIntent().getStringExtra("task_name"));
			cbVisible.setChecked(true);//default to visible
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		refreshList();
	}
	
	/**
	 * Rebuilds the adapter from this context's triggers: each row gets a name, an address, a
	 * detail text and an icon id string, chosen by comparing the type with integer resources,
	 * where the first match wins and unknown types get empty detail and a default icon. It refills
	 * _ids_trigger and _type, so any list position is only valid against the latest call.
	 */
	void refreshList()
	{
		Cursor c = dba.getTriggersByPlaceId(_id);
		c.moveToFirst();
		
		final String [] names = new String[c.getCount()];
		final String [] addresses = new String[c.getCount()];
		final String [] details = new String[c.getCount()];
		final String [] icons= new String[c.getCount()];
		
		this._ids_trigger = new long[c.getCount()];
		this._type= new int[c.getCount()];
		
		for(int i=0;i<c.getCount();i++)
		{
			names[i] = c.getString(DBAdapter._KEY_TRIGGER_NAME);
			addresses[i] = c.getString(DBAdapter._KEY_TRIGGER_ADDRESS);
			_ids_trigger[i] = c.getInt(DBAdapter._KEY_TRIGGER_ID);
			_type[i] = c.getInt(DBAdapter._KEY_TRIGGER_TYPE);
			Resources res = getResources();
			// Position triggers show the radius plus the current distance, e.g. radius 200 with a
			// fix 1530 m away gives the radius label, "200m", then the distance label and "1.5
			// km".
			if(_type[i] == res.getInteger(R.integer.trig_add_pos))
			{
				int radius = c.getInt(DBAdapter._KEY_TRIGGER_RADIUS);
				String position = c.getString(DBAdapter._KEY_TRIGGER_ADDRESS);
				details[i] = getString(R.string.radius_) + radius + "m" + getPresentDistance(position);
				icons[i] = "2130837888";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_conn_wifi))
			{
				details[i] = getString(R.string.on_connect);
				icons[i] = "2130837890";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_disc_wifi))
			{
				details[i] = getString(R.string.on_disconnect);
				icons[i] = "2130837890";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_add_wifi))
			{
				details[i] = getString(R.string.on_scan);
				icons[i] = "2130837890";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_add_bt))
			{
				details[i] = getString(R.string.on_scan);
				icons[i] = "2130837883";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_conn_bt))
			{
				details[i] = getString(R.string.on_connect);
				icons[i] = "2130837883";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_disc_bt))
			{
				details[i] = getString(R.string.on_disconnect);
				icons[i] = "2130837883";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_add_cell))
			{
				details[i] = getString(R.string.on_scan);
				icons[i] = "2130837884";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_add_people))
			{
				details[i] = getString(R.string.on_call);
				icons[i] = "2130837887";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_add_nfc))
			{
				details[i] = getString(R.string.on_read);
				icons[i] = "2130837886";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_power_conn))
			{
				details[i] = "";
				icons[i] = "2130837889";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_power_disc))
			{
				details[i] = "";
				icons[i] = "2130837889";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_headset_conn))
			{
				details[i] = "";
				icons[i] = "2130837885";
			}
			else if(_type[i] == res.getInteger(R.integer.trig_headset_disconn))
			{
				details[i] = "";
				icons[i] = "2130837885";
			}
			else
			{
				details[i] = "";
				icons[i] = "2130837997";
			}
			c.moveToNext();
		}
		// A new adapter is built each time, and an extra add row is always appended, worded for an
		// empty or non-empty list; its clicks reach onAddClicked.
		triggerAdapter = new IconListAdapter(this,names,addresses,icons,details);
		if(names.length == 0)
		{
			triggerAdapter.addExtraButton(getString(R.string.no_triggers_yet),getString(R.string.click_here_to_add_one), R.drawable.ic_plus);
		}
		else
		{
			triggerAdapter.addExtraButton(getString(R.string.add_trigger),getString(R.string.click_here_to_add_another_trigger),R.drawable.ic_plus);
		}
		triggerAdapter.manageClick(getListView());
		triggerAdapter.setItemClickedListener(itemClicked);
		getListView().setAdapter(triggerAdapter);
		c.close();
		
		refreshIcon();
	}
	
	/**
	 * position is "lat,lon" in integer microdegrees, e.g. "41385064,2173403" gives 41.385064,
	 * 2.173403. The network provider is tried before GPS. Only the last known fix is used, and the
	 * result is "" when no provider is enabled or no fix exists.
	 */
	String getPresentDistance(String position)
	{
		Location loc=null;
		String res="";
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if(loc!=null)
		{
			String [] latlon = position.split(",");
			int lat = Integer.parseInt(latlon[0].trim());
			int lon = Integer.parseInt(latlon[1].trim());

			Location triggerLocation = new Location("hola");
			triggerLocation.setLatitude(lat/1e6);
			triggerLocation.setLongitude(lon/1e6);
			float distance = triggerLocation.distanceTo(loc);
			
			// Above 1000 m the value is shown in km with one decimal using the default locale's
			// decimal mark, e.g. 1530 gives 1.5 km; otherwise whole metres, e.g. 742.9 gives 742m.
			if(distance > 1000)
			{
				res = getString(R.string._dist_)+String.format("%.1f", (distance/1000)) + " km";
			}
			else
			{
				res = getString(R.string._dist_)+(int)distance+"m";
			}
		}
		return res;
	}
	
	/**
	 * Shows the stored icon: a value containing ".jpg" is decoded as an image file, any other
	 * non-null value is tried as a numeric resource id and then as a drawable name, and null or a
	 * failed attempt falls back to the default drawable.
	 */
	void refreshIcon()
	{
		Cursor c = dba.getContext(_id);
		if(c!=null)
		{
			c.moveToFirst();
			String id_image = c.getString(DBAdapter._KEY_CONTEXT_ICON);
			if(id_image!=null && id_image.contains(".jpg"))
			{
				try 
				{
					Bitmap bmImg = BitmapFactory.decodeFile(id_image);
					iw_change_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iw_change_icon.setImageBitmap(bmImg);
				}
				catch(Exception e)
				{
					iw_change_icon.setScaleType(ImageView.ScaleType.FIT_XY);
					iw_change_icon.setImageResource(R.drawable.pomelo);
				}
					
			}
			else if(id_image!=null)
			{
				try 
				{
					// The sign is dropped, so "-5" and "5" resolve to the same id; a non-numeric
					// value throws and goes on to the name lookup.
					int rid = Math.abs(Integer.parseInt(id_image));
					iw_change_icon.setImageResource(rid);
				}
				catch(Exception e)
				{
					try
					{
						// The value is looked up as a drawable name within this app's package.
						int rid = getResources().getIdentifier(id_image, "drawable", this.getPackageName());
						iw_change_icon.setImageResource(rid);
					}catch(Exception e2)
					{
						iw_change_icon.setImageResource(R.drawable.pomelo);					
					}
				}
			}
			else
			{
				iw_change_icon.setImageResource(R.drawable.pomelo);
			}
		}
		c.close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only successful results are handled: request 0 is a contact pick, and VOICE_RECOGNITION
		// is the speech result.
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch(requestCode)
			{
			case 0:
				if (resultCode == RESULT_OK) {

					Uri contactData = data.getData();

					// The picked contact's display name becomes a people trigger on this context,
					// and it shows up when refreshList runs on resume.
					Cursor c =  getContentResolver().query(contactData, null, null, null, null);
					if (c.moveToFirst()) {
						c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));

						String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						dba.insertTrigger(_id, getString(R.string.contact),name,getResources().getInteger(R.integer.trig_add_people));
					}
					c.close();

				}
				break;
			case Constants.VOICE_RECOGNITION:
				
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if(matches.size()>0)
				{
					// The first match is capitalised, e.g. "buy milk" becomes "Buy milk".
					String s = matches.get(0);
					s = s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
					teName.setText(s);
				}
				else
				{
					Toast.makeText(this, R.string.text_not_recognized, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		// The menu holds the save and voice items handled in onOptionsItemSelected; the tutorial
		// hook runs each time the menu is created.
		getSupportMenuInflater().inflate(R.menu.menu_save_micro, menu);
		TutorialHelper.addContext(this);
    	return true;
    }
	
	/**
	 * Ends editing. Save needs a non-empty trimmed name, or a toast is shown and the activity
	 * stays open with its transaction still open. Nested mode writes the row directly and, on
	 * discard, deletes a newly created one. Non-nested mode commits the transaction on save and
	 * ends it unmarked on discard. Cancelled results carry type 3.
	 */
	void edit_done(boolean save)
	{
		boolean vis;
		String name = teName.getText().toString().trim();
		getResources().getIntArray(R.array.array_sp_order);
		
		if(nested)  //NESTED
		{
			if(save)
			{
				if(name.length() == 0)
				{
					Toast.makeText(this, R.string.please_give_a_name_to_the_context, Toast.LENGTH_SHORT).show();
					return;
				}
			  	vis = cbVisible.isChecked() ? true : false;
			  	dba.updateContext(_id, name.trim(), vis ? 1 : 0);
			    // The task link is only made in nested mode and only when the caller supplied a
			    // task id.
			    if(_id_task>=0)
				  dba.insertAssociation(_id_task, _id);
		    	Intent returnIntent = new Intent();
			    setResult(RESULT_OK,returnIntent);
			}
			else
			{
		    	Toast.makeText(getApplicationContext(), R.string.entry_discarded, Toast.LENGTH_SHORT).show();
				// With no transaction, discarding must delete a context that onCreate inserted.
				if(!editing)
					dba.deleteContext(_id);
		    	Intent returnIntent = new Intent();
				returnIntent.putExtra("type", 3);
		    	setResult(RESULT_CANCELED,returnIntent); 
			}
			
		}
		else //NOT NESTED
		{
			if(save)
			{
				if(name.length() == 0)
				{
					Toast.makeText(this, R.string.please_give_a_name_to_the_context, Toast.LENGTH_SHORT).show();
					return;
				}
			  	vis = cbVisible.isChecked() ? true : false;
			  	dba.updateContext(_id, name.trim(), vis ? 1 : 0);
				// The transaction must be marked successful before endTransaction, or the update
				// is not kept.
				dba.setTransactionSuccessful();
				dba.endTransaction();
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);
			}
			else
			{
				// The transaction opened in onCreate is ended without being marked successful.
				dba.endTransaction();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type", 3);
				setResult(RESULT_CANCELED,returnIntent); 
			}
		}
		   
		// Non-nested exits ask the main activity to restart on a given tab: the contexts tab when
		// editing, or a tab named after the entered name for a new context.
		if(!nested)
		{
			 Utils.requestRestartMainActivity(this, 0);
			 if(editing)
				   Utils.setLastTab(this,getString(R.string.contexts));
			   else
				   Utils.setLastTab(this,teName.getText().toString().trim());
		}
	    finish();
	    		
	}
	@Override
	public void onBackPressed() 
	{	
		// Back counts as discard.
		edit_done(false);
	}
	
	/**
	 * index is a list position read against the arrays from the latest refreshList; position
	 * triggers offer Edit and Delete, and every other type offers only Delete.
	 */
	private void showDialogButtonClick(final int index)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select);

		if(_type[index] == getResources().getInteger(R.integer.trig_add_pos))
		{
			CharSequence [] choiceList = {getString(R.string.edit),getString(R.string.delete)};
			builder.setItems(choiceList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0:
						// Edit opens the map screen with the trigger's id, stored position and
						// radius, so the same trigger is changed in place.
						Cursor c = dba.getTrigger(_ids_trigger[index]);
						c.moveToFirst();
						Intent mapsIntent = new Intent(getApplicationContext(),MapsActivity.class);
						mapsIntent.putExtra("_id", _ids_trigger[index]);
						mapsIntent.putExtra("editing", true);
						mapsIntent.putExtra("position", c.getString(DBAdapter._KEY_TRIGGER_ADDRESS));
						mapsIntent.putExtra("radius", c.getInt(DBAdapter._KEY_TRIGGER_RADIUS));
						c.close();	    				
						startActivity(mapsIntent);
						break;
					case 1:
						// After a delete the list is rebuilt so that positions line up with the
						// arrays again.
						dba.deleteTrigger(_ids_trigger[index]);
						refreshList();
						break;
					}
				}
			});
		}
		else
		{
			CharSequence [] choiceList = {getString(R.string.delete)};
			builder.setItems(choiceList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
					case 0:					    	
						dba.deleteTrigger(_ids_trigger[index]);
						refreshList();
						break;
					}
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads the triggers and the icon each time the activity comes back from the trigger,
		// map or icon screens.
		refreshList();
	}
	
	@Override
	public void onPause(){super.onPause();}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{       
		// Home discards, save saves, and voice starts speech input.
		switch (item.getItemId()) {
		case android.R.id.home:
			edit_done(false);
			break;
		case R.id.save:
			edit_done(true);
			break;	
		case R.id.voice:
			startVoiceRecognitionActivity();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
     * Fire an intent to start the voice recognition activity.
     */
    private void startVoiceRecognitionActivity() {
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            Toast.makeText(this, R.string.speech_recognition_engine_not_installed, Toast.LENGTH_SHORT).show();
        }else
        {
	        // Fire an intent to start the speech recognition activity.
	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	        		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        // The recognition language is fixed to es_ES, whatever the device locale.
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
	                "es_ES");
	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));
	        // The spoken text comes back through onActivityResult under VOICE_RECOGNITION.
	        startActivityForResult(intent, Constants.VOICE_RECOGNITION);
        }
    }
}
