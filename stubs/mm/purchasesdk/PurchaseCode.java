/*
 * Stand-in for the outside billing SDK's result codes.
 */
package mm.purchasesdk;

public final class PurchaseCode {
	public static final int ORDER_OK = 0;
	public static final int ORDER_NOT_PAID = 1;
}
