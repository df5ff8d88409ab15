/*
 * Tests GameLogic directly on a fresh board each time: init, reset and nextBubble run before every
 * test, and shoot steps 4 pixels at a time until the bubble lands (0) or hits a wall (1).
 */
package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameLogicTest {
	@Before
	public void newBoard() {
		GameLogic.init();
		GameLogic.reset();
		GameLogic.nextBubble();
	}

	// Empties every cell but the shift markers.
	static void clearBoard() {
		for (int i = 0; i < 60; i++)
			GameLogic.cells[i] = Math.min(GameLogic.cells[i], 0);
	}

	static int shoot(int cursor) {
		GameLogic.shotAngle = cursor;
		int result;
		while ((result = GameLogic.step(4)) == 2) {
		}
		return result;
	}

	@Test
	public void straightShotSticksUnderBubblesOrAtCeiling() {
		// reset fills rows 0 to 3, so a straight shot stops under them in cell 27, row 4 column 3;
		// on a cleared board it sticks at the ceiling in cell 3.
		assertEquals(3, GameLogic.stackLevel);
		assertEquals(0, shoot(21));
		assertEquals(4, GameLogic.stackLevel);
		assertEquals(GameLogic.currentColor, GameLogic.cells[27]);
		clearBoard();
		GameLogic.nextBubble();
		assertEquals(0, shoot(21));
		assertEquals(GameLogic.currentColor, GameLogic.cells[3]);
		assertEquals(0, GameLogic.stackLevel);
	}

	@Test
	public void shotIntoWallReflects() {
		clearBoard();
		// Cursor 0 aims furthest left, so the first result that is not 2 is the reflection at the
		// x 18 wall, and the next step moves right.
		assertEquals(1, shoot(0));
		assertEquals(18, GameLogic.bubbleX, 2);
		assertEquals(2, GameLogic.step(4));
		assertEquals(true, GameLogic.bubbleX > 18);
	}

	@Test
	public void threeOfAColourAreMarkedTwoAreNot() {
		clearBoard();
		int color = GameLogic.currentColor;
		GameLogic.cells[4] = GameLogic.cells[5] = color;
		shoot(21);
		assertEquals(3, GameLogic.findMatches());
		assertEquals(color | 0x10, GameLogic.cells[3]);
		assertEquals(color | 0x10, GameLogic.cells[5]);
		clearBoard();
		GameLogic.nextBubble();
		GameLogic.cells[4] = GameLogic.currentColor;
		shoot(21);
		assertEquals(0, GameLogic.findMatches());
		assertEquals(GameLogic.currentColor, GameLogic.cells[4]);
	}

	@Test
	public void bubblesCutOffFromTheTopDrop() {
		clearBoard();
		GameLogic.cells[0] = 1;
		GameLogic.cells[6] = 2;
		GameLogic.cells[15] = 3;
		// Cell 6 in shifted row 1 touches cell 0 above it, but cell 15, row 2 column 3, touches
		// neither, so only that one drops.
		assertEquals(1, GameLogic.dropFloating());
		assertEquals(2, GameLogic.cells[6]);
		assertEquals(3 | 0x10, GameLogic.cells[15]);
	}

	@Test
	public void pushRowMovesRowsDownAndAlternatesShift() {
		int[] first = new int[6];
		System.arraycopy(GameLogic.cells, 0, first, 0, 6);
		// Row 0 starts unshifted with a bubble in cell 5, so the first push puts -1 there and
		// moves the old row to cells 6 to 11; the second push flips the marker back.
		GameLogic.pushRow(0);
		assertEquals(-1, GameLogic.cells[5]);
		for (int col = 0; col < 6; col++)
			assertEquals(first[col], GameLogic.cells[6 + col]);
		assertEquals(4, GameLogic.stackLevel);
		GameLogic.pushRow(0);
		assertEquals(true, GameLogic.cells[5] > 0);
		assertEquals(-1, GameLogic.cells[11]);
		assertEquals(5, GameLogic.stackLevel);
	}
}
