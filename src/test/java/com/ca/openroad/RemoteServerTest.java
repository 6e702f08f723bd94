/*
 * Tests RemoteServer connection states and procedure calls. initiate or connect must succeed
 * before callProc or getConnectionDetails work. disconnect still allows a later connect, terminate
 * blocks reconnecting, and release makes every call fail. A call fills only the attributes the
 * output set declares and leaves the others untouched.
 */
package com.ca.openroad;

import static com.ca.openroad.ParameterDataTest.fails;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteServerTest
{
	@BeforeAll
	static void startUp() throws COMException
	{
		OpenROADEnv.coInitializeMTA();
	}

	/** A set with a string, an integer, a date and a tabular of two rows */
	static ParameterData input() throws COMException
	{
		// Shared with ASOSessionTest: n is set null, and extra has no counterpart in the output
		// sets these calls use.
		ParameterData in = new ParameterData("name=string; n=integer; born=date; rows=tabular; extra=double");
		in.setString("name", "Ann");
		in.setInteger("n", null);
		in.setDate("born", new Date(-86400000L));
		in.setString("rows[1].city", "Oslo");
		in.setInt("rows[2].pop", 700000);
		in.setDbl("extra", 1.5);
		return in;
	}

	@Test
	void callReturnsTheParametersOutDataDeclares() throws COMException
	{
		RemoteServer rso = new RemoteServer();
		rso.initiate("svc", "app.img", "", "localhost", 0);
		// Output names match input names regardless of case, kept is not sent back, and the null
		// sent for n overwrites its 5.
		ParameterData out = new ParameterData("NAME=string; n=integer; born=date; rows=tabular; kept=string");
		out.setInt("n", 5);
		out.setString("kept", "stays");
		rso.callProc("echo", input(), out);
		assertEquals("Ann", out.getString("name"));
		assertTrue(out.isNull("n"));
		assertEquals(-86400000L, out.getDate("born").getTime());
		assertEquals(2, out.lastRow("rows"));
		assertEquals("Oslo", out.getString("rows[1].city"));
		assertEquals(700000, out.getInt("rows[2].pop"));
		assertEquals("stays", out.getString("kept"));
		// extra was sent but is not declared here, so the call does not add it to the output set.
		fails(0x80020006, () -> out.getDbl("extra"));
		// A declared output attribute whose type differs from the returned value makes the whole
		// call fail.
		fails(0x80020005, () -> rso.callProc("echo", input(), new ParameterData("name=integer")));
	}

	@Test
	void callsFailWhenNotConnectedOrUnnamed() throws COMException
	{
		RemoteServer rso = new RemoteServer();
		ParameterData in = input();
		fails(0x80004005, () -> rso.callProc("echo", in, in));
		fails(0x80004005, () -> rso.connect("server", "user", "pw"));
		fails(0x80070057, () -> rso.initiate("", "app.img", "", "localhost", 0));
		assertFalse(rso.isConnected());

		rso.initiate("svc", "app.img", "", "localhost", 0);
		fails(0x80070057, () -> rso.callProc("", in, in));
		rso.disconnect();
		assertFalse(rso.isConnected());
		fails(0x80004005, () -> rso.callProc("echo", in, in));
		fails(0x80004005, () -> rso.getConnectionDetails(null, null, null));
		fails(0x80070057, () -> rso.connect("", "user", "pw"));
		rso.connect("other", "user", "pw");
		// getConnectionDetails replaces the buffer contents, so the old text in server does not
		// survive.
		StringBuffer server = new StringBuffer("old"), user = new StringBuffer(), pw = new StringBuffer();
		rso.getConnectionDetails(server, user, pw);
		assertEquals("other user pw", server + " " + user + " " + pw);
		rso.callProc("echo", null, in);
		rso.terminate();
		fails(0x80004005, () -> rso.callProc("echo", in, in));
		fails(0x80004005, () -> rso.connect("other", "user", "pw"));
		rso.release();
		rso.release();
		fails(0x80004003, rso::isConnected);
	}
}
