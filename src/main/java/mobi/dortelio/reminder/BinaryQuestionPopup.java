/*
 * Shows a popup with a header, a body text and two buttons, and reports the choice to a
 * BooleanAnswer. The constructor inflates the layout and wires the buttons,
 * setBooleanAnswerListener must run before a button is pressed, and showPopup then creates the
 * window and shows it at an estimated spot. Once the body text is laid out, a posted task resizes
 * the popup to fit and shows it again centred vertically.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BinaryQuestionPopup {
	private Activity context;
    private PopupWindow popup;
    private Button btn1,btn2;
    private TextView tw1,tw2;
    private View layout;
    private String text,header,key;
    private BooleanAnswer ba;
    private SharedPreferences sp;
    private boolean pedantic = false;

    BinaryQuestionPopup(Activity context,String key,String header,String text)
    {
    	this.context = context;
    	this.key = key;
    	this.text = text;
    	this.header = header;
    	sp = PreferenceManager.getDefaultSharedPreferences(context);
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        layout = layoutInflater.inflate(R.layout.layout_binary_question, viewGroup);
        btn1 = (Button) layout.findViewById(R.id.btn1);
        btn2 = (Button) layout.findViewById(R.id.btn2);
        tw1 = (TextView) layout.findViewById(R.id.tw1);
        tw2 = (TextView) layout.findViewById(R.id.tw2);
        
        btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons dismiss first and then call yes or no; the close icon only
				// dismisses, so the listener hears nothing.
				popup.dismiss();
				ba.yes();
			}
		});
        btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				ba.no();
			}
		});

    }
    
    void setBooleanAnswerListener(BooleanAnswer ba)
    {
    	this.ba = ba;
    }

    public boolean showPopup()
    { 
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The first position puts the top at 3/10 of the height, e.g. a 1920 px screen gives 960 -
        // 384 = 576, and the width leaves 25 px on each side.
        int y = size.y / 2 - size.y / 5;
		int w = (size.x-50);
		int h = 0;
		
        popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(w);
        popup.setHeight(h);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        final ImageView close = (ImageView) layout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		tw1.setText(header);
		tw2.setText(text);
        // once the text is laid out, resize and recenter the popup to fit it
        tw2.post(new Runnable() {

            @Override
            public void run() {
            	// The line count stays 0 until layout has run, so the task posts itself again
            	// until it is known.
            	if (tw2.getLineCount() == 0) { tw2.post(this); return; }

            	// The height is lines times line height plus 230 px, e.g. 4 lines of 50 px give
            	// 430, and on a 1920 px screen the top becomes (1920 - 430) / 2 = 745.
            	int h = tw2.getLineHeight()*tw2.getLineCount();
            	h += 230;
	            popup.setHeight(h);
	            popup.dismiss();
                int ypos = (size.y-h);
                ypos /=2;
                popup.showAtLocation(layout, Gravity.NO_GRAVITY, 25, ypos);
            }
        });
		
		
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, 25, y);
    	
    	return false;
    }
}
