package org.cocos2dx.javascript;

import android.provider.Settings;

import com.tormerio.app.framework.Loopers;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import h5adapter.CCNativeAPIProxy;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric creates the manifest's Application, then AppActivity opens, and the
 * game's part is played from a file of bridge calls (-Dcalls=FILE): each line calls a static method
 * of h5adapter.CCNativeAPIProxy by name with string arguments, "method | arg | arg ...", as the
 * engine's JavaScript bridge does. It prints what each call returns and every script that the app
 * evaluates back into the game, letting the app's loopers run between calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayer {

    @Test
    public void play() throws Exception {
        PrintStream out = System.out;
        // The default file path is relative to the working directory.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "play/example.calls")));

        // this device's id, as the device gives it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // setup() takes the activity through create, start and resume, as at launch.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        out.println("started " + RuntimeEnvironment.getApplication().getClass().getName() + " and " + activity.getClass().getName());
        Loopers.settle();
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // This splits on | and drops the spaces around it. Java drops trailing empty strings,
            // so "m | x |" gives [m, x].
            String[] parts = line.split("\\s*\\|\\s*");
            Object result;
            try {
                result = call(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            } catch (ReflectiveOperationException e) {
                // For a method that throws, the cause is its own exception. A name with no match
                // has no cause, so e itself is printed.
                result = "failed: " + (e.getCause() != null ? e.getCause() : e);
            }
            out.println("> " + line + "  =>  " + result);
            // Lets work posted by the call run, so that the scripts it evaluates are collected
            // below.
            Loopers.settle();
            List<String> scripts;
            // The scripts are copied and cleared under one lock, so each one is printed once,
            // after the call that led to it.
            synchronized (Cocos2dxJavascriptJavaBridge.evaluatedScripts) {
                scripts = new ArrayList<>(Cocos2dxJavascriptJavaBridge.evaluatedScripts);
                Cocos2dxJavascriptJavaBridge.evaluatedScripts.clear();
            }
            for (String script : scripts) {
                out.println("<   " + script);
            }
        }
    }

    /**
     * Takes the first public method with this name whose parameters are all String or String[].
     */
    private static Object call(String name, String[] args) throws ReflectiveOperationException {
        for (Method method : CCNativeAPIProxy.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || !Arrays.stream(types).allMatch(t -> t == String.class || t == String[].class)) {
                continue;
            }
            // Varargs: the fixed parameters take the first strings and the rest go into the array.
            // For example, m(String, String...) with [a, b, c] gets a and [b, c]. An empty array
            // is allowed.
            if (method.isVarArgs() && args.length >= types.length - 1) {
                // The copy is an Object[] so that its last slot can hold a String[]. A String[]
                // copy would throw ArrayStoreException.
                Object[] values = Arrays.copyOf(args, types.length, Object[].class);
                values[types.length - 1] = Arrays.copyOfRange(args, types.length - 1, args.length);
                return method.invoke(null, values);
            }
            if (!method.isVarArgs() && types.length == args.length) {
                // The array is the argument list itself, one string per parameter.
                return method.invoke(null, (Object[]) args);
            }
        }
        // Reached when no method has this name and this number of string arguments.
        throw new NoSuchMethodException("CCNativeAPIProxy." + name + " with " + args.length + " string arguments");
    }
}
