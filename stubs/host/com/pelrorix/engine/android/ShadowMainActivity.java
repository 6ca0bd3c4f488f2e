/* Engine stand-in: the native methods of MainActivity. */
package com.pelrorix.engine.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each method only records its call and arguments; no key, sensor or purchase event reaches the
 * native engine.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation protected static void AndroidKey(int code, int unicode, int action) { EngineStandIn.record("AndroidKey", code, unicode, action); }
    @Implementation protected void nativeAcc(float x, float y, float z) { EngineStandIn.record("nativeAcc", x, y, z); }
    @Implementation protected void nativePause() { EngineStandIn.record("nativePause"); }
    @Implementation protected void nativeResume() { EngineStandIn.record("nativeResume"); }
    @Implementation protected void nativeInitApp() { EngineStandIn.record("nativeInitApp"); }
    @Implementation protected void nativeRate(int rated) { EngineStandIn.record("nativeRate", rated); }
    @Implementation protected void nativeInternetConnection(int internet) { EngineStandIn.record("nativeInternetConnection", internet); }
    @Implementation protected void nativeGetProductID(String product) { EngineStandIn.record("nativeGetProductID", product); }
    @Implementation protected void nativeMainMenuRequested() { EngineStandIn.record("nativeMainMenuRequested"); }
    @Implementation protected void nativeIsUnlocked(int unlock) { EngineStandIn.record("nativeIsUnlocked", unlock); }
    @Implementation protected void nativeObbAvailable(int available) { EngineStandIn.record("nativeObbAvailable", available); }
    @Implementation protected void nativePurchaseEnded() { EngineStandIn.record("nativePurchaseEnded"); }
    @Implementation protected void nativePurchaseSuccessful() { EngineStandIn.record("nativePurchaseSuccessful"); }
}
