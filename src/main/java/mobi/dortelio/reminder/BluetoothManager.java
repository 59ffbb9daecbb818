package mobi.dortelio.reminder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * 
 * Classe per a gestionar les interaccions entre el Bluetooth i el sistema
 */

public class BluetoothManager extends DeviceManager
{
	private BluetoothAdapter adapter;	
	private int tries = 0;
	
	/**
	 * The receiver and scan logic use ctx directly.
	 */
	BluetoothManager(Context ctx)
	{
		super(ctx);
		this.ctx = ctx;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	boolean scan()
	{
		// Returns false when the base class refuses, there is no adapter, or discovery is already
		// running.
		if(!super.scan())
			return false;
		tries = 0;
		
		if (adapter != null && !adapter.isDiscovering())
	    {
			// enabled keeps the state before the scan, so an adapter turned on here is turned off
			// again when discovery finishes or the scan is cancelled.
			enabled = adapter.isEnabled();
			if (!enabled && can_turn_on)
			{
				adapter.enable();
				// wait for the adapter to turn on
				while(!adapter.isEnabled())
				{
					try {
						Thread.sleep(100, 0);
						tries++;
						// Polls every 100 ms and gives up after 16 sleeps, about 1.6 s, switching the
						// adapter off again and finishing the scan empty.
						if(tries>15)
						{
							adapter.disable();
							scanFinished();
							return false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			else if(!enabled && !can_turn_on)
			{
				scanFinished();
				return false;
			}
			
			  // Register the BroadcastReceiver
	        IntentFilter filter_found = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        IntentFilter filter_finished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        ctx.registerReceiver(mReceiver, filter_found);
	        // One receiver is registered for both actions; a single unregisterReceiver call
	        // removes both.
	        ctx.registerReceiver(mReceiver, filter_finished); 
	        
	        // First we get paired devices
	        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
	        
	        if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {
	                String name = device.getName();
	                String address = device.getAddress();
	                // Paired devices are listed first, then discovery adds the ones in range.
	                devList.add(new Device(name,address,Device.BLUETOOTH));
	            }
	        }
			
			adapter.startDiscovery();
			return true;
	    }
		return false;
	}
	
	@Override
	void cancelScan()
	{
		super.cancelScan();
		try{
			// This throws if the receiver was never registered or has already been removed, as
			// after discovery finishes; otherwise an adapter turned on by the scan is turned off.
			ctx.unregisterReceiver(mReceiver);
			if(!enabled)
				adapter.disable();
	    }catch (Exception e){}
	}
	
	// Collects the devices found during discovery and finishes the scan when discovery ends
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            Device dev = new Device(device.getName(), device.getAddress(),Device.BLUETOOTH);
	            BluetoothManager.this.addDevice(dev);
	        }
	        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	          	ctx.unregisterReceiver(mReceiver);
	          	if(!enabled)
					adapter.disable();
	        	scanFinished();
	        }
	    }
	};
}
