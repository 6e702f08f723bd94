/*
 * Checks that COM start-up is counted per thread. The first coInitializeMTA returns true and a
 * repeat returns false, while switching to STA throws. After two coUninitialize calls, creating a
 * ParameterData fails, a further coUninitialize does not throw, and the thread can then start as
 * STA.
 */
package com.ca.openroad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class OpenROADEnvTest
{
	/** Start-up is counted per thread, so each case runs on a thread of its own. */
	@Test
	void startUpIsCountedPerThreadAndModel() throws Exception
	{
		Executors.newSingleThreadExecutor().submit(() ->
		{
			assertTrue(OpenROADEnv.coInitializeMTA());
			assertFalse(OpenROADEnv.coInitializeMTA());
			assertEquals(0x80010106, assertThrows(COMException.class, OpenROADEnv::coInitializeSTA).getHRESULT());
			new ParameterData().release();
			OpenROADEnv.coUninitialize();
			OpenROADEnv.coUninitialize();
			assertEquals(0x800401F0, assertThrows(COMException.class, ParameterData::new).getHRESULT());
			OpenROADEnv.coUninitialize();
			assertTrue(OpenROADEnv.coInitializeSTA());
			return null;
		}).get();
	}
}
