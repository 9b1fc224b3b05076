/*
 * Stand-in for the outside billing SDK (no registry serves it). It takes no payment: every order
 * is answered as not paid, later, on the main looper. Only a test's own call to answerNextPaid()
 * makes the next answer a paid one.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {

	public static final String PAYCODE = "Paycode";

	private static Purchase instance;
	private boolean nextPaid;

	public static synchronized Purchase getInstance() {
		if (instance == null)
			instance = new Purchase();
		return instance;
	}

	/** For tests only: the next order is answered as paid. */
	public void answerNextPaid() {
		nextPaid = true;
	}

	public String order(Context context, final String paycode, final OnPurchaseListener listener) {
		final int code = nextPaid ? PurchaseCode.ORDER_OK : PurchaseCode.ORDER_NOT_PAID;
		nextPaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				HashMap result = new HashMap();
				result.put(PAYCODE, paycode);
				listener.onBillingFinish(code, result);
			}
		});
		return null;
	}
}
