/*
 * Killing the server process must end the reader thread, clear AppState.running and unload the
 * MIDlet.
 */
package main;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppState;

public class LostConnectionTest extends TableTest {
	@Test
	public void lostConnectionEndsTheClient() {
		startMidlet();
		server.destroy();
		waitFor(() -> !AppState.running && !(MIDletBridge.getCurrentMIDlet() instanceof Main));
	}
}
