/*
 * Covers a seat emptied mid-round and a leave by the MIDlet. After the first peer's socket closes,
 * the test waits for GameScreen.forfeit and a full repaint, then seats a second peer. It declines
 * and then accepts the leave confirmation, expecting "leave?p=1" at the peer and the MIDlet gone.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppState;
import unnamed.GameScreen;

import static org.junit.Assert.assertEquals;

public class LeaveTest extends TableTest {
	static void confirmLeave(boolean yes) {
		menu("离开游戏");
		waitFor(() -> display().getCurrent() instanceof Alert);
		// Any command other than Main.yesCommand sends the client back to the game, so a new
		// cancel command serves as the no answer.
		Command no = new Command("否", Command.CANCEL, 1);
		display().commandAction(yes ? Main.yesCommand : no, display().getCurrent());
	}

	@Test
	public void leavingForfeitsAndAsksFirst() throws Exception {
		startMidlet();
		Peer first = new Peer();
		first.expect("join?");
		startRound(first);
		first.socket.close();
		waitFor(() -> GameScreen.forfeit && GameScreen.screenState == 0);
		// The stats panel draws to its end with the seat left empty.
		GameScreen.painted = false;
		waitFor(() -> GameScreen.painted);
		Peer second = new Peer();
		second.expect("join?");
		waitFor(() -> !GameScreen.forfeit);
		startRound(second);
		confirmLeave(false);
		waitFor(() -> display().getCurrent() instanceof GameScreen);
		confirmLeave(true);
		assertEquals("leave?p=1", second.expect("leave?"));
		waitFor(() -> !AppState.running && !(MIDletBridge.getCurrentMIDlet() instanceof Main));
	}
}
