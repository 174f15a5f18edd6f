package com.bsoft.core;

/**
 * Stand-in for the maker's ad library state (com.bsoft.core, not served): a singleton whose
 * cleanup drops it; the stand-in holds nothing else.
 */
public class v0 {

    private static v0 instance;

    private v0() {
    }

    public static v0 c() {
        if (instance == null) {
            instance = new v0();
        }
        return instance;
    }

    /** Cleans up when the main screen goes away. */
    public void a() {
        instance = null;
    }
}
