/*
 * Stand-in for the phone's mobile network and its operator, under Robolectric, whose
 * ShadowTelephonyManager has no sendUssdRequest. It answers as a phone would: no CALL_PHONE throws,
 * a SIM that isn't ready fails as "service unavailable", a single-step code gets a one-message
 * reply that names the code, and anything else fails.
 */
package stubs

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class ShadowNetwork : ShadowTelephonyManager() {
    private val singleStep = Regex("""\*[0-9*]*#""")

    @Implementation
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val granted = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CALL_PHONE)
        if (granted != PackageManager.PERMISSION_GRANTED) throw SecurityException("CALL_PHONE not granted")
        val tm = realTelephonyManager
        handler.post {
            when {
                getSimState() != TelephonyManager.SIM_STATE_READY ->
                    callback.onReceiveUssdResponseFailed(tm, request, TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)
                singleStep.matches(request) -> callback.onReceiveUssdResponse(tm, request, "Ответ на $request: запрос принят")
                else -> callback.onReceiveUssdResponseFailed(tm, request, TelephonyManager.USSD_RETURN_FAILURE)
            }
        }
    }
}
