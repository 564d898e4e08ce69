/*
 * Decides per option whether debug output is on, from a property captured once at class load.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * Debug switches, read once from the javax.net.debug property: a list of
 * options separated by commas, colons or spaces, where "all" turns on every one.
 */
final class Debug {

    private static final String property = System.getProperty("javax.net.debug", "").trim().toLowerCase();
    /**
     * Splits on runs of separators, so "ssl:handshake" yields ssl and handshake.
     */
    private static final List<String> options = Arrays.asList(property.split("[,: ]+"));

    private Debug() {
    }

    /** Returns a debug handle when the option is on, else null. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option) {
        // Both sides are lower-cased, so option names match in any case; an empty property turns
        // every option off.
        return !property.isEmpty() && (options.contains("all") || options.contains(option.toLowerCase()));
    }
}
