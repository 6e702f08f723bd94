/*
 * Tests ASOSession as a layer over a RemoteServer. connect creates or uses its RSO and callProc
 * forwards to it. Every call records the Osca error number, type and message, and a successful
 * call clears them. The second case attaches a caller's RemoteServer first, then checks that
 * connecting reaches that object and that a released session rejects further use.
 */
package com.ca.openroad;

import static com.ca.openroad.ParameterDataTest.fails;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ASOSessionTest
{
	@BeforeAll
	static void startUp() throws COMException
	{
		OpenROADEnv.coInitializeMTA();
	}

	@Test
	void sessionCallsThroughItsRSOAndKeepsTheOscaFields() throws COMException
	{
		ASOSession s = new ASOSession();
		assertNull(s.getRSO());
		fails(0x80070057, () -> s.connect("", "aka", null));
		s.connect("svw", "aka", "token");
		assertTrue(s.isConnected() && s.getRSO().isConnected());
		s.defineBPM("app.bpl");

		ParameterData in = RemoteServerTest.input();
		ParameterData out = new ParameterData("name=string; rows=tabular");
		// A failing call copies its HRESULT and the exception message into the Osca fields and
		// sets the error type to 1.
		COMException e = assertThrows(COMException.class, () -> s.callProc("", in, out));
		assertEquals(0x80070057, s.getOscaErrorNo());
		assertEquals(1, s.getOscaErrorType());
		assertEquals(e.getMessage(), s.getOscaMsgTxt());

		s.callProc("echo", in, out);
		assertEquals("Ann", out.getString("name"));
		assertEquals(2, out.lastRow("rows"));
		assertEquals(0, s.getOscaErrorNo() + s.getOscaErrorType());
		assertEquals("", s.getOscaMsgTxt());

		s.disconnect();
		assertFalse(s.isConnected());
		fails(0x80004005, s::disconnect);
		fails(0x80004005, () -> s.defineBPM("app.bpl"));
	}

	@Test
	void attachedRSOIsTheOneUsed() throws COMException
	{
		ASOSession s = new ASOSession();
		// A call before any connection fails, and the session still records its code in the Osca
		// fields.
		fails(0x80004005, () -> s.callProc("echo", null, null));
		assertEquals(0x80004005, s.getOscaErrorNo());
		fails(0x80070057, () -> s.attachRSO(null));

		RemoteServer rso = new RemoteServer();
		s.attachRSO(rso);
		assertSame(rso, s.getRSO());
		assertFalse(s.isConnected());
		s.connect("svw", "aka", null);
		assertTrue(rso.isConnected());
		s.release();
		s.release();
		fails(0x80004003, s::getRSO);
	}
}
