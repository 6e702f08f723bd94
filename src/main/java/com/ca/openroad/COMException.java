package com.ca.openroad;

import java.io.IOException;

/**
 * Represents an exception caught by the Java support classes. This class
 * adds the <code>hr</code> status code to the exception.
 */
public class COMException extends IOException
{
	/** Contains an operating-system error or other exception status */
	private int hr;

	/**
	 * Constructs an <code>COMException</code> with the specified detail message 
	 * and error code.
	 * @param hr the corresponding error code
	 * @param message the detail message of the exception
	 */
	public COMException(int hr, String message)
	{
		// As a subclass of IOException this is a checked exception, so every native method that
		// declares it forces callers to catch or declare it.
		super(message);
		// Any int is accepted and stored unchanged. getHRESULT returns it as is.
		this.hr = hr;
	}

	/**
	 * Gets the detailed error code for this exception.
	 * @return the error code associated with this exception
	 */
	public int getHRESULT()
	{
		return this.hr;
	}

}
