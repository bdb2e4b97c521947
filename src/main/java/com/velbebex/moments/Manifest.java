package com.velbebex.moments;

public final class Manifest {
    /**
     * Holds the platform permission name for recording audio.
     */
    public static final class permission {
        /**
         * Used for permissions that allow an application to record audio.
         */
        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    }
}
