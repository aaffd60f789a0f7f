/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.norlanex.pianocat;

public final class Manifest {

    public static final class permission {
        /**
         * The value begins with this class's package name.
         */
        public static final String C2D_MESSAGE = "com.norlanex.pianocat.permission.C2D_MESSAGE";
    }
}
