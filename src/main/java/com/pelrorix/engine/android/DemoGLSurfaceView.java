package com.pelrorix.engine.android;

import android.content.Context;

/**
 * The game's view: loads the engine and draws through AndroidRenderer.
 */
public class DemoGLSurfaceView extends CustomGLSurfaceView {

	static {
		// Runs once, when the class is first used, before any instance is constructed.
		System.loadLibrary("HoEngine");
	}

	AndroidRenderer mRenderer;

	public DemoGLSurfaceView(Context context) {
		super(context);
		mRenderer = new AndroidRenderer();
		// Set before setRenderer, which starts the GL thread that calls the renderer.
		mRenderer.mGLView = this;
		setRenderer(mRenderer);
	}
}
