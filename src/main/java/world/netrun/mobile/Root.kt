package world.netrun.mobile

import java.io.File
import java.io.IOException

/** Runs commands through `su`, on a phone that has granted the app root. */
object Root {
    /** True when `su -c id` exits 0 as uid 0. */
    fun available(): Boolean {
        val (code, out) = su("id") ?: return false
        return code == 0 && out.contains("uid=0")
    }

    /** Installs the APK over the running app with `pm install -r`; true when that exits 0. */
    fun installSelf(apk: File): Boolean = su("pm install -r ${apk.absolutePath}")?.first == 0

    /** Exit code and output of `su -c cmd`, or null when `su` can't be started. */
    private fun su(cmd: String): Pair<Int, String>? = try {
        val p = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor() to out
    } catch (e: IOException) {
        null
    }
}
