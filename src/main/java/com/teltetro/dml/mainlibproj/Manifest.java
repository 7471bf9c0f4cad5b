package com.teltetro.dml.mainlibproj;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Same permission name as com.elsato.pokkt.Manifest.permission.C2D_MESSAGE; change both
         * together.
         */
        public static final String C2D_MESSAGE="com.gameindy.star.permission.C2D_MESSAGE";
    }
}
