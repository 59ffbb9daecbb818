/*
 * Shows a tutorial popup across the screen with a header, a body text, a close icon and an
 * optional checkbox, and records under a preference key whether it should appear again. The
 * constructor inflates the layout and caches its views. showPopup reads the key, where true or
 * unset means show, opens the popup at a first guessed position, then resizes and recenters it
 * once the body text has lines. Non-pedantic popups set the key false right after showing, so they
 * appear once; pedantic ones leave the key to the checkbox.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TutorialPopup
{
    private Activity context;
    private SharedPreferences sp;
    private String key;
    private String text;
    private String header;
    private View layout;
	private CheckBox cb;
	private TextView tw1;
	private TextView tw2;
	private boolean pedantic = false;
	/**
	 * Must run after cb has been looked up; pedantic also adds 50 px to the resized height and
	 * stops showPopup from clearing the key.
	 */
	void setPedantic(boolean pedantic) {
		this.pedantic = pedantic;
		if(pedantic)
			this.cb.setVisibility(View.VISIBLE);
		else
			this.cb.setVisibility(View.GONE);
	}

	/**
	 * Package-visible switch checked first by showPopup; when false nothing is shown and false is
	 * returned.
	 */
	boolean active = true;
	
    TutorialPopup(final Activity context, String key, String header, String text)
    {
    	this.context = context;
    	this.key = key;
    	this.text = text;
    	this.header = header;
    	this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // When the activity has a view R.id.popup, inflate attaches the popup layout to it and
        // returns that group; with a null root it returns the inflated layout alone.
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);

        LayoutInflater layoutInflater = (LayoutInflater)context
            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);
        cb = (CheckBox)layout.findViewById(R.id.cbShowNextTime);
        tw1 = (TextView)layout.findViewById(R.id.tw1);
        tw2 = (TextView)layout.findViewById(R.id.tw2);
        // Starts non-pedantic, so the checkbox stays hidden until a caller opts in.
        setPedantic(false);
    }
    
    
    public boolean showPopup(){
    	if(!active)
    		 return false;
    	
    	// true means skipped because the key is false; false is returned both after showing and
    	// when inactive.
    	if(!sp.getBoolean(key, true))
    		return true;

        Display display = context.getWindowManager().getDefaultDisplay();
        
        Point size = new Point();
        display.getSize(size);
		// First placement before the text is measured: on a 1280 px tall screen, 640 - 256 = 384
		// px from the top.
		int y = size.y/2 - size.y/5;
        // Leaves 25 px on each side, matching the x offset of 25 used when showing.
        int popupWidth = size.x - 50;
        int popupHeight = 0;
    	
        final PopupWindow popup = new PopupWindow(context);
        
        popup.setContentView(layout);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        
        cb.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A checked box means show again: the key stores the checkbox state, which
				// showPopup reads on the next call.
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
        
        tw1.setText(header);      
        tw2.setText(text);
        
        // Once the text is laid out, resize the popup to fit it and show it again centered
        tw2.post(new Runnable() {
			@Override
			public void run() {
				// The line count stays 0 until the TextView is laid out, so the runnable reposts
				// itself until it is.
				if(tw2.getLineCount()==0) { tw2.post(this); return; }
				// For example, 5 lines of 40 px give 200 + 150 = 350, or 400 when pedantic; on a
				// 1280 px screen that is placed at y = (1280 - 400) / 2 = 440.
				int height = tw2.getLineHeight() * tw2.getLineCount() + 150;
				height =  (pedantic ? height + 50 : height);
				popup.setHeight(height);
				// The popup is dismissed and shown again so it reopens with the new height at the
				// centered y.
				popup.dismiss();
				int y = (size.y - height)/2; 
				popup.showAtLocation(layout, Gravity.NO_GRAVITY, 25, y);
			}
		});
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, 25, y);
        // Runs right after the first show, before the resize runnable, so a non-pedantic popup is
        // marked seen even if it is closed at once.
        if(!pedantic)
        	sp.edit().putBoolean(key, false).commit();

    	return false;
    }
}
