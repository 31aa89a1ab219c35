/*
 * Splits a localized price string into a numeric amount and a currency symbol for Sku objects
 * built from store data.
 */
package ubisoft.mobile.mobileSDK.Iab;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IabUtils {
    final static Pattern pricePattern = Pattern.compile("([0-9]*[\\.,]?[0-9]+)", Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);

    /**
     * Commas become dots and all but the last dot are dropped, e.g. "1,234.56 €" becomes
     * "1234.56€" and parses to 1234.56. Returns NaN when no digits are found.
     */
    static public double findPrice(final String priceString) {
        // Also drops runs of non-digits followed by a dot, so "Rs.10" becomes "10".
        String toparse = priceString.replaceAll("\\s", "").replaceAll("[^0-9]+\\.", "");

        toparse = toparse.replaceAll(",", ".");

        // Keep only the last dot as decimal separator
        while(toparse.indexOf(".") != toparse.lastIndexOf(".")) {
            String firstpart = toparse.substring(0, toparse.indexOf("."));
            String secondPart = toparse.substring(toparse.indexOf(".")+1);
            toparse = firstpart+secondPart;
        }

        Matcher priceMatcher = pricePattern.matcher(toparse);
        if (priceMatcher.find()) {
            return Double.parseDouble(priceMatcher.group().replaceAll(",", "."));
        } else {
            return Double.NaN;
        }
    }

    static public String findCurrency(final String priceString) {
        // Remove digits and separators, leaving the currency symbol
        String res = priceString.replaceAll("[0-9,. ]", "");

        return res.trim();
    }
}
