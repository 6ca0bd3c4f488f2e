/*
 * Stand-in for the game's C++ engine (library HoEngine), which is not part of this project: the
 * shadows below give the engine's native methods a body that records each call, in order, and
 * prints it.
 */
package com.pelrorix.engine.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineStandIn {
    private static final List<String> sCalls = new ArrayList<String>();

    private EngineStandIn() {}

    static synchronized void record(String name, Object... args) {
        String call = name + "(" + (args.length == 0 ? "" : Arrays.deepToString(args).replaceAll("^\\[|\\]$", "")) + ")";
        sCalls.add(call);
        System.out.println("engine <- " + call);
    }

    /** The calls the engine received, oldest first, as "name(arg, ...)". */
    public static synchronized List<String> calls() {
        return new ArrayList<String>(sCalls);
    }

    public static synchronized void clear() {
        sCalls.clear();
    }
}
