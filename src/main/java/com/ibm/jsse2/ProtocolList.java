/*
 * Turns arrays of protocol names into sorted lists of ProtocolVersion values, and holds three
 * process-wide default lists that are fixed once from ProtocolPolicy when the class loads. Names
 * go through parseNames: expandNames resolves aliases and strips SSL30 when the provider disables
 * it, namesToVersions checks each name against the active policy level and converts it, and
 * removeDisabled drops entries named in the provider setting. The ArrayList constructor sorts the
 * result in place and records its bounds, and getLatestUpTo and getNames depend on that ascending
 * order. isDefault recognises the client and server defaults by identity.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

final class ProtocolList {
    private static ProtocolList defaultProtocols;
    private static ProtocolList serverDefaultProtocols;
    private static ProtocolList clientDefaultProtocols;
    /**
     * Sorted ascending by the constructor; getProtocols returns this same list, so a change made
     * through it would leave the final bound fields stale.
     */
    private final ArrayList<ProtocolVersion> protocols;
    private String[] names;
    final ProtocolVersion lowestVersion;
    final ProtocolVersion highestVersion;
    /**
     * Always the same element as lowestVersion, because both are read from the first slot after
     * sorting.
     */
    final ProtocolVersion defaultVersion;
    static final Debug debug;
    private static final String[] strings;

    static {
        // strings and debug are assigned before the default lists below, because building those
        // lists calls expandNames and removeDisabled, which read both fields.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
        };
        debug = Debug.getInstance(decode(""));
        // The branch order matches the checks in namesToVersions, so each default list passes its
        // own validation: TLS 1.0-only wins first, a strict level or level 1 gives TLS12 alone,
        // and level 2 gives TLS10 through TLS12.
        if (ProtocolPolicy.isTls10Only()) {
            defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            clientDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            serverDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
        } else if (ProtocolPolicy.getLevel() == 1 || ProtocolPolicy.getStrictLevel() != 0) {
            defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            clientDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            serverDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
        } else if (ProtocolPolicy.getLevel() == 2) {
            defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            clientDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            serverDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
        } else {
            // SSL30 is listed here but is removed again in expandNames when disableSSLv3 is set,
            // leaving TLS10 to TLS12.
            defaultProtocols = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            clientDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            serverDefaultProtocols = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
        }
    }

    // Strings are stored masked with a repeating five-value XOR key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 80;
                break;
            case 1:
                key = 39;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 54;
                break;
            default:
                key = 3;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes identical decoded strings share one instance.
        return new String(chars).intern();
    }

    ProtocolList(String[] protocolNames) {
        this(parseNames(protocolNames));
    }

    /**
     * Takes the given list as its own and sorts it in place. A list whose only entry is SSL20Hello
     * is rejected, while an empty list is allowed and sets all three bounds to NONE. For example,
     * [TLS12, TLS10] becomes [TLS10, TLS12], with TLS10 as both the lowest and the default
     * version.
     */
    ProtocolList(ArrayList<ProtocolVersion> versions) {
        this.protocols = versions;
        if (this.protocols.size() == 1) {
            if (this.protocols.contains(ProtocolVersion.SSL20Hello))
                throw new IllegalArgumentException(strings[20]);
        }
        if (this.protocols.size() != 0) {
            Collections.sort(this.protocols);
            this.lowestVersion = this.protocols.get(0);
            this.highestVersion = this.protocols.get(this.protocols.size() - 1);
            this.defaultVersion = this.protocols.get(0);
        } else {
            this.lowestVersion = ProtocolVersion.NONE;
            this.highestVersion = ProtocolVersion.NONE;
            this.defaultVersion = ProtocolVersion.NONE;
        }
    }

    /**
     * Works in two passes. The first pass rejects null entries and decides whether SSL30 and TLS10
     * are put at the front of the result. The alias at strings[6] always causes this, and those at
     * strings[11], strings[7] and strings[1] cause it only when enableLegacyAliases is set.
     */
    private static ArrayList<String> expandNames(String[] protocolNames) {
        ArrayList<String> result = new ArrayList<>();
        boolean addLegacy = false;
        for (int index = 0; index < protocolNames.length; index++) {
            String name = protocolNames[index];
            if (name == null)
                throw new IllegalArgumentException(strings[10]);
            if (name.equalsIgnoreCase(strings[6]))
                addLegacy = true;
            if (name.equalsIgnoreCase(strings[11]) || name.equalsIgnoreCase(strings[7]) || name.equalsIgnoreCase(strings[1])) {
                if (IBMJSSEProvider2.enableLegacyAliases)
                    addLegacy = true;
            }
        }
        if (addLegacy) {
            if (!result.contains(ProtocolVersion.SSL30.name))
                result.add(ProtocolVersion.SSL30.name);
            if (!result.contains(ProtocolVersion.TLS10.name))
                result.add(ProtocolVersion.TLS10.name);
        }
        for (int index = 0; index < protocolNames.length; index++) {
            String name = protocolNames[index];
            // Concrete names are added in the caller's spelling, and the contains check keeps a
            // repeated name from being added twice. strings[3] maps to TLS10, strings[8] to SSL30
            // and TLS10, strings[4] to all four versions, and strings[12] is accepted but adds
            // nothing. Any other name throws.
            if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
                    || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!result.contains(name))
                    result.add(name);
            } else if (name.equalsIgnoreCase(strings[3])) {
                if (!result.contains(ProtocolVersion.TLS10.name))
                    result.add(ProtocolVersion.TLS10.name);
            } else if (name.equalsIgnoreCase(strings[8])) {
                if (!result.contains(ProtocolVersion.SSL30.name))
                    result.add(ProtocolVersion.SSL30.name);
                if (!result.contains(ProtocolVersion.TLS10.name))
                    result.add(ProtocolVersion.TLS10.name);
            } else if (name.equalsIgnoreCase(strings[4])) {
                if (!result.contains(ProtocolVersion.SSL30.name))
                    result.add(ProtocolVersion.SSL30.name);
                if (!result.contains(ProtocolVersion.TLS10.name))
                    result.add(ProtocolVersion.TLS10.name);
                if (!result.contains(ProtocolVersion.TLS11.name))
                    result.add(ProtocolVersion.TLS11.name);
                if (!result.contains(ProtocolVersion.TLS12.name))
                    result.add(ProtocolVersion.TLS12.name);
            } else if (!name.equalsIgnoreCase(strings[12])) {
                throw new IllegalArgumentException(name + strings[9]);
            }
        }
        // SSL30 is stripped only after expansion, so it also disappears when an alias brought it
        // in. A request for SSL30 alone gives [SSL30], then an empty list after removal, so it
        // throws. A request for strings[12] alone gives an empty list and does not throw, because
        // nothing was removed.
        if (result.contains(ProtocolVersion.SSL30.name) && IBMJSSEProvider2.disableSSLv3) {
            if (debug != null && Debug.isOn(strings[13]))
                System.out.println(strings[2]);
            boolean removed = result.remove(ProtocolVersion.SSL30.name);
            if (result.size() == 0 && removed)
                throw new IllegalArgumentException(strings[5]);
        }
        return result;
    }

    /**
     * Checks each name against the active policy in the same order of precedence as the static
     * block. A single name outside the allowed set fails the whole call instead of being dropped.
     * When none of the policy conditions holds, any of the four concrete names passes.
     */
    private static ArrayList<ProtocolVersion> namesToVersions(ArrayList<String> protocolNames) {
        ArrayList<ProtocolVersion> result = new ArrayList<>();
        for (int index = 0; index < protocolNames.size(); index++) {
            String name = protocolNames.get(index);
            if (name == null)
                throw new IllegalArgumentException(strings[19]);
            if (ProtocolPolicy.isTls10Only()) {
                if (!name.equals(ProtocolVersion.TLS10.name))
                    throw new IllegalArgumentException(strings[14]);
            } else if (ProtocolPolicy.getStrictLevel() != 0) {
                if (!name.equals(ProtocolVersion.TLS12.name))
                    throw new IllegalArgumentException(strings[15]);
            } else if (ProtocolPolicy.getLevel() == 1) {
                if (!name.equals(ProtocolVersion.TLS12.name))
                    throw new IllegalArgumentException(strings[16]);
            } else if (ProtocolPolicy.getLevel() == 2) {
                if (!name.equals(ProtocolVersion.TLS10.name) && !name.equals(ProtocolVersion.TLS11.name)
                        && !name.equals(ProtocolVersion.TLS12.name))
                    throw new IllegalArgumentException(strings[17]);
            }
            if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name)
                    || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!result.contains(name))
                    result.add(ProtocolVersion.valueOf(name));
            } else {
                throw new IllegalArgumentException(name + strings[18]);
            }
        }
        // Disabled protocols are removed after conversion, so this step can empty the list without
        // an exception, and the constructor then sets the bounds to NONE.
        return removeDisabled(result);
    }

    /**
     * A null array is rejected here before expansion begins.
     */
    private static ArrayList<ProtocolVersion> parseNames(String[] protocolNames) {
        if (protocolNames == null)
            throw new IllegalArgumentException(strings[0]);
        return namesToVersions(expandNames(protocolNames));
    }

    // Drops the protocols listed in the provider's disabled-protocols setting.
    private static ArrayList<ProtocolVersion> removeDisabled(ArrayList<ProtocolVersion> versions) {
        String disabled = IBMJSSEProvider2.disabledProtocols;
        if (disabled != null && !disabled.isEmpty()) {
            // One pair of surrounding double quotes is stripped only when the value has at least
            // two characters and both ends are quotes, so a value written as "X" becomes X.
            if (disabled.length() > 1 && disabled.charAt(0) == '"' && disabled.charAt(disabled.length() - 1) == '"')
                disabled = disabled.substring(1, disabled.length() - 1);
            for (String entry : disabled.split("")) {
                // An entry that ProtocolVersion.valueOf does not recognise is logged when
                // debugging is on and then skipped, so a bad entry never stops the list from being
                // built.
                try {
                    versions.remove(ProtocolVersion.valueOf(entry.trim()));
                } catch (IllegalArgumentException e) {
                    if (debug != null && Debug.isOn(strings[21]))
                        System.out.println(strings[22] + entry.trim());
                }
            }
        }
        return versions;
    }

    /**
     * SSL20Hello is never reported as supported, even when it is present in the list.
     */
    boolean supports(ProtocolVersion protocolVersion) {
        if (protocolVersion == ProtocolVersion.SSL20Hello)
            return false;
        return this.protocols.contains(protocolVersion);
    }

    Collection<ProtocolVersion> getProtocols() { return this.protocols; }

    /**
     * Relies on the ascending sort: the loop stops at the first version above the limit and
     * returns the one before it. For [TLS10, TLS11, TLS12] with limit TLS11 it returns TLS11. It
     * returns null when the list is empty or every entry is above the limit.
     */
    ProtocolVersion getLatestUpTo(ProtocolVersion limit) {
        ProtocolVersion latest = null;
        for (ProtocolVersion candidate : this.protocols) {
            if (candidate.value > limit.value)
                break;
            latest = candidate;
        }
        return latest;
    }

    /**
     * Maps the numeric values 768 to 771 to the four concrete names in sorted order and leaves any
     * other value out of the result. Each call builds a new array.
     */
    synchronized String[] getNames() {
        Vector<String> result = new Vector<>();
        for (ProtocolVersion protocolVersion : this.protocols) {
            switch (protocolVersion.value) {
            case 768:
                result.add(ProtocolVersion.SSL30.name);
                break;
            case 769:
                result.add(ProtocolVersion.TLS10.name);
                break;
            case 770:
                result.add(ProtocolVersion.TLS11.name);
                break;
            case 771:
                result.add(ProtocolVersion.TLS12.name);
                break;
            default:
                break;
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public String toString() { return this.protocols.toString(); }

    /**
     * The client and server variants are built identically in the static block but are separate
     * instances, which keeps them distinct under isDefault.
     */
    static ProtocolList getVariant(boolean client) { return client ? clientDefaultProtocols : serverDefaultProtocols; }

    /**
     * Compares by identity, so a list with the same contents built elsewhere, or defaultProtocols
     * itself, is not treated as a default.
     */
    static boolean isDefault(ProtocolList list) {
        if (list == serverDefaultProtocols)
            return true;
        return list == clientDefaultProtocols;
    }

    static ProtocolList getDefaultProtocols() { return defaultProtocols; }
}
