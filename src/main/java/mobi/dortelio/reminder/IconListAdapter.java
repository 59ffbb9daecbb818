/*
 * Backs a ListView whose rows show a title, an optional subtitle and right-hand text, an icon, and
 * an optional checkbox and action image, all taken from parallel arrays indexed by item. Extra
 * buttons fill the first rows, so a list position equals the item index plus the extra-button
 * count; the click listeners and getDropDownView remove that offset before reading the arrays.
 * insert, remove and move rearrange the parallel arrays, and remove records each removed id for
 * getRemoved. Icons come from an image loader for file and web paths, or from resource ids,
 * drawable names or Drawable objects. The item listener is static, so all adapters share it.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import mobi.dortelio.reminder.PomeloListActivity.OnItemClicked;

public class IconListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private String[] values;
	private String[] subitems=null;
	private String[] icons=null;
	/**
	 * Right-hand text per item, shown in label3.
	 */
	private String[] dx=null;
	private boolean empty_set=false;
	private long[] ids;
	/**
	 * Item positions, 0..n-1 unless a constructor is given its own array.
	 */
	private int[] pos;
	/**
	 * Ids of items taken out by remove(int), in removal order.
	 */
	private Vector<Long> removed=new Vector<Long>();
	private boolean icon_visible=true;
	private int lay=R.layout.row_adapter_main_list;
	private String cache_dir;
	private float subsize=.6f;
	private float dxsize=.33f;
	private int predominant=1;
	/**
	 * Per-item flags, sized by prepare_vectors and kept aligned by insert.
	 */
	private boolean[] loading;
	private boolean has_checkbox=false;
	/**
	 * Checked state per item index, not per list position; it stays null until setShowCheckBox or
	 * setCheckBoxValues is called.
	 */
	private boolean[] visible;
	private int extra_buttons=0;
	private boolean manage_click=false;
	private int icon_size=0;
	/**
	 * Per-item flags for the go_to image: show_goto shows the done icon, and otherwise show_add
	 * shows the add icon.
	 */
	private boolean[] show_goto,show_add;
	private boolean icons_are_drawable=false;
	private Drawable[] icons_drawable;
	/**
	 * Default icon size in dp, copied by each constructor before prepare_vectors scales it by
	 * density.
	 */
	private static int _icon_size=0;
	private ImageLoader imageLoader;
	private boolean cb_click=true;
	private int pix;
	// Click listener for checkboxes.
	// Save the check boxes viewed and call client listener.
    private CompoundButton.OnCheckedChangeListener cbChangeListener = new CompoundButton.OnCheckedChangeListener() { 
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag already holds the item index (extra buttons excluded).
            int pos = (Integer) buttonView.getTag();
        	visible[pos]=buttonView.isChecked();
        	
        	// After disableCheckBoxClick the checked state is still saved, but the client callback
        	// is skipped.
        	if (oic!=null&&cb_click) {
        		oic.onItemClicked(pos);
        	}
            }
    };
    /**
     * Static, so setItemClickedListener on any adapter replaces the listener for every adapter.
     */
    private static OnItemClicked oic;
	/**
	 * Row height in dp, converted to pixels in getView and also counted as the icon width when the
	 * subtitle width is limited.
	 */
	private int height=72;
	
	private String mod_time="none";
	/**
	 * Turns list positions into callbacks; with one extra button, position 0 calls onAddClicked(0)
	 * and position 3 calls onItemClicked(2).
	 */
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (oic!=null) {
				if (extra_buttons>0) {
					if (position<extra_buttons)
						oic.onAddClicked(position);
					else
						oic.onItemClicked(position-extra_buttons);
				} else {
					oic.onItemClicked(position);
				}
			}
		}
	};
	/**
	 * Uses the same offset as the click listener, and always returns true, so the long click
	 * counts as handled even when no listener is set.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener=new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int index, long id) {
			if (oic==null)
				return true;
			if (extra_buttons>0) {
				if (index<extra_buttons)
					oic.onAddLongClicked(index);
				else
					oic.onItemLongClicked(index-extra_buttons);
			} else {
				oic.onItemLongClicked(index);
			}
			return true;
		}
	};
	/**
	 * Rows drawn above the items, looked up by list position.
	 */
	Vector<ExtraButton> eb=new Vector<ExtraButton>();
	
	/**
	 * ids and pos both become 0..n-1 for n values.
	 */
	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons, String[] dx) {
		super(context, R.layout.row_adapter_main_list, R.id.label, values);
		this.context = context;
		this.values = values;
		this.subitems=subitems;
		this.icons=icons;
		this.dx=dx;
		icon_size=_icon_size;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}

	/**
	 * Uses the given ids and pos when they are non-null, and otherwise falls back to the 0..n-1
	 * defaults.
	 */
	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons, String[] dx, int[] pos, long[] ids) {
		super(context, R.layout.row_adapter_main_list, R.id.label, values);
		this.context = context;
		this.values = values;
		this.subitems=subitems;
		this.icons=icons;
		this.dx=dx;
		this.pos=pos;
		icon_size=_icon_size;
		if (ids!=null)
			this.ids=ids;
		else
			prepare_ids();
		if (pos!=null)
			this.pos=pos;
		else
			prepare_pos();		
		prepare_vectors();
	}

	/**
	 * icons stays null here, so getDropDownView draws each row from icons_drawable.
	 */
	public IconListAdapter(Context context, String[] values, String[] subitems, Drawable[] icons) {
		super(context, R.layout.row_adapter_main_list, R.id.label, values);
		this.context = context;
		this.values = values;
		this.subitems=subitems;
		this.icons_drawable=icons;
		icon_size=_icon_size;
		icons_are_drawable=true;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}

	public void clearCache() {
		imageLoader.clearCache();
	}

	public IconListAdapter(Context context, String[] values, String[] subitems, String[] icons) {
		super(context, R.layout.row_adapter_main_list, R.id.label, values);
		this.context = context;
		this.values = values;
		this.subitems=subitems;
		this.icons=icons;
		icon_size=_icon_size;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}

	/**
	 * getView and getDropDownView look up row_lay, row_inn_lay, label, drag_handle and go_to in
	 * the given layout, so it must provide them.
	 */
	public IconListAdapter(Context context, int lay, String[] values, String[] icons) {
		super(context, lay, R.id.label, values);
		this.lay=lay;
		this.context = context;
		this.values = values;
		this.subitems=null;
		this.icons=icons;
		icon_size=_icon_size;
		prepare_pos();
		prepare_ids();
		prepare_vectors();
	}

	// Load images from this directory.
	void setCacheDir(String cache_dir) {
		this.cache_dir=cache_dir;
		// Replaces the loader that prepare_vectors created with the default external-storage
		// directory.
		imageLoader = new ImageLoader(context,this.cache_dir);
	}
	/**
	 * Affects only adapters constructed afterwards; the value is in dp because prepare_vectors
	 * multiplies it by density.
	 */
	public static void setGlobalIconSize(int icon_size) {
		_icon_size=icon_size;
	}
	/**
	 * Stored as pixels, with no density scaling.
	 */
	public void setIconSize(int icon_size) {
		this.icon_size=icon_size;
	}
	// Returns true if the ids passed as a parameter differ from the current ids.
	public boolean checkIdsDiffer(long[] _ids) {
		// Checks only length and membership, so order is ignored: current [3,5] against [5,3]
		// gives false, while [3,5] against [3,6] gives true.
		if (_ids.length==ids.length) {
			for (int i=0;i<ids.length;i++) {
				boolean found=false;
				for (long id : ids)
					if (id==_ids[i]) { found=true; break; }
				if (!found) return true;
			}
		} else {
			return true;
		}
		return false;
	}
	void disableCheckBoxClick() {
		cb_click=false;
	}
	// Show the checkbox because there are going
	// to be selectable items.
	void setShowCheckBox(boolean has_checkbox) {
		this.has_checkbox=has_checkbox;
		// Resets every item to unchecked, sized to the current item count.
		visible=new boolean[values.length];
	}
	/**
	 * The array is indexed by item and needs one entry per item.
	 */
	void setCheckBoxValues(boolean[] visible) {
		this.visible=visible;
	}
	/**
	 * Only sets the count; the rows themselves are drawn from eb.
	 */
	public void setHasAddButton(boolean has) {
		if (has)
			extra_buttons=1;
		else
			extra_buttons=0;		
	}
	
	public void setItemClickedListener(OnItemClicked oic) {
		IconListAdapter.oic=oic;
	}
	/**
	 * context must be an Activity, because it is cast in order to register the list for a context
	 * menu.
	 */
	public void manageClick(ListView lv) {
		manage_click=true;
		Activity act=(Activity) context;
		act.registerForContextMenu(lv);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
	}	
	void setLabelSize(float subitem, float dx) {
		subsize=subitem;
		dxsize=dx;
	}
	void prepare_pos() {
		pos=new int[values.length];
		for (int i=0;i<pos.length;i++) pos[i]=i;
	}
	void prepare_ids() {
		ids=new long[values.length];
		for (int i=0;i<ids.length;i++) ids[i]=i;
	}
	
	/**
	 * Each constructor calls this once after values is set; it clears the flag arrays, converts
	 * icon_size to pixels and points the image loader at the external-storage cache.
	 */
	void prepare_vectors() {
		show_goto=new boolean[values.length];
		show_add=new boolean[values.length];
		loading=new boolean[values.length];
		for (int i=0;i<values.length;i++) {
			show_goto[i]=false;
			show_add[i]=false;
			loading[i]=false;
		}
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, 48 dp at density 2.0 gives 96 px; 0 stays 0, which makes getView size the
		// icon to the row height.
		icon_size=(int)(icon_size*metrics.density);
		cache_dir=Environment.getExternalStorageDirectory()+"/Pomelo/Reminder/";
		imageLoader=new ImageLoader(context,cache_dir);
	}
	void setModTime(String mod_time) {
		this.mod_time=mod_time;
	}
	String getModTime() {
		return mod_time;
	}
	void setShowGoto(int id, boolean v) {
		show_goto[id]=v;
	}
	void setShowAdd(int id, boolean v) {
		show_add[id]=v;
	}
	void setShowGoto(boolean[] v) {
		this.show_goto=v;
	}
	void setShowAdd(boolean[] v) {
		this.show_add=v;
	}
	int[] getPositions() {
		return pos;
	}
	/**
	 * Shifts the rows between from and to by one and puts the moved row at to; for example,
	 * [A,B,C,D] with from=1 and to=3 becomes [A,C,D,B]. pos and the flag arrays are left
	 * unchanged.
	 */
	public void move(int from, int to) {
		String v=values[from];
		String s,d,ic;
		if (subitems!=null)
			s=subitems[from];
		else
			s="";
		if (dx!=null)
			d=dx[from];
		else
			d="";
		if (icons!=null)
			ic=icons[from];
		else
			ic="";
		long id=ids[from];
			
		if (from>to) {
			for (int i=from;i>to;i--) {
				values[i]=values[i-1];
				if (subitems!=null)
					subitems[i]=subitems[i-1];
				if (dx!=null)
					dx[i]=dx[i-1];
				if (icons!=null)
					icons[i]=icons[i-1];
				ids[i]=ids[i-1];
			}
		} else {
			for (int i=from;i<to;i++) {
				values[i]=values[i+1];
				if (subitems!=null)
					subitems[i]=subitems[i+1];
				if (dx!=null)
					dx[i]=dx[i+1];
				if (icons!=null)
					icons[i]=icons[i+1];
				ids[i]=ids[i+1];
			}
		}
		values[to]=v;
		if (subitems!=null)
			subitems[to]=s;
		if (dx!=null)
			dx[to]=d;
		if (icons!=null)
			icons[to]=ic;
		ids[to]=id;
	}
	long[] getIds() {
		return ids;
	}
	@Override
	public void insert(String s,int pos) {
		// Each row array gets an empty slot at pos, so the rows from pos on move down one.
		values=(String[]) insertSlot(values, pos);
		values[pos]=s;
		if (subitems!=null) subitems=(String[]) insertSlot(subitems, pos);
		if (dx!=null) dx=(String[]) insertSlot(dx, pos);
		if (icons!=null) icons=(String[]) insertSlot(icons, pos);
		if (icons_drawable!=null) icons_drawable=(Drawable[]) insertSlot(icons_drawable, pos);
		ids=(long[]) insertSlot(ids, pos);
		// this.pos is qualified because the parameter pos shadows the field.
		this.pos=(int[]) insertSlot(this.pos, pos);
		show_goto=(boolean[]) insertSlot(show_goto, pos);
		show_add=(boolean[]) insertSlot(show_add, pos);
		loading=(boolean[]) insertSlot(loading, pos);
		// visible exists only once checkboxes have been set up.
		if (visible!=null) visible=(boolean[]) insertSlot(visible, pos);
		super.notifyDataSetChanged();
	}
	// A copy of the array, of any element type, one longer with an empty slot at index.
	private static Object insertSlot(Object array, int index) {
		int n=Array.getLength(array);
		Object copy=Array.newInstance(array.getClass().getComponentType(), n+1);
		// For example, n=3 and index=1 give a copy of length 4: element 0 stays at 0, elements
		// 1..2 go to 2..3, and slot 1 keeps the type's default value.
		System.arraycopy(array, 0, copy, 0, index);
		System.arraycopy(array, index, copy, index+1, n-index);
		return copy;
	}
	public void setHeight(int h) {
		height=h;
	}
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		View v=getDropDownView(position,convertView,parent);
		LinearLayout layout=(LinearLayout) v.findViewById(R.id.row_lay);
		LinearLayout layout_inn=(LinearLayout) v.findViewById(R.id.row_inn_lay);

		int di_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getApplicationContext().getResources().getDisplayMetrics());
		layout.getLayoutParams().height=di_height;
		layout_inn.getLayoutParams().height=di_height;
		ImageView imageView = (ImageView) v.findViewById(R.id.drag_handle);
		if (!icon_visible) 
			imageView.setVisibility(View.GONE);
		else {
			if (icon_size==0) {
				imageView.getLayoutParams().height=di_height;
				imageView.getLayoutParams().width=di_height;
			} else {
				imageView.getLayoutParams().height=icon_size;
				imageView.getLayoutParams().width=icon_size;
			}
		}
				
		return v;
	}
	
	void setIconVisibleInList(boolean flag) {
		icon_visible=flag;
	}	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(lay, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);		
		TextView textView2 = (TextView) rowView.findViewById(R.id.label2);
		TextView textView3 = (TextView) rowView.findViewById(R.id.label3);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.drag_handle);
		
		if (has_checkbox) {
			CheckBox cb=(CheckBox) rowView.findViewById(R.id.selected);
			// Extra-button rows get no checkbox.
			if (extra_buttons>0&&position<extra_buttons) {
				cb.setVisibility(View.GONE);
			} else if (extra_buttons>0&&position>=extra_buttons) {
	            cb.setVisibility(View.VISIBLE);
	            cb.setTag(position-extra_buttons);
	            cb.setChecked(visible[position-extra_buttons]);
			} else {
	            cb.setVisibility(View.VISIBLE);
	            cb.setTag(position);
	            cb.setChecked(visible[position]);
			}
			// The listener is attached after setChecked, so restoring a checked state does not
			// invoke it; only the user's taps do.
			cb.setOnCheckedChangeListener(cbChangeListener);
		}
		
		// Extra-button rows take text, subtext and icon from eb and return early; a blank subtext
		// hides label2.
		if (extra_buttons>0) {
			if (position<extra_buttons) {
				textView.setText(eb.get(position).text);
				imageView.setImageResource(eb.get(position).icon);
				if (textView2!=null) {
					if (eb.get(position).subtext.trim().length()>0)
						textView2.setText(eb.get(position).subtext);
					else
						textView2.setVisibility(View.GONE);
				}
				if (textView3!=null)
					textView3.setVisibility(View.GONE);
				return rowView;
			}
			else
				position=position-extra_buttons;
		}
		textView.setText(values[position]);
		// A null array or entry leaves the label empty, and the end of the method then hides it.
		String subitem_text="",dx_text="";
		if (subitems!=null&&subitems[position]!=null) subitem_text=subitems[position].replace('\n', ' ');
		if (dx!=null&&dx[position]!=null) dx_text=dx[position].replace('\n', ' ');
		if ( textView3!=null) textView3.setText(dx_text);
		if ( textView2!=null) {
			textView2.setText(subitem_text);
			if (dx_text.length()!=0) {
				// Limit the subitem width so it leaves room for the right-hand text.
				float pix = context.getResources().getDisplayMetrics().widthPixels; 
				float density=context.getResources().getDisplayMetrics().density;
				
				Paint p=new Paint();
				Rect bounds = new Rect();
				// The width is taken as the larger of the measured advance and the glyph bounds at
				// text size 14.
				p.setTextSize(14);
				p.getTextBounds(dx_text, 0, dx_text.length(), bounds);
				int dx_width=(int) Math.ceil(p.measureText(dx_text));
				int bw=bounds.width();
				if (bw>dx_width) dx_width=bw;
				int go_width=0;
				if (imageView!=null) {
					if (show_add[position]||show_goto[position]) 
						go_width+=60;
				}
				// For example, 1080 px wide at density 3, with an action icon (60), height 72 and
				// dx_width 40: 1080 - (60+72+40+15)*3 = 519 px.
				int max_width=(int) (pix-((float)go_width+(float)height+(float)dx_width+15f)*density);
				textView2.setMaxWidth(max_width);
			}
		}
		if (icons!=null) {
			// Paths containing ".jpg", ".png" (a launcher task's app icon) or "http" go through the
			// image loader. Anything else is tried as a numeric resource id, then as a drawable
			// name, and otherwise falls back to the default icon.
			if (icons[position]!=null&&(icons[position].contains(".jpg")||icons[position].contains(".png")||icons[position].contains("http"))) {
				imageLoader.DisplayImage(icons[position],imageView);
			}
			else {
				// The icon is either a resource id or a drawable name.
				String id_image=icons[position];
				if (id_image!=null) {
					int id;
					try { 
						// Math.abs drops a leading minus sign before the value is used as a
						// resource id.
						id=Math.abs(Integer.parseInt(id_image));
						imageView.setImageResource(id);
					} catch (Exception e) {
						try {
							id=context.getResources().getIdentifier(id_image,"drawable",context.getPackageName());
							// An unknown name gives 0, which falls back to the default icon.
							imageView.setImageResource(id!=0?id:R.drawable.pomelo);
						} catch (Exception ee) { 
							imageView.setImageResource(R.drawable.pomelo);
						}
					}
				} else 
					imageView.setImageResource(R.drawable.pomelo);
			}
		} else {
			if (icons_drawable!=null)
				imageView.setImageDrawable(icons_drawable[position]);
			else {
				imageView.setImageResource(R.drawable.pomelo);
			}
		}
		
		// When both flags are set, the done icon wins over the add icon.
		imageView=(ImageView)rowView.findViewById(R.id.go_to);
		if (show_goto[position]) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.ic_action_done);
			imageView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
				}
			});
		} else if (show_add[position]) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.add);
			imageView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
				}
			});
		} else {
				imageView.setVisibility(View.GONE);
		}
		
		// Labels left blank are hidden so they take no space.
		if (textView2!=null&&textView2.getText().toString().trim().length()==0) textView2.setVisibility(View.GONE);
		if (textView3!=null&&textView3.getText().toString().trim().length()==0) textView3.setVisibility(View.GONE);
		return rowView;
	}
	@Override
	public int getCount() {
		// List rows include the extra buttons; getItemCount and getSize count items only.
		return values.length+extra_buttons;
	}
	public int getItemCount() {
		return values.length;
	}
	/**
	 * Does nothing; items are removed by index through remove(int).
	 */
	@Override
	public void remove(String v) {
	}
	public void remove(int which) {
		// The id is read before the ids array is replaced.
		removed.addElement(ids[which]);
		values=Utils.removeElem(values, which);
		if (dx!=null) dx=Utils.removeElem(dx, which);
		if (subitems!=null) subitems=Utils.removeElem(subitems, which);
		if (icons!=null) icons=Utils.removeElem(icons, which);
		ids=Utils.removeElem(ids, which);
		pos=Utils.removeElem(pos, which);
		// The flag and drawable arrays keep a spare slot at the end; the rows after which move up.
		for (int i=which;i<values.length;i++) {
			show_goto[i]=show_goto[i+1];
			show_add[i]=show_add[i+1];
			if (visible!=null) visible[i]=visible[i+1];
			if (icons_drawable!=null) icons_drawable[i]=icons_drawable[i+1];
		}
		super.notifyDataSetChanged();
	}	
	public Vector<Long> getRemoved() {
		return removed;
	}
	/**
	 * which is an item index, and it needs checkboxes to be set up first.
	 */
	public boolean isChecked(int which) {
		return visible[which];
	}
	public int getSize() {
		return values.length;
	}
	public long getId(int which) {
		return ids[which];
	}
	
	/**
	 * Loads one icon off the UI thread and caches it in the app's files directory, under the last
	 * path segment, as a 180x180 JPEG; a cached file is returned straight away. When loading is
	 * true, web paths are not downloaded.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> 
	{
	private ImageView imv;
    private String path;
    private boolean loading;
	
    public LoadImage(ImageView imv, boolean loading) {
        this.imv = imv;
        path = imv.getTag().toString();
        this.loading=loading;
    }
    @Override
    protected Bitmap doInBackground(Object... args) {
    	Bitmap bitmap = null;
      	
    	int pos=path.lastIndexOf("/");
    	String filename=path.substring(pos+1);
    	File file  = new File(context.getFilesDir(),filename);
    	if (file.exists()) {
    		bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());
    		return bitmap;
    	}

    	if (path.contains("http")) {
    		if (loading)
    			return null;
    		bitmap=getBitmapFromURL(path);
    	} else if (path.contains(".jpg")||path.contains(".png"))
    		bitmap=BitmapFactory.decodeFile(path);
        try {
            // If decoding gave null, scaling throws and the catch clears every item's loading
            // flag; the null bitmap is then returned.
            bitmap = Bitmap.createScaledBitmap(bitmap, 180, 180, false);
            FileOutputStream os = new FileOutputStream(file);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
	        os.close();
        } catch (Exception e) { 
        	for (int i=0;i<values.length;i++)
        		IconListAdapter.this.loading[i]=false;
        }
    	return bitmap;        
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The tag check skips the image if the view has since been given a different path.
        if (imv.getTag().toString().equals(path)&&bitmap!=null) {
        	if (imv!=null) {
		        imv.setImageBitmap(bitmap);
		        imv.setVisibility(View.VISIBLE);
        	}
        }
    }
	}
	/**
	 * Returns null on an IOException, and the connection is disconnected in every case.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    Bitmap bitmap=null;
	    HttpURLConnection connection=null;
	    try {
	        URL url = new URL(src);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap = BitmapFactory.decodeStream(input);
	        input.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (connection!=null) connection.disconnect();
	    }
		return bitmap;
	}	

	public int getExtraButtonsCount() {
		return extra_buttons;
	}	

	class ExtraButton {
		String text;
		String subtext;
		int icon;
		ExtraButton(String text, String subtext, int icon) {
			this.text=text;
			this.subtext=subtext;
			this.icon=icon;
		}
	}
	/**
	 * Keeps extra_buttons equal to the number of entries added to eb.
	 */
	public void addExtraButton(String text, String subtext, int icon) {
		eb.add(new ExtraButton(text, subtext, icon));
		extra_buttons++;
	} 
}
