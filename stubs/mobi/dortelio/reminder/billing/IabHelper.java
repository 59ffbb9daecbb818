/*
 * Stand-in for Google Play in-app billing, which is a Play service and can't be had here. It
 * answers unpaid: setup succeeds, the inventory owns nothing, every purchase flow and consumption
 * ends without payment, and subscriptions are not supported.
 */
package mobi.dortelio.reminder.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Listeners are called at once on the calling thread, before the method returns, where the
		// billing helper calls them later on the UI thread.
		listener.onIabSetupFinished(new IabResult(true, "Setup successful (stand-in)"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful"), new Inventory());
	}

	public boolean subscriptionsSupported() {
		return false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(false, "Purchase not paid: " + sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// This always returns false, where the billing helper claims results that carry its
		// purchase request code.
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(false, "Item not owned: " + purchase.getSku()));
	}

	public void dispose() {
	}
}
