package com.lorrazo.stat;

import static org.junit.Assert.*;

import com.lorrazo.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {

	@Test
	public void eventIsQueuedAndSubmitted() throws Exception {
		Host.sync();
		// The characters <, & and > check that the name arrives unchanged through encoding.
		StatAgent.statEvent(RuntimeEnvironment.getApplication(), "share<&>");
		// Starting the session sends the queued event.
		StatAgent.statStart(RuntimeEnvironment.getApplication());
		Host.await(() -> StandInServer.statistics().stream().anyMatch(s -> "share<&>".equals(s.name)));
	}
}
