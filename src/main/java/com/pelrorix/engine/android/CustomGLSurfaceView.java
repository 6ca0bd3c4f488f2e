package com.pelrorix.engine.android;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The type of the game's view.
 */
public class CustomGLSurfaceView extends GLSurfaceView {

	/**
	 * With only this constructor, the view can be made in code but not inflated from layout XML.
	 */
	public CustomGLSurfaceView(Context context) {
		super(context);
	}
}
