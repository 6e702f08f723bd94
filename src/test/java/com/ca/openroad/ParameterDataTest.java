/*
 * Tests ParameterData, a named set of typed attributes built from a description string. It covers
 * per-kind setters and getters, case-insensitive names, the null, empty and blank-date states, and
 * tabular cells addressed as name[row].column. It also checks the COMException codes for unknown
 * names, type mismatches and released sets. The shared fails helper asserts that a call throws
 * COMException and which HRESULT it carries.
 */
package com.ca.openroad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ParameterDataTest
{
	@BeforeAll
	static void startUp() throws COMException
	{
		OpenROADEnv.coInitializeMTA();
	}

	/**
	 * The other test classes use this through a static import.
	 */
	static void fails(int hr, Executable call)
	{
		assertEquals(hr, assertThrows(COMException.class, call).getHRESULT());
	}

	@Test
	void buildsFromDescriptionAndReadsBackEachKind() throws COMException
	{
		// Entries may be split by semicolons, spaces or tabs and may have spaces around the equals
		// sign, and type names are case-insensitive.
		ParameterData p = new ParameterData("s=string; i = integer;d=double\tdt=date; b=bytearray; t=Tabular");
		p.setString("s", "text");
		p.setInteger("i", 42);
		p.setDouble("d", 2.5);
		p.setByteArray("b", new byte[] { 1, 0, -1 });
		Date when = new Date(1700000000000L);
		p.setDate("dt", when);
		assertEquals("text", p.getString("S"));
		assertEquals(42, p.getInt("i"));
		assertEquals(2.5, p.getDbl("d"));
		assertArrayEquals(new byte[] { 1, 0, -1 }, p.getByteArray("b"));
		assertEquals(when, p.getDate("dt"));
		p.setInt("i", -7);
		p.setDbl("d", 0.125);
		assertEquals(-7, p.getInteger("i"));
		assertEquals(0.125, p.getDouble("d"));
		// An entry without a type is rejected in Java with IllegalArgumentException rather than
		// with a COMException.
		assertThrows(IllegalArgumentException.class, () -> new ParameterData("a=string; b"));
		fails(0x80070057, () -> p.declareAttr("x", "float"));
	}

	@Test
	void datesBefore1970AndAtNoonRoundTrip() throws COMException
	{
		ParameterData p = new ParameterData("d=date");
		// One date long before the epoch and one 12 hours after it must both keep their exact
		// millisecond value.
		for (long ms : new long[] { -2000000000000L, 43200000L })
		{
			p.setDate("d", new Date(ms));
			assertEquals(ms, p.getDate("d").getTime());
		}
	}

	@Test
	void emptyNullAndBlankDate() throws COMException
	{
		ParameterData p = new ParameterData("s=string i=integer d=double b=bytearray dt=date");
		// A fresh attribute is empty, not null, and empty reads give an empty string, zero, an
		// empty array, and null for a date.
		assertTrue(p.isEmpty("s"));
		assertEquals("", p.getString("s"));
		assertEquals(0, p.getInteger("i"));
		assertEquals(0.0, p.getDbl("d"));
		assertEquals(0, p.getByteArray("b").length);
		assertNull(p.getDate("dt"));

		p.setString("s", null);
		p.setInteger("i", null);
		p.setNull("d");
		p.setByteArray("b", null);
		assertTrue(p.isNull("s") && !p.isEmpty("s"));
		assertNull(p.getString("s"));
		assertNull(p.getInteger("i"));
		assertNull(p.getDouble("d"));
		assertNull(p.getByteArray("b"));
		// The primitive getters cannot return null, so they fail on a null attribute while the
		// boxed getters return null.
		fails(0x80020005, () -> p.getInt("i"));
		fails(0x80020005, () -> p.getDbl("d"));

		p.setBlankDate("dt");
		assertTrue(p.isBlankDate("dt"));
		// The blank date read back is a Date that setDate recognises and turns back into a blank
		// date.
		Date blank = p.getDate("dt");
		p.setDate("dt", null);
		assertTrue(p.isNull("dt"));
		assertNull(p.getDate("dt"));
		p.setDate("dt", blank);
		assertTrue(p.isBlankDate("dt"));
		p.setEmpty("dt");
		assertTrue(p.isEmpty("dt") && !p.isBlankDate("dt"));
	}

	@Test
	void tabularCellsAndLastRow() throws COMException
	{
		ParameterData p = new ParameterData("t=tabular n=integer");
		assertEquals(0, p.lastRow("t"));
		p.setString("t[1].name", "one");
		// Writing row 3 while row 2 stays unset still raises lastRow to 3, and the tabular name
		// matches regardless of case.
		p.setInt("T[3].count", 3);
		assertEquals(3, p.lastRow("t"));
		assertEquals("one", p.getString("t[1].NAME"));
		fails(0x80020005, () -> p.setInt("t[1].name", 1));
		fails(0x80020006, () -> p.getString("t[2].name"));
		fails(0x80020006, () -> p.setString("n[1].x", "x"));
		fails(0x80020005, () -> p.lastRow("n"));
		// Declaring an existing attribute again resets it, so the tabular loses its rows.
		p.declareAttr("t", "tabular");
		assertEquals(0, p.lastRow("t"));
	}

	@Test
	void unknownNamesTypeMismatchesAndReleasedSets() throws COMException
	{
		ParameterData p = new ParameterData("s=string");
		fails(0x80020006, () -> p.setString("nope", "x"));
		fails(0x80020006, () -> p.isNull("nope"));
		fails(0x80020005, () -> p.setInt("s", 1));
		fails(0x80020005, () -> p.getDate("s"));
		// declareAttr can change the type of an existing attribute, after which the integer setter
		// is accepted.
		p.declareAttr("s", "integer");
		p.setInt("s", 1);
		p.release();
		p.release();
		fails(0x80004003, () -> p.getInt("s"));
	}
}
