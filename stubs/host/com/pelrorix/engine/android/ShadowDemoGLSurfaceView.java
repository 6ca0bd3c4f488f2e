/*
 * Engine stand-in: shadowing the game view makes Robolectric instrument it, which turns its
 * System.loadLibrary("HoEngine") into a no-op. Nothing else.
 */
package com.pelrorix.engine.android;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(DemoGLSurfaceView.class)
public class ShadowDemoGLSurfaceView extends ShadowGLSurfaceView {
}
