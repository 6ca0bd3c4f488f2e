/* Engine stand-in: the native methods of EUtils. A loaded file is recorded by its size and text. */
package com.pelrorix.engine.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EUtils.class)
public class ShadowEUtils {
    @Implementation protected static void nativeGetFdInfo(long offset, long length) { EngineStandIn.record("nativeGetFdInfo", offset, length); }

    @Implementation protected static void nativeSetLoadFileInfo(byte[] buffer, int size) {
        EngineStandIn.record("nativeSetLoadFileInfo", buffer == null ? null : new String(buffer, 0, size), size);
    }
}
