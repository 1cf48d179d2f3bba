/*
 * Stand-in for the Torbetra runtime library, which no registry serves: only the members that this
 * project calls.
 */
package org.torbetra.runtime.internal;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.torbetra.annotation.UtilityClass;

/**
 * String checks that accept {@code null}.
 */
@UtilityClass
public class IpsStringUtils {

    private IpsStringUtils() {
        // Only static methods
    }

    /**
     * Returns {@code true} if the string is {@code null} or has no characters.
     */
    public static boolean isEmpty(@CheckForNull String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Returns {@code true} if the string is {@code null} or holds only whitespace.
     */
    public static boolean isBlank(@CheckForNull String s) {
        return s == null || s.isBlank();
    }

}
