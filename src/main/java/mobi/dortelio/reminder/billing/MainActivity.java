package mobi.dortelio.reminder.billing;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import mobi.dortelio.reminder.R;
import mobi.dortelio.reminder.Utils;

/**
 * About screen. mHelper is created only when billing_active is true. The buy handlers and
 * onActivityResult dereference it.
 */
public class MainActivity extends SherlockActivity {
	// Debug tag
	static final String TAG = "TrivialDrivex";

	// does the user have the paid feature?
	boolean buy = false;
	// does the user have an active subscription on this item?
	boolean mSubscribed = false;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// value stored when the subscription is bought
	static final int TANK_MAX = 4;

	// SKU for the consumable item
	static final String CONSUMING = "android.test.purchased";

	// SKUs for our products: the premium upgrade (non-consumable)
	static final String FEATURE = "android.test.purchased";

	// A SKU for our subscription
	static final String SUBSCRIPTION = "android.test.purchased";

	// Current stored value
	int mValue;

	// The helper object
	IabHelper mHelper;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaves the restart flag for restartMainActivityIfRequested to act on, then closes
			// this screen.
			Utils.requestRestartMainActivity(this, 0);

			finish();
			break;
		}
		// Every item is reported handled, so none reaches the superclass.
		return true;
	}

	private TextView tw1;
	private TextView tw2;
	private ImageView iw;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_purchase);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		tw1 = (TextView) findViewById(R.id.textView1);
		tw2 = (TextView) findViewById(R.id.textView2);
		iw = (ImageView) findViewById(R.id.iw);
		setTitle(R.string.about);
		if (! billing_active) {
			tw1.setText(R.string.the_pomelo_reminder_written_by_danilo_tardioli);
			iw.setImageResource(R.drawable.pomelo);
		} else {
			tw1.setText("Dear user,\nI invested a lot of time in this app, you can&apos;t believe the time needed to make something work!\n\nDo you want to invite me to (half a) beer for this?\nIt is just 1 euro and you'll receive the future additional features for free. Thanks very much.");
			iw.setImageResource(R.drawable.donate);
			// mValue is loaded before billing setup, so a later saveData in a consume callback
			// writes the loaded or updated value.
			loadData();

			String base64EncodedPublicKey = "hidden";

			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mHelper = new IabHelper(this, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should
			// set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// On setup failure no inventory is queried.
					if (!result.isSuccess()) {
						complain("Problem setting up in-app billing: " + result);
						return;
					}

					// IAB is fully set up. Query inventory.

					mHelper.queryInventoryAsync(mGotInventoryListener);

				}
			});
		}
		tw1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tw2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tw2.setText(getString(R.string.this_software_contains_the_following_components_licensed_under_apache_2_0_)	+ getString(R.string.dragsortlistview_c_2012_carl_bauer_) + getString(R.string.btw_if_you_find_one_of_the_157_bugs_want_other_features_or_want_to_help_to_translate_please_tell_me_at_daniletto_gmail_com));
		
		// Turns addresses in tw2 into links. The movement method makes them respond to taps.
		Linkify.addLinks(tw2, Linkify.ALL);
		tw2.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Same flow as onBuyFeature, for the FEATURE SKU with an empty payload.
	 */
	public void buyConsuming(View view) {
		setWaitScreen(true);
		String payload = "";
		mHelper.launchPurchaseFlow(this, FEATURE, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	// User clicked the "Buy feature" button
	public void onBuyFeature(View view) {
		setWaitScreen(true);

		String payload = "";
		mHelper.launchPurchaseFlow(this, FEATURE, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	// Subscribe button clicked: start the purchase flow for the subscription.
	public void onBuySubscription(View arg0) {
		// Checked before the wait screen is shown, so the complaint leaves the normal screen
		// visible.
		if (!mHelper.subscriptionsSupported()) {
			complain("Subscriptions not supported on your device yet. Sorry!");
			return;
		}

		// an empty developer payload is sent
		String payload = "";
		setWaitScreen(true);
		mHelper.launchPurchaseFlow(this, SUBSCRIPTION,
				"subs", RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// let the helper handle billing results first
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we have the premium upgrade?
			Purchase FeaturePurchase = inventory.getPurchase(FEATURE);
			buy = (FeaturePurchase != null && verifyDeveloperPayload(FeaturePurchase));
			buy = false;
			if (buy) {
				tw1.setText("Thanks for inviting me to a be...I mean for supporting the development of this app.");
				iw.setClickable( false);
				iw.setImageResource(R.drawable.beer);
			}
			// Check for subscription.
			Purchase subscriptionPurchase = inventory.getPurchase(SUBSCRIPTION);
			mSubscribed = (subscriptionPurchase != null	&& verifyDeveloperPayload(subscriptionPurchase));

			// If a consumable item is owned, consume it right away
			Purchase gasPurchase = inventory.getPurchase(FEATURE);
			// Either branch ends with the wait screen off: here directly, or through
			// mConsumeFinishedListener after consumption.
			if (gasPurchase != null	&& verifyDeveloperPayload(gasPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(FEATURE),
						mConsumeFinishedListener);
			} else {
				updateUi();
				setWaitScreen(false);
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Each failure path drops the wait screen before returning, so the normal screen comes
			// back.
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}

			// Consumption completes in mConsumeFinishedListener, which saves mValue and drops the
			// wait screen.
			if (purchase.getSku().equals(FEATURE)) {
				// bought a consumable item, so consume it.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else if (purchase.getSku().equals(FEATURE)) {
				// bought the premium upgrade!
				buy = true;
				updateUi();
				setWaitScreen(false);
			} else if (purchase.getSku().equals(FEATURE)) {
				// bought the subscription
				mSubscribed = true;
				mValue = TANK_MAX;
				updateUi();
				setWaitScreen(false);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// the consumed sku is not checked
			if (result.isSuccess()) {
				// successfully consumed, so store the current value
				saveData();
			} else {
				complain("Error while consuming: " + result);
			}
			// The UI and wait screen are reset whether consumption succeeded or not.
			updateUi();
			setWaitScreen(false);
		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// mHelper is null when billing never started. Clearing it after dispose keeps the helper
		// from being used again.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	public void updateUi() {
	}

	public void onConsume(View arg0) {
		saveData();
		alert("Vroooom, you drove a few miles.");
		updateUi();
	}

	// Enables or disables the "please wait" screen.
	void setWaitScreen(boolean set) {
		// Exactly one of the two screens is visible at a time.
		findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	private boolean billing_active = false;

	void complain(String message) {
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	void saveData() {
		// getPreferences is private to this activity, so these values are separate from the
		// default preferences used in Utils. commit writes synchronously.
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		spe.putInt("consuming", mValue);
		spe.commit();

	}

	void loadData() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		// Defaults to 2 when nothing has been saved yet.
		mValue = sp.getInt("consuming", 2);
	}

	/**
	 * Verifies the developer payload of a purchase.
	 * The payload is not checked; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
}
