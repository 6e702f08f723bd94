package com.ca.openroad;

import java.util.StringTokenizer;

/**
 * Building and interrogating ASO Parameter Sets.
 * 
 * @see ASOSession
 * @see RemoteServer
 */
public final class ParameterData
{
	/** Load the runtime DLL */
	static
	{
		// Loaded before initIDs, which is native and resolved from this library. A second load of
		// the same name in the same class loader is ignored.
		System.loadLibrary("orrsojni");
		initIDs();
	}

	/** JNI method to init other method and field IDs */
	private static native void initIDs();

	/** Pointer to the native parameter set */
	private int iptr;

	/**
	 * Dates are passed to the native side as a double holding the number of
	 * days since 30.12.1899. This is the distance in milliseconds between that
	 * day and the Java epoch 01.01.1970.
	 */
	private static final double dComJavaOffset = 2209161600000.0;

	/** Number of milliseconds per day */
	private static final double dMsPerDay = 86400000.0;

	/** Long which represents the blank date */
	private static final long longBlankDateVal = -9000000000000000000L;

	/**
	 * Create an empty ParameterData.
	 * 
	 * @exception COMException
	 */
	public ParameterData() throws COMException
	{
		// Creates the native parameter set. If this throws, no ParameterData is returned to the
		// caller.
		this.createInstance();
	}

	/**
	 * Create a ParameterData and pre-fill it with name/type pairs in the
	 * argument. For example "name1=type1;name2=type2".
	 * 
	 * @param description Declarations of the parameters
	 * @exception COMException
	 */
	public ParameterData(String description) throws COMException
	{
		// The native set has to exist before declareAttr can add to it, so this() runs first.
		this();

		// Build a dynamic array of declarations

		StringTokenizer st = new StringTokenizer(description, "=; \t\n\r\f");

		// Verify valid argument

		if (st.countTokens() % 2 == 0)
		{
			// pass each name/value pair on to the appropriate declare method

			while (st.hasMoreTokens())
			{
				// Tokens are taken in pairs, name then type. The even count checked above means
				// the second nextToken never runs out. Example: "a=integer; b = string" gives
				// tokens a, integer, b, string, so declareAttr("a","integer") then
				// declareAttr("b","string"). An empty description gives zero tokens and declares
				// nothing. A null description fails with NullPointerException before any
				// declaration.
				this.declareAttr(st.nextToken(), st.nextToken());
			}
		}
		else
		{
			// An odd count means a name without a type. Nothing has been declared yet, but the
			// native set from this() already exists and is left for the finalizer to release.
			throw new IllegalArgumentException("Unmatched declaration pairs.");
		}
	}

	/**
	 * Instantiate ASO Parameter Set.
	 * 
	 * @exception COMException
	 */
	private synchronized native void createInstance() throws COMException;

	/**
	 * Release the ASO Parameter Set.
	 */
	public synchronized native void release();

	/**
	 * Declare a parameter as a type.
	 * 
	 * @param name Name of the attribute
	 * @param type Data type
	 * @exception COMException
	 */
	public synchronized native void declareAttr(String name, String type) throws COMException;

	/**
	 * Set a String parameter.
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 */
	public synchronized native void setString(String name, String value) throws COMException;

	/**
	 * Set an Integer parameter.
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 * @see #setInt
	 */
	public synchronized native void setInteger(String name, Integer value) throws COMException;

	/**
	 * Set a Double parameter.
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 * @see #setDbl
	 */
	public synchronized native void setDouble(String name, Double value) throws COMException;

	/**
	 * Set a Byte array parameter.
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 */
	public synchronized native void setByteArray(String name, byte[] value) throws COMException;

	/**
	 * Set an Integer parameter (int version).
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 * @see #setInteger
	 */
	public synchronized native void setInt(String name, int value) throws COMException;

	/**
	 * Set a Double parameter (double version).
	 * 
	 * @param name Name of the parameter
	 * @param value Value of the parameter (in)
	 * @exception COMException
	 * @see #setDouble
	 */
	public synchronized native void setDbl(String name, double value) throws COMException;

	/**
	 * Get a String parameter.
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 */
	public synchronized native String getString(String name) throws COMException;

	/**
	 * Get an Integer parameter.
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 * @see #getInt
	 */
	public synchronized native Integer getInteger(String name) throws COMException;

	/**
	 * Get a Double parameter.
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 * @see #getDbl
	 */
	public synchronized native Double getDouble(String name) throws COMException;

	/**
	 * Get a Byte array parameter.
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 */
	public synchronized native byte[] getByteArray(String name) throws COMException;

	/**
	 * Get an Integer parameter (int version).
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 * @see #getInteger
	 */
	public synchronized native int getInt(String name) throws COMException;

	/**
	 * Get a Double parameter (double version).
	 * 
	 * @param name Name of the parameter
	 * @return Value of the parameter
	 * @exception COMException
	 * @see #getDouble
	 */
	public synchronized native double getDbl(String name) throws COMException;

	/**
	 * Return the last row number in a Tabular parameter.
	 * 
	 * @param name Name of a Tabular parameter
	 * @return Number of the last row of the tabular parameter.
	 * @exception COMException
	 */
	public synchronized native int lastRow(String name) throws COMException;

	/**
	 * Set a parameter to the EMPTY value.
	 * 
	 * @param name Name of parameter
	 * @exception COMException
	 * @see #setNull
	 * @see #setBlankDate
	 */
	public synchronized native void setEmpty(String name) throws COMException;

	/**
	 * Set a parameter to the NULL value.
	 * 
	 * @param name Name of parameter
	 * @exception COMException
	 * @see #setEmpty
	 * @see #setBlankDate
	 */
	public synchronized native void setNull(String name) throws COMException;

	/**
	 * Set a Date parameter to a blank value.
	 * 
	 * @param name Name of parameter
	 * @exception COMException
	 * @see #setEmpty
	 * @see #setNull
	 */
	public synchronized native void setBlankDate(String name) throws COMException;

	/**
	 * Check if the parameter is empty.
	 * 
	 * @param name Name of parameter
	 * @return True if the parameter is empty, false if not
	 * @exception COMException
	 * @see #isNull
	 * @see #isBlankDate
	 */
	public synchronized native boolean isEmpty(String name) throws COMException;

	/**
	 * Check if the parameter is null.
	 * 
	 * @param name Name of parameter
	 * @return True if the parameter is null, false if not
	 * @exception COMException
	 * @see #isEmpty
	 * @see #isBlankDate
	 */
	public synchronized native boolean isNull(String name) throws COMException;

	/**
	 * Check if the Date parameter is set to a blank value.
	 * 
	 * @param name Name of parameter
	 * @return True if the date parameter is blank, false if not
	 * @exception COMException
	 * @see #isEmpty
	 * @see #isNull
	 */
	public synchronized native boolean isBlankDate(String name) throws COMException;

	/** Set a Date parameter (native version) */
	private native void setDateDbl(String name, double value) throws COMException;

	/** Get a Date parameter (native version) */
	private native double getDateDbl(String name) throws COMException;

	/**
	 * Set a Date parameter. A null date sets the parameter to NULL, a date
	 * with the blank date value sets it to a blank date.
	 * 
	 * @param name Name of the parameter
	 * @param value Date value of the parameter (in)
	 * @exception COMException
	 */
	public synchronized void setDate(String name, java.util.Date value) throws COMException
	{
		// A null Date is stored as NULL, not converted to a number.
		if (value == null)
		{
			this.setNull(name);
		}
		else
		{
			// Milliseconds since 01.01.1970. The value is negative for earlier dates.
			long lDate = value.getTime();

			// longBlankDateVal is a marker. A Date holding exactly this value, which getDate
			// returns for a blank date, is written back as a blank date and not converted.
			if (lDate != longBlankDateVal)
			{
				// Converts to days since 30.12.1899, with the time of day as a fraction. Example:
				// 0 ms gives (0 + 2209161600000) / 86400000 = 25569.0. 43200000 ms (noon) gives
				// 25569.5.
				this.setDateDbl(name, (lDate + dComJavaOffset) / dMsPerDay);
			}
			else
			{
				this.setBlankDate(name);
			}
		}
	}

	/**
	 * Get a Date parameter.
	 * 
	 * @param name Name of the parameter
	 * @return Date value of the parameter
	 * @exception COMException
	 */
	public synchronized java.util.Date getDate(String name) throws COMException
	{
		// Very large negative values mark a NULL or a blank date. The checks below go from the
		// highest threshold down, so their order matters.
		double dbldate = this.getDateDbl(name);

		if (dbldate > -1e20)
		{
			// The inverse of setDate. Example: 25569.5 * 86400000 - 2209161600000 = 43200000 ms.
			// The long cast truncates toward zero, so fractions of a millisecond are dropped.
			return new java.util.Date((long) (dbldate * dMsPerDay - dComJavaOffset));
		}
		else if (dbldate > -1e22)
		{
			// Values at or below -1e20 but above -1e22 mean NULL, returned as a null Date.
			return null;
		}
		else
		{
			// Values at or below -1e22 mean a blank date. It is returned as the same marker value
			// that setDate recognises, so passing it back writes a blank date again.
			return new java.util.Date(longBlankDateVal);
		}
	}

	/** Finalize this object, and release all the resources */
	protected void finalize() throws Throwable
	{
		try
		{
			// The finalizer also runs when release was already called by the caller, so release is
			// reached a second time in that case.
			this.release();
		}
		finally
		{
			// This is in finally so the superclass finalizer runs even when release throws.
			super.finalize();
		}
	}
}
