/*
 * Stand-in for the platform's memory-mapped APK reader under Robolectric, where the mapping needs a
 * JDK-internal DirectByteBuffer constructor: the APK's bytes are read with a positional FileChannel
 * read instead, so that the real signature verifier can digest them.
 */
package stubs

import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
    @RealObject private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buf.hasRemaining()) {
            if (channel.read(buf, start + buf.position()) < 0) throw EOFException()
        }
        buf.flip()
        ReflectionHelpers.callInstanceMethod<Unit>(md, "consume", ClassParameter.from(ByteBuffer::class.java, buf))
    }
}
