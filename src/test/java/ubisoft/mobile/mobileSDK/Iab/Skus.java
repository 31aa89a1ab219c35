package ubisoft.mobile.mobileSDK.Iab;

import java.util.ArrayList;
import java.util.List;

/** The skus that a store handed to the engine, each as "id title description formattedPrice price currency type". */
public final class Skus {

    private Skus() {
    }

    /**
     * Throws ClassCastException on any item that is not a Sku. Fields are joined by single spaces,
     * so an empty field leaves two spaces together.
     */
    public static List<String> describe(Object skuList) {
        List<String> skus = new ArrayList<String>();
        for (Object item : (List<?>) skuList) {
            Sku sku = (Sku) item;
            skus.add(sku.id + " " + sku.title + " " + sku.description + " " + sku.formattedPrice + " " + sku.price + " " + sku.currency + " " + sku.type);
        }
        return skus;
    }
}
