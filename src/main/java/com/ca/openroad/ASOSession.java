package com.ca.openroad;

/**
 * Java wrapper around a native AdvantageScript Object (ASO) session. The
 * session is used to connect to an application engine and to call its
 * procedures with {@link ParameterData} parameter sets.
 * 
 * @see RemoteServer
 */
public final class ASOSession
{
	/** Load the runtime DLL */
	static
	{
		// The library has to be loaded before initIDs, because initIDs is itself a native method
		// resolved from this library. A static block runs this once per class load, before any
		// constructor or native method of the class.
		System.loadLibrary("orrsojni");
		// Runs once, right after loading, so that the native methods can use the method and field
		// IDs it sets up.
		initIDs();
	}

	/** JNI method to init other method and field IDs */
	private static native void initIDs();

	/** Pointer to the native session */
	private int iptr;

	/**
	 * Instantiate ASOSession.
	 * 
	 * @exception COMException
	 * @see #release
	 */
	public ASOSession() throws COMException
	{
		// If createInstance throws, the constructor fails and the caller gets no object. The
		// finalizer can still run later on that partly built instance and call release.
		this.createInstance();
	}

	/**
	 * Instantiate the OpenROAD COM Object and get the interface pointer to the
	 * session, part of the init process
	 */
	private synchronized native void createInstance() throws COMException;

	/**
	 * Release the ASO Session. Releases all resources associated with the
	 * ASOSession object
	 */
	public synchronized native void release();

	/**
	 * Connect to an Application Engine.
	 * 
	 * @param svwName Name of the SVW
	 * @param akaName Aka name for the RSO
	 * @param tokenFile Pathname for the token
	 * @exception COMException
	 */
	public synchronized native void connect(String svwName, String akaName, String tokenFile) throws COMException;

	/**
	 * Attach to a RemoteServer instance.
	 * 
	 * @param rso The RemoteServer to use
	 * @exception COMException
	 */
	public synchronized native void attachRSO(RemoteServer rso) throws COMException;

	/**
	 * Defines the BPM for subsequent Proc calls.
	 * 
	 * @param bplName Name of the BPL file
	 * @exception COMException
	 */
	public synchronized native void defineBPM(String bplName) throws COMException;

	/**
	 * Calls a proc or service exposed by the connected Application Engine.
	 * 
	 * @param procName Name of procedure to call
	 * @param inpData Input data
	 * @param outData Output data
	 * @exception COMException
	 */
	public synchronized native void callProc(String procName, ParameterData inpData, ParameterData outData)
			throws COMException;

	/**
	 * Disconnect from an Application Engine.
	 * 
	 * @exception COMException
	 */
	public synchronized native void disconnect() throws COMException;

	/*---------------------------------------------------------------------+
	|                      Data access methods                             |
	+---------------------------------------------------------------------*/

	/** Getter for nClientType */
	public synchronized native int getClientType() throws COMException;

	/** Setter for nClientType */
	public synchronized native void setClientType(int nClientType) throws COMException;

	/** Getter for nClientUserId */
	public synchronized native int getClientUserId() throws COMException;

	/** Setter for nClientUserId */
	public synchronized native void setClientUserId(int nClientUserId) throws COMException;

	/** Getter for sClientUserName */
	public synchronized native String getClientUserName() throws COMException;

	/** Setter for sClientUserName */
	public synchronized native void setClientUserName(String sClientUserName) throws COMException;

	/** Getter for sClientIpAddress */
	public synchronized native String getClientIpAddress() throws COMException;

	/** Setter for sClientIpAddress */
	public synchronized native void setClientIpAddress(String sClientIpAddress) throws COMException;

	/** Getter for nOscaErrorNo */
	public synchronized native int getOscaErrorNo() throws COMException;

	/** Getter for nOscaErrorType */
	public synchronized native int getOscaErrorType() throws COMException;

	/** Getter for sOscaMsgTxt */
	public synchronized native String getOscaMsgTxt() throws COMException;

	/** true if connected to a server */
	public synchronized native boolean isConnected() throws COMException;

	/** Get the instance of the RSO used by the client */
	public synchronized native RemoteServer getRSO() throws COMException;

	/** Finalize this object, and release resources */
	protected void finalize() throws Throwable
	{
		try
		{
			// The finalizer also runs when the caller has already called release, so release is
			// reached a second time in that case. Because release is synchronized, it waits for
			// any call on this session that still holds the lock.
			release();
		}
		finally
		{
			// This is in finally so the superclass finalizer runs even when release throws.
			super.finalize();
		}
	}
}
