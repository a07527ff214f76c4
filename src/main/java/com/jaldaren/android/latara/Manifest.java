/*
 * Declares a single permission name string in a nested permission class.
 */
package com.jaldaren.android.latara;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.jaldaren.android.latara.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
