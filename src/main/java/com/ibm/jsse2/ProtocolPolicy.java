/*
 * Reads the policy settings from system properties once, when the class is first loaded, and hands
 * them out through static getters, so later changes to the properties have no effect. Integer
 * settings fall back to 0 and boolean ones to false when unset or unparsable. isRestricted and
 * isStrict just test the two levels for non-zero.
 */
package com.ibm.jsse2;

/**
 * The protocol policy, read once from system properties. Unset, no policy
 * applies: the plain protocol and cipher suite defaults stand.
 * <ul>
 * <li>com.ibm.jsse2.policy.enabled (true/false): the policy's protocols are enabled</li>
 * <li>com.ibm.jsse2.policy.mode (0, 1, 2) and com.ibm.jsse2.policy.level (0, 1, 2)</li>
 * <li>com.ibm.jsse2.policy.strictLevel (0 or more): non-zero allows TLSv1.2 only</li>
 * <li>com.ibm.jsse2.policy.tls10Only (true/false)</li>
 * <li>com.ibm.jsse2.policy.protocols: comma separated protocols that contexts enable</li>
 * </ul>
 */
final class ProtocolPolicy {

    private static final String PREFIX = "com.ibm.jsse2.policy.";

    static final int mode = Integer.getInteger(PREFIX + "mode", 0);
    private static final int level = Integer.getInteger(PREFIX + "level", 0);
    private static final int strictLevel = Integer.getInteger(PREFIX + "strictLevel", 0);
    private static final boolean enabled = Boolean.getBoolean(PREFIX + "enabled");
    private static final boolean tls10Only = Boolean.getBoolean(PREFIX + "tls10Only");
    private static final String protocols = System.getProperty(PREFIX + "protocols");

    private ProtocolPolicy() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static int getMode() {
        return mode;
    }

    static int getLevel() {
        return level;
    }

    static int getStrictLevel() {
        return strictLevel;
    }

    static boolean isTls10Only() {
        return tls10Only;
    }

    /** A restricting level is set. */
    static boolean isRestricted() {
        return level != 0;
    }

    static boolean isStrict() {
        return strictLevel != 0;
    }

    /**
     * Trims the ends, then splits on commas and the whitespace around them: " TLSv1 , TLSv1.2 "
     * gives {"TLSv1", "TLSv1.2"}. Returns null rather than an array when the property is unset,
     * and builds a new array on every call.
     */
    static String[] getProtocols() {
        return protocols == null ? null : protocols.trim().split("\\s*,\\s*");
    }
}
