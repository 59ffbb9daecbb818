/*
 * Static entry points that each show one tutorial popup for a screen, tab or button, built from a
 * preference key, a header and a body text. Each returns true without showing anything while
 * enabled is false. Every method but init also returns true when the "advanced" preference is
 * false or unset; otherwise the result of TutorialPopup.showPopup is returned. Tab and add-screen
 * popups are set pedantic, which shows the checkbox and leaves the key for the checkbox to change.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.preference.PreferenceManager;

public class TutorialHelper {
/**
 * Master switch checked first by every method; while false, each returns true at once. It is
 * package-visible and not final, so code in this package can change it at run time.
 */
static boolean enabled = false; 
	
	static boolean homeButton(Activity activity){
		
		if(!enabled)
			return true;
		
		// The default here is false, while init's popup reads the same "advanced" key with default
		// true; once init's popup has shown it writes false, and from then on this check returns
		// true.
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		// Each popup's shown state is stored under its key string as written, so changing a key
		// makes that popup appear again for users who already saw it.
		TutorialPopup tp = new TutorialPopup(activity, "tu_hoemrde", "Add context", "This button allows you to add a task");
		return tp.showPopup();
	}
	static boolean init(Activity activity){
		
		if(!enabled)
			return true;
		
		// init uses "advanced" itself as its popup key, so it shows while that key is true or
		// unset and, being non-pedantic, sets it false after showing.
		TutorialPopup tp = new TutorialPopup(activity, "advanced", "Add context", "This button allows you to add a task");
		return tp.showPopup();
	}
	
	static boolean addTaskButton(Activity activity){
		
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "atb", "Add element", "This button allows you to add contexts and tasks depending on what is selected in each moment.");
		return tp.showPopup();
	}
	
	static boolean favoriteButton(Activity activity){
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_fb", "Favorite", "This button brings you to your favorite tab that you can set in the menu");
		return tp.showPopup();
	}
	
    static boolean allContextTab(Activity activity){
		
    	if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_act", "Contexts", "This tab shows the visible contexts.\n\nYou can add one context by clicking the '+' in the actionbar or edit/delete one or add a task to a specific context by long clicking.\n\nYou can also sort the contexts long pressing the icon and dragging them.");
		// Pedantic mode shows the checkbox and keeps the key set after showing, so this popup
		// repeats until the checkbox stores false.
		tp.setPedantic(true);
		return tp.showPopup();
	}
    
    static boolean allTasksTab(Activity activity){
		
    	 	if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		// te_att23 and te_att33 are separate keys, so the all-tasks tab and the context tab track
		// their shown state independently.
		TutorialPopup tp = new TutorialPopup(activity, "te_att23", "All task", "This tab shows ALL the tasks regardless their context.\n\nYou can add task to an existing context or create contextless tasks by clicking the '+' in the actionbar or edit/delete/activate one by long clicking.\n\nYou can also sort the contexts long pressing the icon and dragging them.");
		tp.setPedantic(true);
		return tp.showPopup();
	}
    
	static boolean tasksTab(Activity activity){
		
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_att33", "Context", "This tab shows the task associated with a concrete context. \n\nYou can add task TO THIS CONTEXT by clicking the '+' in the actionbar or edit/delete/activate one by long clicking.\n\nYou can also sort the tasks long pressing the icon and dragging them.");
		tp.setPedantic(true);
		return tp.showPopup();
	}

	static boolean addContext(Activity activity){
		
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_ac", "Add context", "This screen allows you to define a context.\n\nYou have to specify a name, you can chose an icon and the visibility of the context and, if you want, one or more triggers.\n\nThe triggers allow you to decide in which situations the tasks associated with this context are fired.\n\nClicking the microphone you can speak the name of the context.");
		tp.setPedantic(true);
		return tp.showPopup();
	}

	/**
	 * Public, unlike most methods here, so it can also be called from outside this package.
	 */
	public static boolean addContextLessTask(Activity activity){
		
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_aclt33", "Add task", "When creating a task from ALL TASK tab you can chose the context with which associate the task selection one or more checkbox.\n\nAlso you can chose to create a new context or not to associate the task to any context.\n\nThis screen also allows you to create a private context for the task (chosing 'Auto' option) or to create a Time-activated task more easily.");
		tp.setPedantic(true);
		return tp.showPopup();
	}
	
	public static boolean addTask(Activity activity){
		
		if(!enabled)
			return true;
		
		if( !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("advanced", false))
			return true;
		
		TutorialPopup tp = new TutorialPopup(activity, "te_at30", "Add task", "This screen allows you to define a task.\n\nYou have to specify a name, you can write a memo and chose an icon.\n\nThen you have to chose if the task is fired by contexts, contexts and date and so on.\n\nIn any case you can associate one or more contexts to the task.Also you can modify advanced options like change the type of notification, the default action or set a belated activation for the task. To do that, click the button below the 'Memo' field.");
		tp.setPedantic(true);
		return tp.showPopup();
	}

}
