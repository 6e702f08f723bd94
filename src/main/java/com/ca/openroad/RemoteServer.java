package com.ca.openroad;

/**
 * Remote Invoker for calling Window Services. An RSO object represents a 
 * call to an OpenROAD runtime environment. It gives you a convenient OO
 * interface for setting up all required parameters before running the call.
 * <p>
 * Method calls within this class are synchronized.
 */
public final class RemoteServer
{
    /**
     * No Java code in this class reads or writes this field, so its value is whatever the native
     * methods store in it. It is 0 until createInstance runs.
     */
    private int iptr;

    /** Class Init */
    static
    {
        // Must be loaded before initIDs, which is native and resolved from this library.
        // ASOSession, ParameterData and OpenROADEnv load the same library; a repeated load of the
        // same name in the same class loader is ignored.
        System.loadLibrary("orrsojni");
        // Runs once per class load, before any instance exists, so every native method can use the
        // IDs it sets up.
        initIDs();
    }

    /** JNI method to init other method and field IDs */
    private static native void initIDs();

    /*---------------------------------------------------------------------+
    |               RemoteServer class constructor                         |
    +---------------------------------------------------------------------*/

    /**
     * Default constructor.
     * 
     * Instantiate RemoteServer object.
     */
    public RemoteServer()
        throws COMException
    {
        // The constructor is not synchronized, but createInstance is, like every other native
        // method here. All calls on one RemoteServer are therefore serialised on that instance. If
        // createInstance throws, the exception propagates and the caller gets no object.
        createInstance();
    }

    /**
     * CreateInstance: Instantiates the OpenROAD COM Object 
     * and get the interface pointer to the session, part of 
     * the init process.
     */
    private synchronized native void createInstance()
        throws COMException;

    /*---------------------------------------------------------------------+
    |                            Public Methods                            |
    +---------------------------------------------------------------------*/

    /**
     * Release the RSO Session. 
     * Releases all resources associated with an RSO object.
     */
    public synchronized native void release();

    /**
     * Initialize a new RSO.
     * 
     * @param akaName  The unique "Also Known As" name of the RSO whose 
     * code is called
     * @param imageFile  The OpenROAD 'WIS' file the RSO is based on
     * @param cmdFlags  Optional parameters to pass to the RSO
     * @param location  Start Location
     * @param privateOrShared  Transaction Mode
     * 
     * @throws COMException
     */
    public synchronized native void initiate( 
							String	akaName,
							String	imageFile,
							String	cmdFlags,
							String	location,
							int		privateOrShared ) 
        throws COMException;


    /**
     * Run a RSO procedure.
     * 
     * @param procName  The name of the procedure to run
     * @param inpData  The input parameters for the procedure (in)
     * @param outData  Collects the output parameters from the procedure (out)
     * @throws COMException
     */
    public synchronized native void callProc(String   procName,
                                             ParameterData inpData,
                                             ParameterData outData)
        throws COMException;

    /**
     * Terminate the active RSO.
     */
    public synchronized native void terminate();

    /**
     * Get connection details from the active RSO.
     * 
     * @param sServerName  Collects the server host or machine name (out)
     * @param sUserName    Collects the client user name (out)
     * @param sPassword    Collects the client user password (out)
     * @throws COMException
     */
    public synchronized native void getConnectionDetails(StringBuffer sServerName,
												StringBuffer sUserName,
												StringBuffer sPassword)
        throws COMException;

	/**
	 * Connect the active RSO to a new server with a new user.
	 * <p>
	 * Connect to an Application Server using a user name and password.
	 * 
	 * @param sServerName  The server name
	 * @param sUserName    The user name
	 * @param sPassword    The user password
	 * @throws COMException
	 */
    public synchronized native void connect( String sServerName,
                                      String    sUserName,
                                      String    sPassword )
       throws COMException;

	/**
	 * Disconnect the active RSO.
	 * <p>
	 * Disconnect the active Server.
	 * 
	 * @throws COMException
	 */
    public synchronized native void disconnect()
            throws COMException;


	/*---------------------------------------------------------------------+
	|                      Data access methods                             |
	+---------------------------------------------------------------------*/
    /**
     * Get the AkaName
     */
    public synchronized native String getAkaName()
        throws COMException;
    /**
     * Set the AkaName
     */
    public synchronized native void setAkaName(String akaName)
        throws COMException;


    /**
     * Get the ImageFile
     */
    public synchronized native String getImageFile()
        throws COMException;
    /**
     * Set the ImageFile
     */
    public synchronized native void setImageFile(String imageFile)
        throws COMException;


    /**
     * Get the CmdFlags
     */
    public synchronized native String getCmdFlags()
        throws COMException;
    /**
     * Set the CmdFlags
     */
    public synchronized native void setCmdFlags(String cmdFlags)
        throws COMException;


    /**
     * Get the Location
     */
    public synchronized native String getLocation()
        throws COMException;
    /**
     * Set the Location
     */
    public synchronized native void setLocation(String location)
        throws COMException;


    /**
     * Get the Routing
     */
    public synchronized native String getRouting()
        throws COMException;
    /**
     * Set the Routing
     */
    public synchronized native void setRouting(String Routing)
        throws COMException;


    /**
     * Get the Private/Shared setting
     */
    public synchronized native int getPrivateOrShared()
        throws COMException;
    /**
     * Set the Private/Shared setting
     */
    public synchronized native void setPrivateOrShared(int privateOrShared_)
        throws COMException;

   /**
     * Get the use ASO Lib flag
     */
    public synchronized native int getUseASOLib()
        throws COMException;
    /**
     * Set the use ASO Lib flag
     */
    public synchronized native void setUseASOLib(int useASOLib_ )
        throws COMException;



	/**
	 * Check if the server is connected.
	 * 
	 * @return Connection status
	 * @throws COMException
	 */
    public synchronized native boolean isConnected()
            throws COMException;


    /** Finalize this object, and release all the resources */
    protected void finalize() throws Throwable
    {
        try
        {
            // Only release is called here; terminate and disconnect are not, so any active RSO or
            // connection is handled only by release. This also runs when the caller has already
            // called release, so release is reached a second time in that case.
            release();
        }
        finally
        {
            // This is in finally so the superclass finalizer runs even when release throws.
            super.finalize();
        }
    }
}
