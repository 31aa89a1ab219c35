/*
 * A plain mutable holder for a store product and, after a purchase, its token, order id, signature
 * and full receipt. Its fields are public and set directly.
 */
package ubisoft.mobile.mobileSDK.Iab;

/**
 * A store product as the three stores fill it and the engine reads it.
 */
public class Sku {
    public enum SkuType {
        Consumable,
        Managed,
        Subscription
    }

    public String id;
    public String title;
    public String description;
    public String formattedPrice;
    public double price;
    public String currency;
    public SkuType type;
    public String purchaseToken;
    public String orderId;
    public String signature;
    public String completeReceipt;

    @Override
    public String toString() {
        // Leaves out signature and completeReceipt, and prints unset fields as "null".
        return "Sku[id=" + id + ", title=" + title + ", price=" + formattedPrice + " (" + price + " " + currency + "), type=" + type
                + ", token=" + purchaseToken + ", orderId=" + orderId + "]";
    }
}
