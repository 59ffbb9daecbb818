/*
 * Stand-in for Google Play in-app billing (see IabHelper): one owned item.
 */
package mobi.dortelio.reminder.billing;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * This is built from a SKU and a payload, not from purchase JSON and a signature.
	 */
	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
