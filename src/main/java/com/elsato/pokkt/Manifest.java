package com.elsato.pokkt;

/**
 * Android App Manifest class.
 *
 */
public final class Manifest {
    public static final class permission {
        /**
         * Identical to com.teltetro.dml.mainlibproj.Manifest.permission.C2D_MESSAGE; keep the two
         * strings equal.
         */
        public static final String C2D_MESSAGE = "com.gameindy.star.permission.C2D_MESSAGE";
    }
}
