package world.netrun.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The app's start: the panel sends a broadcast over the cable, e.g.
 * `adb shell am broadcast -n world.netrun.mobile/.Command -a world.netrun.mobile.USSD --es code '*100#'`.
 * The job runs on a thread of its own; its JSON, or the error's message, is the broadcast's result.
 */
class Command : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                val json = when (intent.action) {
                    "world.netrun.mobile.USSD" -> Ussd.run(ctx, intent.getStringExtra("code") ?: "")
                    "world.netrun.mobile.UPDATE" -> Updater.install(
                        ctx, intent.getStringExtra("url") ?: "", intent.getStringExtra("sha256") ?: ""
                    )
                    else -> error("unknown action ${intent.action}")
                }
                pending.setResult(Activity.RESULT_OK, json, null)
            } catch (e: Exception) {
                App.log("${intent.action}: ${e.message}")
                pending.setResult(Activity.RESULT_CANCELED, e.message, null)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
