/*
 * Stand-in for Google Play in-app billing (see IabHelper): the items owned, which the stand-in
 * leaves empty.
 */
package mobi.dortelio.reminder.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		// This always gives null, because nothing ever fills the map.
		return purchases.get(sku);
	}
}
