/*
 * Holds permission name strings as constants, so code can refer to them without repeating the
 * literals.
 */
package com.zenledor.agribusiness;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenledor.agribusiness.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.example.gmapsapp.permission.MAPS_RECEIVE";
    }
}
