/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.tortetia.salon.skoda;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tortetia.salon.skoda.permission.C2D_MESSAGE";
    }
}
