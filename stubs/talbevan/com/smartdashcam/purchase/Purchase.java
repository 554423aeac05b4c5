/*
 * Stand-in for the Play billing helper's purchase record.
 */
package talbevan.com.smartdashcam.purchase;

/**
 * Keeps the type, SKU and payload exactly as passed; Inventory files each purchase under getSku.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase " + itemType + " " + sku;
    }
}
