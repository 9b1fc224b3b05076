/*
 * Stand-in for the outside billing SDK's listener (the real SDK is not served by any registry).
 * Only the callback that the stand-in Purchase makes is declared.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	/** Answer to an order: code is PurchaseCode.ORDER_OK when paid; result maps PAYCODE to the code ordered. */
	void onBillingFinish(int code, HashMap result);
}
