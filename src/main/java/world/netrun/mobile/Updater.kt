/*
 * Downloads a replacement APK for the running app and installs it without user interaction,
 * through either a Device Owner package-installer session or root. `install` runs strictly in
 * order: capability check, streamed download with an inline SHA-256, package/version/signer checks
 * on the downloaded file, then one of the two install paths. Every failed step throws through
 * `error` or `require`, so the caller sees either an exception or a JSON string. The session
 * install finishes asynchronously, and the platform later reports its outcome to the `Done`
 * receiver.
 */
package world.netrun.mobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Silent self-update. The APK is downloaded over https, verified against the
 * given sha256, and checked against the installed app's package name, version
 * code and signing certificates before it is handed to the platform installer
 * (Device Owner) or installed via root.
 */
object Updater {
    // GET_SIGNING_CERTIFICATES (API 28+) vs deprecated GET_SIGNATURES.
    private val SIGNERS =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Returns JSON as soon as the install has been handed off. On Device Owner that JSON does not
     * yet mean the install succeeded.
     */
    fun install(ctx: Context, url: String, sha256: String): String {
        val owner = Owner.isOwner(ctx)
        // Without Device Owner or root there is no silent install path, so
        // fail before downloading anything.
        if (!owner && !Root.available()) {
            error("a silent update needs Device Owner or root")
        }
        // This throws IllegalArgumentException, while the other checks throw
        // IllegalStateException, so callers catching only one type will miss the other.
        require(url.startsWith("https://")) { "update URL must be https" }

        // Every call reuses the same cache file name, so a new download overwrites the previous
        // one.
        val apk = File(ctx.cacheDir, "update.apk")
        val md = MessageDigest.getInstance("SHA-256")
        // Connect may take up to 15 s, and each individual read may wait up to 60 s. There is no
        // limit on the total download time.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
        }
        try {
            // Only exactly 200 is accepted; the output file is opened only after this check
            // passes.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("download: HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                FileOutputStream(apk).use { output ->
                    val buf = ByteArray(65536)
                    // The digest is fed the same bytes that are written, so the hash describes the
                    // file on disk without reading it a second time.
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                        output.write(buf, 0, n)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // Two lowercase hex digits per byte give 64 characters, and the case-insensitive
        // comparison also accepts an uppercase expected hash.
        val got = md.digest().joinToString("") { "%02x".format(it) }
        if (!got.equals(sha256, ignoreCase = true)) error("sha256 mismatch: $got")

        val pm = ctx.packageManager
        // Both lookups use the same SIGNERS flag, so signerSet compares certificates taken the
        // same way from each side.
        val installed = pm.getPackageInfo(ctx.packageName, SIGNERS)
        val incoming = pm.getPackageArchiveInfo(apk.absolutePath, SIGNERS)
            ?: error("not a valid APK")
        if (incoming.packageName != ctx.packageName) error("wrong package: ${incoming.packageName}")
        // Only a strictly lower code is refused, so reinstalling the same version code passes.
        if (versionCode(incoming) < versionCode(installed)) {
            error("downgrade refused (${versionCode(incoming)} < ${versionCode(installed)})")
        }
        // The signer set of the new APK must equal the installed app's;
        // an empty set never matches.
        val oldKeys = signerSet(installed)
        val newKeys = signerSet(incoming)
        if (newKeys.isEmpty() || newKeys != oldKeys) {
            error("signing certificate does not match the installed app")
        }

        // Device Owner installs through a session that needs no user action;
        // otherwise the APK is installed via root.
        if (owner) {
            val installer = pm.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            params.setAppPackageName(ctx.packageName)
            // setRequireUserAction came with Android S, so older releases skip the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                )
            }
            val id = installer.createSession(params)
            installer.openSession(id).use { s ->
                s.openWrite("base.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
                // The session id is used as the request code so each session gets its own
                // PendingIntent. FLAG_MUTABLE lets the installer add its status extras to the
                // intent.
                val pending = PendingIntent.getBroadcast(
                    ctx, id, Intent(ctx, Done::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                App.log("installing the update (${apk.length()} bytes)")
                s.commit(pending.intentSender)
            }
            return JSONObject().put("installing", true).put("bytes", apk.length()).toString()
        }

        // The root path reports success once Root.installSelf returns true; its result JSON adds
        // "via":"root".
        if (!Root.installSelf(apk)) error("root install failed")
        App.log("installing the update via root (${apk.length()} bytes)")
        return JSONObject().put("installing", true).put("bytes", apk.length()).put("via", "root").toString()

    }

    /**
     * On API 28+ longVersionCode is read, which includes the major part; older releases widen the
     * int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun versionCode(pi: android.content.pm.PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()

    /**
     * Each certificate's encoded bytes are hashed to SHA-256 hex, and the results are collected
     * into a set so order and duplicates do not matter. A missing signingInfo or a null signature
     * array yields an empty set, which install rejects.
     */
    @Suppress("DEPRECATION")
    private fun signerSet(pi: android.content.pm.PackageInfo): Set<String> {
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = pi.signingInfo ?: return emptySet()
            // Several signers: the signers of the APK contents.
            // One signer: its certificate rotation history.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            pi.signatures
        }
        // A single MessageDigest is reused, because digest(bytes) resets it after each
        // certificate.
        val md = MessageDigest.getInstance("SHA-256")
        return (sigs ?: emptyArray()).map { sig ->
            md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Receives the commit result for the session install and only logs it. A -999 in the log means
     * the status extra was absent.
     */
    class Done : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            App.log("update: status $status ${msg ?: ""}")
        }
    }
}
