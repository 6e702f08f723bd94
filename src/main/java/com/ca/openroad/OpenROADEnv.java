package com.ca.openroad;

/**
 *  Class Wrapping the OpenROAD Environment dynamic link library (DLL).
 *  <p>
 *  Provides the necessary 'wrapper' methods for the native DLL methods
 *  and maps them to their Java equivalent. This class is a common place
 *  for 'one time only'/global methods used in the other 'OpenROAD
 *  Support Java Classes'.
 */

public final class OpenROADEnv
{
    /** Static Init */
    static
    {
        // Only the library is loaded here, with no initIDs, because this class has only static
        // native methods. Other classes load the same library; a second load of the same name in
        // the same class loader is ignored.
        System.loadLibrary("orrsojni");
    }

    /*---------------------------------------------------------------------+
    |                      Co-Initialize methods                           |
    +---------------------------------------------------------------------*/

    /**
     * CoInitializeMTA: Initialize COM (Multi threaded model)
     */
    public static synchronized native boolean coInitializeMTA()
        throws COMException;

    /**
     * CoInitializeSTA: Initialize COM (Single threaded model)
     */
    public static synchronized native boolean coInitializeSTA()
        throws COMException;

    /**
     * CoUnInitialize: UN-Initialize COM
     */
    public static synchronized native void coUninitialize()
        throws COMException;
}
