// Stand-in for the cocos2d-x engine's renderer, which draws the game: it draws nothing here.
package org.cocos2dx.lib;

/**
 * Implements no GLSurfaceView.Renderer, unlike the engine's renderer.
 */
public class Cocos2dxRenderer {
}
