package com.dordevo.freemusic;

import android.content.Context;

/**
 * AppContext
 */
public class AppContext {
	
	/**
    * Keeps a reference of the application context
    */
    private static Context appContext;
    
    /**
     * Sets the application context
     * @param context
     */
    public static void setContext(Context context) {
        // Holds one context for the whole process. Each call replaces the previous one.
        appContext = context;
    }
    
}
