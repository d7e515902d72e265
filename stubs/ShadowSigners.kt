/*
 * Stand-in for Robolectric's ShadowSigningInfo, which reports no signers for a SigningInfo that the
 * real APK parser built: it first takes the signers from the real object's signingDetails.
 */
package stubs

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

@Implements(SigningInfo::class)
class ShadowSigners : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo

    private fun adopt() {
        val details = real.signingDetails ?: return
        details.signatures?.let { setSignatures(it) }
        details.pastSigningCertificates?.let { setPastSigningCertificates(it) }
    }

    @Implementation
    override fun hasMultipleSigners(): Boolean { adopt(); return super.hasMultipleSigners() }

    @Implementation
    override fun getSigningCertificateHistory(): Array<Signature>? { adopt(); return super.getSigningCertificateHistory() }

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? { adopt(); return super.getApkContentsSigners() }
}
