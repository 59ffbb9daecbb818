/*
 * Collects GSM cell ids from the TelephonyManager as CELLULAR Device entries for the DeviceManager
 * base class. getCell takes one immediate reading. scan starts a worker thread that samples the
 * cell once per second for delay seconds and then posts to mHandler, so scanFinished runs on the
 * Looper of the thread that built this object rather than on the worker. The cancel_scan flag and
 * the th field are shared with the worker and let cancelScan or a newer scan stop it.
 */
package mobi.dortelio.reminder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class CellManager extends DeviceManager {
	private TelephonyManager adapter;
	/**
	 * Number of one-second samples a scan takes. The worker reads it on every loop pass, and with
	 * 0 or less it posts completion without sampling.
	 */
	private int delay = 5;
	  
	CellManager(Context ctx) {
		super(ctx);

	    adapter = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    this.ctx = ctx;
	}

	CellManager(Context ctx, int delay) {
		super(ctx);

	    adapter = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    this.ctx = ctx;
	    this.delay = delay;
	}

	/**
	 * Takes a single reading. With a location, the list holds just that cell and completion is
	 * reported on the calling thread; without one, the list is left empty and nothing is reported.
	 */
	void getCell() {
    	devList.clear();
    	GsmCellLocation loc = (GsmCellLocation) adapter.getCellLocation();
		if (loc != null) {
			addDevice(new Device(ctx.getString(R.string.gsm_repeater),
					"" + loc.getCid(), Device.CELLULAR));
			setScanning();
			scanFinished();
		}
	}

	private boolean cancel_scan = false;
	private Thread th;

	@Override
	boolean scan() {
		if (!super.scan()) {
			return false;
		}

		if (adapter == null) {
			return false;
		}

		cancel_scan = false;

		// poll the cell location once per second for "delay" seconds, adding each new cell id
		th  = new Thread(new Runnable() {
	         public void run() {
	             GsmCellLocation old = null;
	     		for (int i = 0; i < delay; i++) {
	     			GsmCellLocation loc = (GsmCellLocation) adapter.getCellLocation();
	    			try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
	                 // Cancelling, or a newer scan replacing this thread, returns before adding or
	                 // posting, so scanFinished is not reached from this thread.
	                 if (cancel_scan || th != Thread.currentThread())
	                 	return;

	     			if (loc != null) {
	         			// Only a change from the last non-null reading is added: readings A, A, B
	         			// call addDevice twice, and a later return to A calls it again.
	         			if (old == null 
	         					|| loc.getCid() != old.getCid())
	         				addDevice(new Device(ctx.getString(R.string.gsm_repeater),
	     						"" + loc.getCid(), Device.CELLULAR));
	         			old = loc;
	     			}
	     		}
     			mHandler.sendMessage(Message.obtain(mHandler, 1));
	         }
	     });
		th.start();

		return true;
	}

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
				scanFinished();
        	}
    	};

	@Override
	void cancelScan() {
		super.cancelScan();
		cancel_scan = true;
	}

	public void setDelay(int value) {
		delay = value;
	}
}
