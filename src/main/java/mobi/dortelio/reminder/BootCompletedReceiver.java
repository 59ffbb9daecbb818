package mobi.dortelio.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * 
 * Classe que implementa un broadcastReceiver (vegi-ho anticipadament als documents d'Android) per 
 * a rebre la senyal de reinici del sistema, i posa en marxa el servei principal.
 * 
 */

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Starts ReminderService whenever this receiver fires. The intent's action is not checked.
     */
    @Override

    public void onReceive(Context context, Intent i) 
    {
        // Start the Service here
    	Intent intent=new Intent(context, ReminderService.class);
    	context.startService(intent);
    }
}
