/*
 * Sends a single-step USSD code through TelephonyManager and blocks the calling thread until the
 * operator replies, the request fails or 50 seconds pass. The request is posted to the main
 * looper, and the callbacks write into local variables that are read only after a CountDownLatch
 * is released. Any failure becomes an exception with user-facing Russian text, and a reply comes
 * back as JSON.
 */
package world.netrun.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Send a USSD request and read the operator's single-message answer.
 *
 * Codes that forward calls or SMS are refused.
 */
object Ussd {
    /** Codes that re-route calls or SMS. Refused. */
    private val FORWARD_MMI = Regex("""^\*{1,2}(002|004|21|61|62|67)\*""")

    /**
     * Spaces are removed first, so "* 21 *5#" is tested as "*21*5#" and matches. "*100#" does not
     * match because the pattern needs a star after the listed digits.
     */
    fun isDangerous(code: String): Boolean =
        FORWARD_MMI.containsMatchIn(code.replace(" ", ""))

    // Turns a USSD failure code into text the user can act on;
    // -2 means the service is unavailable.
    internal fun failureText(code: Int): String = when (code) {
        -2 -> "USSD сейчас недоступен: нет сети или SIM"
        else ->
            "оператор не дал ответа одним сообщением: код неверный, или это меню с выбором пунктов (Android даёт приложениям только одношаговые коды — баланс, номер, остаток пакета). Если открывалось меню — подождите минуту, пока сессия закроется"
    }

    /**
     * Callers must not be on the main thread: the send and the callbacks both run on the main
     * looper, and blocking it would hold them until the timeout.
     */
    fun run(ctx: Context, code: String): String {
        require(!isDangerous(code)) { "коды переадресации вызовов и SMS запрещены" }

        val tm = ctx.getSystemService(TelephonyManager::class.java)
            ?: error("no telephony")

        // The request is sent from the main thread; the caller blocks on a
        // latch until the callback answers.
        val latch = CountDownLatch(1)
        // These are written on the main thread and read after await; the latch release makes those
        // writes visible here.
        var out: String? = null
        var err: String? = null

        val cb = object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(tm: TelephonyManager, request: String, response: CharSequence) {
                out = response.toString(); latch.countDown()
            }
            override fun onReceiveUssdResponseFailed(tm: TelephonyManager, request: String, failureCode: Int) {
                err = failureText(failureCode); latch.countDown()
            }
        }

        Handler(Looper.getMainLooper()).post {
            try {
                tm.sendUssdRequest(code, cb, Handler(Looper.getMainLooper()))
            } catch (e: SecurityException) {
                err = "нет разрешения «Телефон» (CALL_PHONE) — выдайте его приложению или настройте телефон командой по кабелю из панели"
                latch.countDown()
            } catch (e: Exception) {
                err = e.message ?: "USSD error"
                latch.countDown()
            }
        }

        // Give up if the operator has not answered within 50 seconds.
        if (!latch.await(50, TimeUnit.SECONDS)) error("оператор не ответил за 50 с")
        // A recorded failure wins over any response, so a call never returns a partial answer.
        err?.let { error(it) }

        // Only the first 40 characters of the reply are logged, but the full reply is returned.
        App.log("USSD $code → ${out?.take(40)}")
        return JSONObject().put("response", out ?: "").toString()
    }
}
