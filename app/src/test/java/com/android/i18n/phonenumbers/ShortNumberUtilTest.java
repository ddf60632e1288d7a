/*
 * Checks ShortNumberUtil's emergency rules per region. isEmergencyNumber needs the whole number to
 * match, with surrounding words allowed as in "call 911". connectsToEmergencyNumber also accepts a
 * longer number that starts with one.
 */
package com.android.i18n.phonenumbers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortNumberUtilTest {

    @Test
    public void tellsEmergencyNumbersOfARegion() {
        ShortNumberUtil util = new ShortNumberUtil();
        assertTrue(util.isEmergencyNumber("112", "DE"));
        assertTrue(util.isEmergencyNumber("call 911", "US"));
        assertFalse(util.isEmergencyNumber("1125", "DE"));
        // 1125 begins with 112, so in Germany it counts as connecting, though it is not itself an
        // emergency number.
        assertTrue(util.connectsToEmergencyNumber("1125", "DE"));
        // Brazil takes exact numbers only, a plus sign is never an emergency number, nor is an
        // unknown region's number
        assertFalse(util.connectsToEmergencyNumber("1905", "BR"));
        // In Brazil the exact number still connects.
        assertTrue(util.connectsToEmergencyNumber("190", "BR"));
        assertFalse(util.isEmergencyNumber("+112", "DE"));
        assertFalse(util.isEmergencyNumber("112", "ZZ"));
    }
}
