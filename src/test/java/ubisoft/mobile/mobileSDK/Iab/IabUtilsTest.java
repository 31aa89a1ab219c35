/*
 * findPrice reads the number from store price strings whatever the separators, "1 234,50" giving
 * 1234.5, and returns NaN when there is none; findCurrency keeps a multi-character prefix such as
 * "US$".
 */
package ubisoft.mobile.mobileSDK.Iab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IabUtilsTest {

    @Test
    public void pricesAndCurrencyAreReadFromStorePriceStrings() {
        assertEquals(1.99, IabUtils.findPrice("$1.99"), 0);
        assertEquals(1234.56, IabUtils.findPrice("1,234.56 €"), 0);
        assertEquals(100, IabUtils.findPrice("Rs. 100"), 0);
        assertEquals(1234.5, IabUtils.findPrice("1 234,50"), 0);
        assertEquals(Double.NaN, IabUtils.findPrice("Free"), 0);
        assertEquals("US$", IabUtils.findCurrency("US$ 1.99"));
    }
}
