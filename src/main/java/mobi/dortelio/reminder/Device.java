/*
 * Holds a discovered device's name, address, type code and an extra string; a null name or address
 * becomes an empty string. addDeviceIfNotPresent keeps a list free of duplicates, matching name
 * exactly and address ignoring case, and on a match keeps whichever extra is longer.
 */
package mobi.dortelio.reminder;

import java.util.Vector;

public class Device {

	public static final int WIFI = 0;
	public static final int BLUETOOTH = 1;
	public static final int CELLULAR = 2;
	public static final int NFC = 3;

	int type;
	private String name; 
	private String address;
	private String extra;

	Device(String name, String address, int type ) {
		this.name = name==null?"":name;
		this.address = address==null?"":address;
		this.type = type;
		this.extra = "";
	}

	public int getType(){
		return type;
	}
	public String getName(){
		return name;
	}
	public String getAddress(){
		return address;
	}
	public String getExtra(){
		return extra;
	}
	public void setExtra(String extra){
		this.extra = extra;
	}
	
	//check if the device is in list and if not add  
	static void addDeviceIfNotPresent(Vector<Device> devList, Device d){
		int found = -1;
		for (int i=0; i<devList.size(); i++){
			if (devList.elementAt(i).getName().equals(d.getName()) &&
					devList.elementAt(i).getAddress().equalsIgnoreCase(d.getAddress())){
				found = i;
				break;
			}
		}
		if (found<0)
			devList.add(d);
		else {
			// we prefer to keep the one with more info
			if ((d.getExtra().length()>devList.elementAt(found).getExtra().length()))
				devList.elementAt(found).setExtra( d.getExtra());
		}
	}
}
