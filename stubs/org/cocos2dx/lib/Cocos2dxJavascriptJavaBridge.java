// Stand-in for the Cocos2d-x JavaScript bridge (org.cocos2dx.lib): the game's JavaScript engine is
// not rebuilt here; a script evaluated into the game is handed to the game's side, kept in order.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    /** The scripts evaluated into the game, in order; the game's side takes them from here. */
    public static final List<String> evaluatedScripts = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String script) {
        evaluatedScripts.add(script);
        return 1;
    }
}
