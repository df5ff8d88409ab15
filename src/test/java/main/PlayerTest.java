/*
 * The tests run in name order, and each continues from the board, round and sockets the last one
 * left: join, a popping shot, rows sent both ways, a lost and a won round, then the user list and
 * chat.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppState;
import unnamed.GameLogic;
import unnamed.GameScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The MIDlet in seat 1 against a plain socket in seat 2.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest extends TableTest {
	static Peer opponent;

	@BeforeClass
	public static void join() throws Exception {
		startMidlet();
		opponent = new Peer();
		opponent.expect("join?");
	}

	@Test
	public void a_joinShowsStats() {
		assertEquals(0, GameScreen.screenState);
		assertEquals("1", AppState.seatNumber);
	}

	@Test
	public void b_startSendsReadyAndPlays() throws Exception {
		startRound(opponent);
	}

	@Test
	public void c_shotSticksAndThreePop() {
		int color = GameLogic.currentColor;
		GameScreen.sendInterval = Integer.MAX_VALUE; // no timed row while the shot flies
		for (int i = 0; i < 60; i++)
			GameLogic.cells[i] = Math.min(GameLogic.cells[i], 0);
		// Only cells 4 and 5 hold bubbles, both of the launcher's colour, so the shot should land
		// in cell 3 and pop with them.
		GameLogic.cells[4] = GameLogic.cells[5] = color;
		gameKey(Canvas.UP);
		gameKey(Canvas.FIRE);
		waitFor(() -> GameLogic.cells[3] != 0);
		waitFor(() -> GameLogic.cells[3] == 0 && GameLogic.cells[4] == 0 && GameLogic.cells[5] == 0);
	}

	@Test
	public void d_clearedBubblesGoOutAndComeIn() throws Exception {
		// The opponent reads the pop as "2002?n=3&l=0"; its own "9999 ..." lines reach the MIDlet
		// with the prefix cut off by the server.
		assertEquals("2002?n=3&l=0", opponent.expect("2002?"));
		int marker = GameLogic.cells[5];
		opponent.send("9999 2002?n=5&l=4");
		waitFor(() -> GameScreen.garbageLines == 5 && GameScreen.sendLevel == 4);
		opponent.send("9999 2002?n=7&l=4");
		// Cell 5 is row 0's shift marker, which each pushRow flips, so a change there shows that
		// rows were pushed.
		waitFor(() -> GameScreen.garbageLines == 0 && GameLogic.cells[5] != marker);
	}

	@Test
	public void e_fullBoardLosesAndOpponentsLoseWins() throws Exception {
		// Rows 0 to 8 are filled, keeping the markers, so the incoming rows lose the round, and
		// the server relays the MIDlet's lose to the opponent as "2006?p=1".
		for (int i = 0; i < 54; i++) {
			if (GameLogic.cells[i] != -1)
				GameLogic.cells[i] = 1;
		}
		opponent.send("9999 2002?n=12&l=9");
		assertEquals("2006?p=1", opponent.expect("2006?"));
		waitFor(() -> GameScreen.screenState == 3 && !GameScreen.roundWon[0]
				&& GameScreen.wins[1] == 1);
		startRound(opponent);
		opponent.send("0 lose?");
		waitFor(() -> GameScreen.screenState == 3 && GameScreen.roundWon[0]
				&& GameScreen.wins[0] == 1);
	}

	@Test
	public void f_userListAndChat() throws Exception {
		menu("用户列表");
		waitFor(() -> "用户列表".equals(display().getCurrent().getTitle()));
		List users = (List) display().getCurrent();
		assertEquals(2, users.size());
		// Fresh server records give level 1 + 0/100 = 1 and score 0 for both players.
		assertEquals("玩家1 1级 0分 玩家2 1级 0分", users.getString(0) + " " + users.getString(1));
		display().commandAction(GameScreen.backCommand, users);
		opponent.send("0 chat?t=你好");
		waitFor(() -> AppState.pendingMessages.size() == 1);
		menu("聊天");
		waitFor(() -> Main.currentScreen.equals("chat"));
		// Item 0 is the text field, so the first relayed line is item 1.
		assertEquals("玩家2: 你好", ((StringItem) Main.chatForm.get(1)).getText());
		Main.chatField.setString("hi");
		display().commandAction(Main.sendCommand, Main.chatForm);
		assertEquals("chat?u=玩家1&t=hi", opponent.expect("chat?"));
	}
}
