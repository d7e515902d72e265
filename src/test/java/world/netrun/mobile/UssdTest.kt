/*
 * Checks that call-forwarding codes, including spaced and double-star forms, count as dangerous,
 * while *100# does not.
 */
package world.netrun.mobile

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UssdTest {
    @Test
    fun forwardingCodesAreRefused() {
        for (code in listOf("*21*5#", "**21*79001234567#", "* 21 *5#", "*002*5#", "**62*5#")) {
            assertTrue(code, Ussd.isDangerous(code))
        }
        assertFalse(Ussd.isDangerous("*100#"))
    }
}
