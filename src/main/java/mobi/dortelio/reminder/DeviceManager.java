/*
 * Keeps the bookkeeping for a device scan. scan clears devList and sets the flag, or returns false
 * without clearing while a scan runs; addDevice merges each found device; scanFinished reports the
 * list once and clears the flag. cancelScan clears the flag without reporting. setListener must
 * come before a scan finishes.
 */
package mobi.dortelio.reminder;

import android.content.Context;

import java.util.Vector;

public class DeviceManager {
	protected Vector<Device> devList;
	protected boolean enabled;
	protected Context ctx; 
	private boolean scanning=false;
	private ScanFinishedListener cb;
	protected boolean can_turn_on = false;
	
	public DeviceManager(Context ctx){
		devList = new Vector<Device>();
		this.ctx = ctx;
	}

	void setListener(ScanFinishedListener cb){
		this.cb = cb;
	}

	void scanFinished(){
		if (scanning){
			scanning=false;
			// cb must already be set, or this call fails on null.
			cb.scanFinished(devList);
		}
	}
	
	void addDevice(Device dev){
		Device.addDeviceIfNotPresent(devList, dev); 
	}

	boolean isScanning(){
		return scanning;
	}
	
	void setScanning(){
		scanning=true;
	}
	
	boolean scan(boolean include_known){ return scan(); }
	
	boolean scan(){

		boolean started = true;
		if (scanning)
			started = false;
		else{
			devList.clear();
			scanning=true;
		}

		return started;
	}
	
	void cancelScan(){
		scanning=false;
	}

	void setCanTurnOn (boolean val){
		this.can_turn_on = val;
	}
}
