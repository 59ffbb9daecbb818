package ws.pomelo.libtasks;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds the account credential and the Tasks client; the host activity must implement
 * TasksDataListener and forward onActivityResult here.
 */
public final class Interface  {

	static final String TAG = "TasksSample";

	/**
	 * These request codes tell results apart in onActivityResult and must stay distinct.
	 */
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
	static final int REQUEST_AUTHORIZATION = 1;
	static final int REQUEST_ACCOUNT_PICKER = 2;

	/**
	 * Preference key under which the chosen account name is stored.
	 */
	private static final String PREF_ACCOUNT_NAME = "accountName";

	/**
	 * Default-preferences key of a root URL that replaces the Tasks client's own, if non-empty.
	 */
	private static final String PREF_TASKS_ROOT_URL = "tasks_root_url";

	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
  
	/** Command right now */
	private int command;
	
	private Activity ctx;

	GoogleAccountCredential credential;

	private static final Level LOGGING_LEVEL = Level.OFF;

	/** Global Tasks API service client. */
	com.google.api.services.tasks.Tasks service;

	// for async command list
	public List<String> list;
	private List<GTasksData> add, modified, deleted;
	final static int LOAD = 0, DELETE = 1, ADD =2;
	
	private ListView listView;

	ArrayAdapter<String> adapter;

	List<String> tasksList;
	
	int numAsyncTasks;

	/**
	 * Must be called before any other method. getPreferences is private to this activity, so the
	 * saved account belongs to that activity class.
	 */
	public void init(Activity ctx) {
		this.ctx = ctx;
		
		credential = GoogleAccountCredential.usingOAuth2(ctx,
				Collections.singleton("https://www.googleapis.com/auth/tasks"));
		
		this.ctx.getApplicationContext();
		SharedPreferences settings =
				this.ctx.getPreferences(Context.MODE_PRIVATE);
		// With no saved name the account stays null, so upload opens the account picker instead of
		// uploading.
		credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
		com.google.api.services.tasks.Tasks.Builder builder =
				new com.google.api.services.tasks.Tasks.Builder(
				httpTransport, jsonFactory, credential)
				.setApplicationName("Reminder");
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString(PREF_TASKS_ROOT_URL, "");
		if (rootUrl.length() > 0) {
			builder.setRootUrl(rootUrl);
		}
		service = builder.build();

	}

	/* Show the Google Play Services error dialog for the given status code */
	public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {

		Runnable showDialog = new Runnable() {

			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
						ctx, Interface.REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		};

		Thread t = new Thread(showDialog);
		// run() executes the Runnable on the calling thread; no new thread starts, so the dialog
		// is shown before this returns.
		t.run();
	}
	
	public void load() {
		if (checkGooglePlayServicesAvailable()) {
			list = null;
			// Through haveGooglePlayServices this only makes sure an account is selected.
			command = LOAD;
			haveGooglePlayServices(LOAD, null);
		}
	}
	
	public void delete(List<String> x) {
		list = x;
		// command and list are stored before the check, so a later REQUEST_GOOGLE_PLAY_SERVICES
		// result can resume them.
		command = DELETE;
		if (checkGooglePlayServicesAvailable()) {
			haveGooglePlayServices(DELETE, x);
		}
	}
    
	public void add(List<String> x) {
		list = x;
		command = ADD;
		if (checkGooglePlayServicesAvailable()) {
			haveGooglePlayServices(ADD, x);
		}
	}

	/** Called when an activity launched here (specifically, AccountPicker
	 * and authorization) exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * @param requestCode code indicating which activity result is incoming.
	 * @param resultCode code indicating the result of the incoming
	 *     activity result.
	 * @param data Intent (containing result data) returned by incoming
	 *     activity result.
	 */
	public void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Interface.REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == Activity.RESULT_OK) {
				// Resumes the command last recorded by load, delete or add.
				haveGooglePlayServices(command, list);
			} else {
				checkGooglePlayServicesAvailable();
			}
			break;
		case Interface.REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				TasksDataListener callback = (TasksDataListener) ctx;
				callback.accountSelected();
				} else {
				// Authorization was refused, so the user is asked to choose an account again.
				chooseAccount();
			}
			break;
			case Interface.REQUEST_ACCOUNT_PICKER:
				// A cancelled or empty picker result is ignored and the account stays unset.
				if (resultCode == Activity.RESULT_OK && data != null &&
				data.getExtras() != null) {
					String accountName = data.getExtras().getString(
							AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						credential.setSelectedAccountName(accountName);
					SharedPreferences settings =
						ctx.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(PREF_ACCOUNT_NAME, accountName);
					// commit writes synchronously, so the name is stored before accountSelected
					// runs.
					editor.commit();
					TasksDataListener callback = (TasksDataListener) ctx;
					callback.accountSelected();
				}
			}
			break;
			}
	}

	/**
	 * Returns false only for a user-recoverable error, after showing its dialog; success and other
	 * codes both return true.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(ctx);
		 if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
		      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		      return false;
		    }
		 return true;
	}


	/**
	 * show accounts with which to connect to Google
	 */
	private void haveGooglePlayServices(int requestedCommand, List<String> x) {
	    if (credential.getSelectedAccountName() == null) {
	        // ask user to choose an account
	        chooseAccount();
	      }
	}


	/**
	 * Bring up the Google Accounts account picker dialog so that the user can
	 * choose an account, then authenticate with OAuth2.
	 */
	private void chooseAccount() {
		// The result comes back under REQUEST_ACCOUNT_PICKER.
		ctx.startActivityForResult(
				credential.newChooseAccountIntent(), Interface.REQUEST_ACCOUNT_PICKER);
	}


	/**
	 * None of the lists may be null, because AsyncUploadTasks calls size() on each. Without an
	 * account only the picker opens and nothing is queued, so call upload again after
	 * accountSelected.
	 */
	public void upload(List<GTasksData> add, List<GTasksData> modify,
			List<GTasksData> delete) {
		this.add = add;
		this.modified = modify;
		this.deleted = delete;
		
		if (checkGooglePlayServicesAvailable()) {

			if (credential.getSelectedAccountName() == null) {
				// ask user to choose an account
				chooseAccount();
			} else {
				AsyncUploadTasks.run(ctx, service, add, modify, delete);
			}
		}
		
	}
}
