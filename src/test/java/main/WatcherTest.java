/*
 * Two peers connect first, so the MIDlet joins as a watcher with mode 6. Its menu then has three
 * rows starting with the user list, and FIRE during a started round leaves the shot angle at 0.
 */
package main;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.AppState;
import unnamed.GameLogic;
import unnamed.GameScreen;

import static org.junit.Assert.assertEquals;

// Both seats are taken by plain sockets, so the MIDlet watches.
public class WatcherTest extends TableTest {
	@Test
	public void watcherHasNoStartAndKeysDoNothing() throws Exception {
		Peer first = new Peer();
		Peer second = new Peer();
		// Waiting for the second peer's join makes sure both seats are taken before the MIDlet
		// connects.
		second.expect("join?");
		startMidlet();
		assertEquals(6, AppState.mode);
		key(Canvas.KEY_STAR);
		waitFor(() -> Main.currentScreen.equals("gamemenu"));
		assertEquals("用户列表", Main.gameMenu.getString(0));
		assertEquals(3, Main.gameMenu.size());
		display().commandAction(GameScreen.backCommand, Main.gameMenu);
		first.send("0 ready?");
		second.send("0 ready?");
		waitFor(() -> GameScreen.screenState == 1);
		gameKey(Canvas.FIRE);
		Thread.sleep(500);
		assertEquals(0, GameLogic.shotAngle);
	}
}
