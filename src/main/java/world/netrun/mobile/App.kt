package world.netrun.mobile

import android.util.Log

/** The app's log: every line goes to the Android log under one tag. */
object App {
    private const val TAG = "netrun"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }
}
