// Stand-in for the cocos2d-x engine's GL view (the engine and its renderer are not rebuilt here).
package org.cocos2dx.lib;

/**
 * Unlike the engine's class, this extends no Android view.
 */
public class Cocos2dxGLSurfaceView {
}
