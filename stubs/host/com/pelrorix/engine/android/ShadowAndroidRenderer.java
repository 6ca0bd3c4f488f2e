/* Engine stand-in: the native methods of AndroidRenderer. */
package com.pelrorix.engine.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method only records its call and arguments; no native engine work happens.
 */
@Implements(AndroidRenderer.class)
public class ShadowAndroidRenderer {
    @Implementation protected void nativeSpash(int newsletterSent) { EngineStandIn.record("nativeSpash", newsletterSent); }
    @Implementation protected static void nativeInit() { EngineStandIn.record("nativeInit"); }
    @Implementation protected static void nativeResize(int width, int height) { EngineStandIn.record("nativeResize", width, height); }
    @Implementation protected static void nativeRender() { EngineStandIn.record("nativeRender"); }
    @Implementation protected static void nativeDone() { EngineStandIn.record("nativeDone"); }
    @Implementation protected static void nativeProfileName(String profileName) { EngineStandIn.record("nativeProfileName", profileName); }
}
