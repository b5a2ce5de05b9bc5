package com.microsoft.azure.android;

/**
 * This class wraps the actual resource IDs.
 */
public final class R {
    /**
     * The strings class holds all of the string resources.
     */
    public static final class string {
        /**
         * The dummy string.
         */
        public static final int dummyString = 2131558576;
        
        /**
         * The constructor that should never be called.
         */
        private string() { }
    }
    
    /**
     * The constructor that should never be called.
     */
    private R() { }
}
