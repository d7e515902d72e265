package world.netrun.mobile

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

/**
 * What `adb` does for the panel, under Robolectric as the app's host:
 * `mvn -B test -Dtest=Broadcast -Daction=world.netrun.mobile.USSD -Dcode='*100#'`
 * grants CALL_PHONE, sends the broadcast to Command and prints its result as `am broadcast` does.
 * For an update it also leaves the installed app as an install signed with stubs/release.p12 would,
 * makes the app Device Owner with `-Downer=true`, and serves `-Dapk=FILE` over https as the panel's
 * update server.
 */
@RunWith(RobolectricTestRunner::class)
class Broadcast {
    @Test
    fun send() {
        grantCallPhone()
        signInstalledApp(releaseCertificate())
        if (System.getProperty("owner") == "true") makeOwner()
        val extras = listOf("code", "url", "sha256").mapNotNull { k -> System.getProperty(k)?.let { k to it } }.toMap(HashMap())
        System.getProperty("apk")?.let { extras["url"] = serve(File(it).readBytes()) }
        val (code, data) = send(System.getProperty("action"), extras)
        println("result=$code data=$data")
    }

    companion object {
        private val ctx get() = RuntimeEnvironment.getApplication()

        fun releaseCertificate(): X509Certificate {
            val ks = KeyStore.getInstance("PKCS12")
            File("stubs/release.p12").inputStream().use { ks.load(it, "netrun".toCharArray()) }
            return ks.getCertificate("release") as X509Certificate
        }

        /** Sets the installed app's signer and version code, as an install would leave them. */
        fun signInstalledApp(cert: X509Certificate, versionCode: Long = 1) {
            val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
            info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.encoded))) }
            info.longVersionCode = versionCode
        }

        fun makeOwner() = shadowOf(ctx.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(ctx, Owner::class.java))

        /** Serves one response over https on localhost and returns its URL. */
        fun serve(body: ByteArray, code: Int = 200): String {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
            server.enqueue(MockResponse.Builder().code(code).body(Buffer().write(body)).build())
            server.start()
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
            HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
            return server.url("/update.apk").toString()
        }

        fun grantCallPhone() = shadowOf(ctx).grantPermissions(Manifest.permission.CALL_PHONE)

        /** Sends an ordered broadcast to Command and idles the main looper until its result arrives. */
        fun send(action: String, extras: Map<String, String>): Pair<Int, String?> {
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
