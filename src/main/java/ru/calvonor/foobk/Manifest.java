/*
 * Holds a single permission-name constant, C2D_MESSAGE, prefixed with the app package name.
 */
package ru.calvonor.foobk;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ru.calvonor.foobk.C2D_MESSAGE";
    }
}
