/*
 * Sends UPDATE broadcasts for a test APK served over local https and checks the two install paths,
 * Device Owner and root, and each refusal. Every test starts with the installed app signed by the
 * release certificate.
 */
package world.netrun.mobile

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import world.netrun.mobile.Broadcast.Companion.makeOwner
import world.netrun.mobile.Broadcast.Companion.releaseCertificate
import world.netrun.mobile.Broadcast.Companion.send
import world.netrun.mobile.Broadcast.Companion.serve
import world.netrun.mobile.Broadcast.Companion.signInstalledApp
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = File("src/test/resources/update.apk").readBytes()
    /**
     * Lowercase hex, two digits per byte, 64 characters in all.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Each call starts its own one-response server, so a test can call update() several times.
     */
    private fun update(url: String = serve(apk), sha: String = sha256) =
        send("world.netrun.mobile.UPDATE", mapOf("url" to url, "sha256" to sha))

    @Before
    fun signedWithReleaseKey() = signInstalledApp(releaseCertificate())

    @Test
    fun updateThroughDeviceOwner() {
        makeOwner()
        assertEquals(Activity.RESULT_OK to """{"installing":true,"bytes":${apk.size}}""", update())
        val ctx = RuntimeEnvironment.getApplication()
        val id = ctx.packageManager.packageInstaller.allSessions.single().sessionId
        // FLAG_NO_CREATE returns only an existing PendingIntent, here the one for Updater.Done
        // with the session id as request code; otherwise it would be null.
        val done = PendingIntent.getBroadcast(
            ctx, id, Intent(ctx, Updater.Done::class.java), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        done.send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Idling delivers the intent to Done; the status it logs, 0, is STATUS_SUCCESS.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("netrun").any { it.msg.startsWith("update: status 0") })
    }

    @Test
    fun updateThroughRoot() {
        // Without makeOwner the app isn't Device Owner, so the result marks the root path.
        assertEquals(Activity.RESULT_OK to """{"installing":true,"bytes":${apk.size},"via":"root"}""", update())
    }

    @Test
    fun unsafeUpdatesAreRefused() {
        assertEquals(Activity.RESULT_CANCELED to "update URL must be https", update(serve(apk).replace("https:", "http:")))
        assertEquals("download: HTTP 404", update(serve(apk, 404)).second)
        assertEquals("sha256 mismatch: $sha256", update(sha = "0".repeat(64)).second)
        signInstalledApp(releaseCertificate(), versionCode = 3)
        // The installed version code 3 exceeds the served APK's 2, so the update is refused.
        assertEquals("downgrade refused (2 < 3)", update().second)
        signInstalledApp(HeldCertificate.Builder().build().certificate)
        // A freshly generated certificate can't match the APK's signer.
        assertEquals("signing certificate does not match the installed app", update().second)
    }
}
