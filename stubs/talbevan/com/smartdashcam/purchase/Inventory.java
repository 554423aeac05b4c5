/*
 * Stand-in for the Play billing helper's inventory: the purchases owned, by SKU.
 */
package talbevan.com.smartdashcam.purchase;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public void clear() {
        purchases.clear();
    }
}
