// Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib): the engine, its GL view and the
// game's JavaScript are not rebuilt here; work for the GL thread runs on the main thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }
}
