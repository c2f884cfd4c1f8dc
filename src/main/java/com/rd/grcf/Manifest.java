/*
 * Holds permission names as string constants in a generated nested class.
 */
package com.rd.grcf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.rd.grcf.permission.JPUSH_MESSAGE";
        public static final java.lang.String WRITE_APN_SETTINGS = "android.permission.WRITE_APN_SETTINGS";
    }
}
