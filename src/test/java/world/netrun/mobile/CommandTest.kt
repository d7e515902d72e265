/*
 * Sends USSD broadcasts to Command and checks both outcomes: a reply as JSON with RESULT_OK, or a
 * failure's text with RESULT_CANCELED.
 */
package world.netrun.mobile

import android.app.Activity
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.netrun.mobile.Broadcast.Companion.grantCallPhone
import world.netrun.mobile.Broadcast.Companion.send

@RunWith(RobolectricTestRunner::class)
class CommandTest {
    private fun ussd(code: String) = send("world.netrun.mobile.USSD", mapOf("code" to code))

    @Test
    fun ussdReplyComesBackAsJson() {
        grantCallPhone()
        val (code, data) = ussd("*100#")
        assertEquals(Activity.RESULT_OK, code)
        // ShadowNetwork's reply names the code, so the JSON's response field carries the request
        // back.
        assertEquals("Ответ на *100#: запрос принят", org.json.JSONObject(data!!).getString("response"))
    }

    @Test
    fun ussdFailuresComeBackAsText() {
        // Without CALL_PHONE the text starts with the permission message.
        assertTrue(ussd("*100#").second!!.startsWith("нет разрешения «Телефон» (CALL_PHONE)"))
        grantCallPhone()
        assertEquals(Activity.RESULT_CANCELED to "коды переадресации вызовов и SMS запрещены", ussd("**21*5#"))
        // Without the closing # the code misses ShadowNetwork's single-step pattern, so it fails
        // with USSD_RETURN_FAILURE, which is -1.
        assertEquals(Activity.RESULT_CANCELED to Ussd.failureText(-1), ussd("*100"))
        val tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        // Marking the SIM absent makes ShadowNetwork fail with USSD_ERROR_SERVICE_UNAVAIL, which
        // is -2.
        assertEquals(Activity.RESULT_CANCELED to Ussd.failureText(-2), ussd("*100#"))
    }
}
