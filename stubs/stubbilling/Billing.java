/*
 * Billing stand-in for the app store: buys a product id through the current Store. The default
 * store answers unpaid (null) to every purchase; only test code may put a paying store in.
 */
package stubbilling;

public class Billing {

    /** A paid purchase as the store reports it. */
    public static class Purchase {
        public String productId;
        public String orderId;
        public String purchaseToken;
    }

    public interface Store {
        /** The paid purchase, or null when the purchase is not paid. */
        Purchase buy(String productId);
    }

    public static final Store UNPAID = new Store() {
        @Override
        public Purchase buy(String productId) {
            return null;
        }
    };

    public static Store store = UNPAID;

    public static Purchase buy(String productId) {
        return store.buy(productId);
    }
}
