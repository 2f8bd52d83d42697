/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.syvitia.clashoflords2_fr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvitia.clashoflords2_fr.permission.C2D_MESSAGE";
    }
}
