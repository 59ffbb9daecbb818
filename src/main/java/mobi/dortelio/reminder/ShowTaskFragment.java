/*
 * Displays one task's details; ShowTaskActivity creates one per pager page through newInstance.
 * onStart reads the task id from the arguments under "index". showTask then queries the task row
 * and its contexts and fills the layout's views. showTask runs again when the fragment becomes
 * visible and after the activate menu action, so the page reflects database changes made there.
 * The options menu either opens AddTaskActivity with the id for editing, or resets the notified
 * value and activation time.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

/**
 * Tab representing a single task
 */

public class ShowTaskFragment extends SherlockFragment {

	 private TextView twName;
	 private TextView twMemo;
	 private TextView twContexts;
	 private TextView twlContexts;
	 private TextView twlMemo;
	 private TextView twNotified;
	 private EditText etDate;
	 private EditText etTime;
	 private EditText afDate;
	 private EditText afTime;
	 private ImageView iw_change_icon;
	 private DBAdapter dba;
	 private LinearLayout ll_et;
	 private ImageView iw_image;
	 private String id_image;
	 private long  _id;
	 
	 
	 private ImageLoader imageLoader; 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String cache_dir = Environment.getExternalStorageDirectory()+"/Pomelo/Reminder/";
        imageLoader = new ImageLoader(getActivity(), cache_dir);
    }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	         switch (item.getItemId()) {

	         case R.id.edit:
	            Intent i = new Intent(getActivity(),AddTaskActivity.class);
				i.putExtra("_id", _id);
				startActivity(i);
	           break;
	           
	         case R.id.activate:
	        	// Activation resets notified to 0 and sets the activation date to now, then
	        	// redraws so the notified and active-from fields update at once.
	        	dba.setTaskNotified(_id, 0);
		  		dba.setTaskActivationDate(_id, TimeManager.getNow());
		  		showTask();
		  		Toast.makeText(getActivity(), R.string.task_activated, Toast.LENGTH_SHORT).show();
		  		break;
	         }
	         return super.onOptionsItemSelected(item);
	 }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.menu_edit_set, menu);
	        super.onCreateOptionsMenu(menu, inflater);
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_show_task, container, false);
	}
	 
	/**
	 * Binds the views and fills them from the task row. It runs from onStart, on becoming visible
	 * and after activation, so it must tolerate repeats: each block shows again when it has
	 * content. It also needs the fragment's view to exist.
	 */
	protected void  showTask(){
		
		ll_et	   = (LinearLayout)getView().findViewById(R.id.ll_et);
		twName     = (TextView)    getView().findViewById(R.id.lsr_name);
		twMemo     = (TextView)    getView().findViewById(R.id.lsr_memo);
		twContexts = (TextView)    getView().findViewById(R.id.twContexts);	
		twlContexts= (TextView)    getView().findViewById(R.id.twlContexts);	
		twlMemo    = (TextView)    getView().findViewById(R.id.twlMemo);
		twNotified = (TextView)    getView().findViewById(R.id.twNotified);	
		afDate     = (EditText)    getView().findViewById(R.id.af_date);
		afTime     = (EditText)    getView().findViewById(R.id.af_time);
		// Clearing the key listeners stops the date and time fields from taking typed input while
		// they still show text.
		afTime.setKeyListener(null);
		afDate.setKeyListener(null);
		etDate     = (EditText)    getView().findViewById(R.id.et_date);
		etTime     = (EditText)    getView().findViewById(R.id.et_time);
		etTime.setKeyListener(null);
		etDate.setKeyListener(null);
		iw_change_icon   = (ImageView)    getView().findViewById(R.id.iw_change_icon);
		iw_image   = (ImageView)    getView().findViewById(R.id.iw_image);
		iw_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setAction(android.content.Intent.ACTION_VIEW);
            	// id_image holds the icon value last read by showTask; the click opens it as a
            	// local file path for any app that views jpg images, and a failure to start one is
            	// ignored.
            	File file = new File(id_image);
            	intent.setDataAndType(Uri.fromFile(file), "image/jpg"); 
            	try {
            	       startActivity(intent);
            	} catch (Exception e) {} // No Activity found to handle Intent 

            	
            }
        });
		
		dba = DBHelper.get(getActivity().getApplicationContext());
		// With the id -1 from a missing argument, every view stays as inflated.
		if (_id != -1) {
			Cursor c = dba.getTask(_id);
			c.moveToFirst();
			twName.setText(c.getString(DBAdapter._KEY_TASK_NAME));
			String memo = c.getString(DBAdapter._KEY_TASK_MEMO);
			// A memo is shown only when it is non-empty and lacks the ">>>launch:::" marker;
			// otherwise the memo text and its label are hidden together.
			if (memo.length()>0 && !memo.contains(">>>launch:::")) {
				twMemo.setText(memo);
				twMemo.setVisibility(View.VISIBLE);
				twlMemo.setVisibility(View.VISIBLE);
			} else {
				twMemo.setVisibility(View.GONE);
				twlMemo.setVisibility(View.GONE);
			}
			int notified = c.getInt(DBAdapter._KEY_TASK_NOTIFIED);
			// SNOOZED_WAITING is checked before the positive test, so it takes precedence whatever
			// its value; any other positive value reads yes, and zero or below reads no.
			if (notified==Constants.SNOOZED_WAITING) {
				twNotified.setText("Snoozed");
			} else if (notified>0) {
				twNotified.setText(R.string.yes);
			} else {
				twNotified.setText(R.string.no);
			}
			
			String af_date = c.getString(DBAdapter._KEY_TASK_ACTIVE_FROM);
			// A null or blank active-from value leaves the fields untouched, so text from an
			// earlier showTask call stays in place.
			if (af_date != null && af_date.length() != 0){
				afDate.setText(TimeManager.formatDate(af_date));
				afTime.setText(TimeManager.formatTime(af_date));
			}
			
			int warn = c.getInt(DBAdapter._KEY_TASK_WARN);
			// Only warn values 1, 2 and 3 show the due date block; any other value hides it.
			if (warn > 0 && warn<4){
				ll_et.setVisibility(View.VISIBLE);
				String et_date = c.getString(DBAdapter._KEY_TASK_DATE);
				if (et_date != null && et_date.length() != 0){
					etDate.setText(TimeManager.formatDate(et_date));
					etTime.setText(TimeManager.formatTime(et_date));
				}
			} else {
				ll_et.setVisibility(View.GONE);
			}
			
			
			id_image = c.getString(DBAdapter._KEY_TASK_ICON);			
			if (id_image != null){
				// Values that contain ".jpg" or "http" are shown as pictures; anything else is
				// tried as a drawable resource id.
				if (id_image != null && (id_image.contains(".jpg") || id_image.contains("http"))) {									
					
					DisplayMetrics dm = new DisplayMetrics();
				      getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
					int width = dm.widthPixels;
					
				    // read only the image bounds to keep the aspect ratio at screen width
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    
				    BitmapFactory.decodeFile(id_image, options);
					// The height keeps the image's aspect ratio at full screen width: a 2000x1500
					// image on a 1080-pixel-wide screen gives 1080*1500/2000 = 810, with the
					// multiplication done first in integer math.
					int height = width*options.outHeight/options.outWidth;
					
					LinearLayout.LayoutParams parms =
				            new LinearLayout.LayoutParams(width,height);
				    iw_image.setLayoutParams(parms);
					
					iw_image.setVisibility(View.VISIBLE);
					// The picture takes the place of the icon view, which is hidden.
					iw_change_icon.setVisibility(View.GONE);
					
					imageLoader.setSize(width, height);
					imageLoader.DisplayImage(id_image, iw_image);
				} else {
					try {
						// The sign is dropped, so "-5" and "5" give the same resource id; a value
						// that does not parse falls back to the default drawable.
						int resId = Math.abs(Integer.parseInt(id_image));
						
						iw_change_icon.setImageResource(resId);
					} catch (Exception e) {
						iw_change_icon.setImageResource(R.drawable.pomelo);
					}
				}
			} else {
				iw_change_icon.setImageResource(R.drawable.pomelo);
			}
			
			
			c.close();
			c = dba.getContextsByTaskId(_id);
			c.moveToFirst();
			String text = "";
			// Context names are joined with ", " and the trailing separator is cut, so Home and
			// Work give "Home, Work"; with no contexts the text stays empty and the contexts row
			// is hidden.
			if (c.getCount()!=0) {
				for (int j=0; j<c.getCount(); ++j) {
					text += c.getString(DBAdapter._KEY_CONTEXT_NAME) + ", ";
					c.moveToNext();
				}
				// delete last ", "
				if (text.length()>2) {
					text = text.substring(0,text.length()-2);
				}
			}
			if (text.length()>0) {
				twContexts.setText(text);
				twContexts.setVisibility(View.VISIBLE);
				twlContexts.setVisibility(View.VISIBLE);
			} else {
				twContexts.setVisibility(View.GONE);
				twlContexts.setVisibility(View.GONE);
			}
			c.close();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Bundle bdl = getArguments();
		// A missing key gives -1, which makes showTask leave the views unfilled.
		_id = bdl.getLong("index", -1);
		showTask();		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The isVisible check skips calls made before the fragment is added and its view is
        // attached, since showTask needs getView.
        if(isVisible()) {
            showTask();

        }
    }

	/**
	 * The task id is stored under the key "index".
	 */
	public static ShowTaskFragment newInstance(long id_task) {

		ShowTaskFragment f = new ShowTaskFragment();
		Bundle args = new Bundle();
		args.putLong("index", id_task);
		f.setArguments(args);
		return f;
	}
}
