/*
 * Shows a tutorial popup anchored near a given view instead of centered, using the same popup
 * layout and the same preference-key rule as TutorialPopup. Everything is built inside showPopup,
 * so each call inflates fresh views. It returns true when the view is null or the key is false,
 * and false after showing. It never clears the key itself and has no pedantic mode: the checkbox
 * listener is the only writer, so the popup keeps appearing until the checkbox stores false.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorialPopupActivity {
	/**
	 * Offsets in px from the anchor view's top-left corner to the popup's top-left; instance
	 * fields, so they can be changed before showPopup.
	 */
	int OFFSET_X = 30, OFFSET_Y = 30;
    private Activity context;
    private SharedPreferences sp;
    private String key;
    private String text;
    private String header;

	
    TutorialPopupActivity(Activity context, String key, String header, String text)
    {
    	this.context = context;
    	this.key = key;
    	this.text = text;
    	this.header = header;
    	this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    	
    }
    
    public boolean showPopup(View v){
    	// A null anchor counts as nothing to show and gets the same return as a cleared key.
    	if(v == null)
    		return true;
    	
    	if(!sp.getBoolean(key, true))
    		return true;

    	int []location = new int[2];
    	// Screen coordinates of the anchor; a view at (100, 300) places the popup at (130, 330).
    	v.getLocationOnScreen(location);
    	final Point p = new Point(location[0], location[1]);
        // Fixed 500 px width whatever the screen size; the height stays 0 until the resize below.
        int popupWidth = 500;
        int popupHeight = 0;
    	
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);

        // Creating the LayoutInflater instance
        LayoutInflater layoutInflater = (LayoutInflater)context
            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflating the layout-xml-file
        final View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        final CheckBox cb = (CheckBox)layout.findViewById(R.id.cbShowNextTime);
        TextView tw1 = (TextView)layout.findViewById(R.id.tw1);
        final TextView tw2 = (TextView)layout.findViewById(R.id.tw2);
        
        tw1.setText(header);
        
        
        final PopupWindow popup = new PopupWindow(context);
        
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        
        cb.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A checked box keeps the key true so the popup shows again; unchecking stores
				// false and stops it.
				sp.edit().putBoolean(key, cb.isChecked()).commit();				
			}        	
        });
        final ImageView close = (ImageView) layout.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
        
        tw2.setText(text);
        // Once the text is laid out, resize the popup to fit it and show it again
        tw2.post(new Runnable() {
			@Override
			public void run() {
				// Reposts until the TextView has been laid out and reports lines.
				if(tw2.getLineCount()==0) { tw2.post(this); return; }
				// For example, 4 lines of 40 px give 160 + 200 = 360 px; the margin here is 200,
				// against 150 in TutorialPopup.
				int height = tw2.getLineHeight() * tw2.getLineCount() + 200;
				popup.setHeight(height);
				popup.dismiss();
				// Reshown at the same anchored spot, so only the height changes.
				popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
			}
		});

        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);
    	// False after showing; the key is left as it was.
    	return false;
    }
}
