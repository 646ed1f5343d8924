package com.calvevan.ljhoo;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string; it must match the name declared in the manifest exactly.
         */
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
