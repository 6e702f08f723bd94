/*
 * Starts the thread's COM environment in multithreaded mode and connects a RemoteServer. It fills
 * one ParameterData with scalars, a date and two tabular rows, then calls a procedure that writes
 * its results into a second set built from the same description. It repeats the call through an
 * ASOSession, and prints that session's Osca error fields after a call with an empty procedure
 * name fails.
 */
import com.ca.openroad.*;
import java.util.Date;

/** Calls a procedure on a remote server, then through a client session. */
public class Example
{
	public static void main(String[] args) throws COMException
	{
		OpenROADEnv.coInitializeMTA();
		RemoteServer rso = new RemoteServer();
		rso.initiate("orders", "orders.img", "", "localhost", 0);

		String description = "customer=string; count=integer; total=double; due=date; lines=tabular";
		ParameterData in = new ParameterData(description);
		in.setString("customer", "Acme");
		in.setInt("count", 2);
		in.setDbl("total", 99.5);
		in.setDate("due", new Date(0));
		// Rows are numbered from 1, and setting a cell in row 2 makes lastRow report 2.
		in.setString("lines[1].item", "bolt");
		in.setString("lines[2].item", "nut");

		ParameterData out = new ParameterData(description);
		rso.callProc("getOrder", in, out);
		System.out.println(out.getString("customer") + " " + out.getInt("count") + " " + out.getDbl("total") + " "
				+ out.getDate("due").getTime() + " " + out.getString("lines[1].item") + " " + out.getString("lines[2].item")
				+ ", lastRow " + out.lastRow("lines"));

		ASOSession session = new ASOSession();
		session.connect("localhost", "orders", null);
		session.callProc("getOrder", in, out);
		System.out.println("through the session: " + out.getString("customer"));
		try
		{
			session.callProc("", in, out);
		}
		catch (COMException e)
		{
			System.out.printf("OSCA: %x %d %s%n", session.getOscaErrorNo(), session.getOscaErrorType(), session.getOscaMsgTxt());
		}
	}
}
