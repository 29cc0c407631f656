// Stand-in for the cocos2d-x engine's GL view: a GLSurfaceView that keeps its renderer and text
// field and logs pausing and resuming. No GL thread is started, since the engine is not here.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxRenderer renderer;
	private Cocos2dxEditText textField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Only stores the renderer, unlike the engine, whose setter also calls setRenderer and starts
	 * the GL thread.
	 */
	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		this.renderer = renderer;
	}

	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	@Override
	public void onPause() {
		Log.i("cocos2d-x", "paused");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i("cocos2d-x", "resumed");
		super.onResume();
	}
}
