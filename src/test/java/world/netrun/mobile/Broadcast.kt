package world.netrun.mobile

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What `adb` does for the panel, under Robolectric as the app's host:
 * `mvn -B test -Dtest=Broadcast -Daction=world.netrun.mobile.USSD -Dcode='*100#'`
 * grants CALL_PHONE, sends the broadcast to Command and prints its result as `am broadcast` does.
 */
@RunWith(RobolectricTestRunner::class)
class Broadcast {
    @Test
    fun send() {
        grantCallPhone()
        val extras = listOf("code", "url", "sha256").mapNotNull { k -> System.getProperty(k)?.let { k to it } }
        val (code, data) = send(System.getProperty("action"), extras.toMap())
        println("result=$code data=$data")
    }

    companion object {
        fun grantCallPhone() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)

        /** Sends an ordered broadcast to Command and idles the main looper until its result arrives. */
        fun send(action: String, extras: Map<String, String>): Pair<Int, String?> {
            val ctx = RuntimeEnvironment.getApplication()
            val intent = Intent(action).setComponent(ComponentName(ctx, Command::class.java))
            extras.forEach { (k, v) -> intent.putExtra(k, v) }
            var result: Pair<Int, String?>? = null
            val last = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { result = resultCode to resultData }
            }
            ctx.sendOrderedBroadcast(intent, null, last, null, 0, null, null)
            while (result == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result!!
        }
    }
}
