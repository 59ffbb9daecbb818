/*
 * Handles an external "add_task" command by inserting a task with fixed text through dba, then
 * opening AddTaskActivity on its id with options shown and marked as external.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.os.Bundle;

public class InterfaceActivity extends PomeloActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras=getIntent().getExtras();
		String command=extras.getString("command");
		if (command.equalsIgnoreCase("add_task")) {
			long _id=dba.insertTask("sss"," aaa");
			Intent i=new Intent(this, AddTaskActivity.class);
			i.putExtra("_id", _id);
			i.putExtra("action", 0);
			i.putExtra("show_options", true);
			i.putExtra("external", true);
			startActivity(i);
		}
		
	}
}
