package com.fenvirio.user

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.nio.file.Files

/**
 * Host setup a device gives: Robolectric leaves ApplicationInfo.nativeLibraryDir null, where SoLoader
 * expects the app's native library folder. This gives it an empty one, then lets SoLoader.init run.
 */
@Implements(SoLoader::class)
class HostSoLoader {

    @ForType(SoLoader::class)
    interface SoLoaderReflector {
        @Static @Direct
        fun init(context: Context, flags: Int)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, flags: Int) {
            // Only a missing folder is replaced, so a directory the runtime already set is kept.
            if (context.applicationInfo.nativeLibraryDir == null)
                context.applicationInfo.nativeLibraryDir = Files.createTempDirectory("native-libs").toString()
            // @Direct reaches the real SoLoader.init; calling SoLoader.init here would land back
            // in this shadow and loop.
            reflector(SoLoaderReflector::class.java).init(context, flags)
        }
    }
}
