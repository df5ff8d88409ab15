/*
 * Holds the bubble board as static state: cells is a 10 by 6 grid, the launcher sits at
 * GameScreen's origin, and a shot flies along one of 43 aim directions that init must compute
 * before any step. A shot is driven by calling step until it returns 0. After that, findMatches
 * marks the landed cell's same-colour group and dropFloating marks bubbles cut off from row 0,
 * both by setting 0x10, which isBubble then ignores; clearCell empties a cell. pushRow moves the
 * board down a row under a new random top row, and stackLevel is recomputed after each change.
 */
package unnamed;

import java.util.Random;

public class GameLogic {
	// Index row * 6 + col. 0 empty, 1..7 a colour, colour | 0x10 being removed, -1 in column 5 marks
	// a row shifted 7 pixels right.
	public static final int[] cells = new int[60];

	public static int shotAngle;

	public static int stackLevel;

	public static int currentColor;

	public static int nextColor;

	public static int bubbleX;

	public static int bubbleY;

	public static final int[] aimStartX = new int[43];

	public static final int[] aimStartY = new int[43];

	public static final int[] aimEndX = new int[43];

	public static final int[] aimEndY = new int[43];

	// Direction of each cursor position in 1/1024 pixels.
	private static final int[] dirX = new int[43];

	private static final int[] dirY = new int[43];

	private static final Random random = new Random();

	private static int colors = 4;

	private static boolean flying;

	private static int posX, posY, moveX, moveY;

	private static int placed;

	public static void init() {
		for (int i = 0; i < 43; i++) {
			// Cursor 21 points straight up (0, -1024), cursor 0 points 84 degrees left of that and
			// cursor 42 as far right; the aim line runs from 20 to 50 pixels off the launcher
			// origin.
			double a = Math.toRadians(90 + (21 - i) * 4);
			dirX[i] = (int) Math.round(Math.cos(a) * 1024);
			dirY[i] = (int) Math.round(-Math.sin(a) * 1024);
			aimStartX[i] = GameScreen.originX + dirX[i] * 20 / 1024;
			aimStartY[i] = GameScreen.originY + dirY[i] * 20 / 1024;
			aimEndX[i] = GameScreen.originX + dirX[i] * 50 / 1024;
			aimEndY[i] = GameScreen.originY + dirY[i] * 50 / 1024;
		}
	}

	public static void reset() {
		colors = 4;
		for (int i = 0; i < 60; i++)
			cells[i] = (i % 6 == 5 && i / 6 % 2 == 1) ? -1 : 0;
		for (int row = 0; row < 4; row++)
			fillRow(row);
		updateLevel();
		toLauncher();
	}

	public static void nextBubble() {
		currentColor = (nextColor == 0) ? randomColor() : nextColor;
		nextColor = randomColor();
		toLauncher();
	}

	// Moves the bubble speed pixels. 0: it took a cell; 1: it reflected off a wall; 2: still flying.
	public static int step(int speed) {
		if (!flying) {
			flying = true;
			moveX = dirX[shotAngle];
			moveY = dirY[shotAngle];
			// Position is kept in 1/1024 pixels so the small direction steps add up without
			// rounding.
			posX = bubbleX << 10;
			posY = bubbleY << 10;
		}
		posX += moveX * speed;
		posY += moveY * speed;
		int result = 2;
		// Walls sit at x 18 and 94; a bubble past one is mirrored back, e.g. 16 becomes 36 - 16 =
		// 20, and its x direction flips.
		if (posX < 18 << 10 || posX > 94 << 10) {
			posX = (posX < 18 << 10 ? 36 << 10 : 188 << 10) - posX;
			moveX = -moveX;
			result = 1;
		}
		bubbleX = posX >> 10;
		bubbleY = posY >> 10;
		// Row 0's centres are at y 29, so that line is the ceiling; otherwise the bubble stops
		// within 14 pixels (196 squared) of a bubble's centre.
		boolean touching = bubbleY <= 29;
		for (int i = 0; i < 60 && !touching; i++)
			touching = isBubble(i) && distance(i) <= 14 * 14;
		if (!touching)
			return result;
		placed = -1;
		// The nearest empty cell takes the bubble; the -1 markers are not 0, so they never take
		// one.
		for (int i = 0; i < 60; i++) {
			if (cells[i] == 0 && (placed < 0 || distance(i) < distance(placed)))
				placed = i;
		}
		cells[placed] = currentColor;
		flying = false;
		updateLevel();
		return 0;
	}

	public static int findMatches() {
		// Works on the cell the last step filled. With fewer than three of a colour nothing is
		// marked; a shot into cell 3 beside matching cells 4 and 5 marks all three.
		if (!isBubble(placed))
			return 0;
		int[] group = new int[60];
		int count = collect(group, 0, placed, cells[placed]);
		if (count < 3)
			return 0;
		for (int i = 0; i < count; i++)
			cells[group[i]] |= 0x10;
		updateLevel();
		return count;
	}

	public static int dropFloating() {
		int[] held = new int[60];
		int count = 0;
		for (int col = 0; col < 6; col++) {
			// Only bubbles reachable from row 0, in any colour, are held; every other bubble is
			// marked and counted.
			if (isBubble(col) && !contains(held, count, col))
				count = collect(held, count, col, 0);
		}
		int dropped = 0;
		for (int i = 0; i < 60; i++) {
			if (isBubble(i) && !contains(held, count, i)) {
				cells[i] |= 0x10;
				dropped++;
			}
		}
		updateLevel();
		return dropped;
	}

	public static void pushRow(int level) {
		// E.g. level 4 gives 5 colours, drawn as 1 to 5.
		colors = 4 + level / 3;
		// Row 0 takes the opposite shift of the old row 0, so rows keep alternating; the old row 9
		// is overwritten.
		boolean shifted = cells[5] != -1;
		for (int i = 59; i >= 6; i--)
			cells[i] = cells[i - 6];
		cells[5] = shifted ? -1 : 0;
		fillRow(0);
		updateLevel();
	}

	public static void clearCell(int index) {
		cells[index] = 0;
	}

	// Adds to group, from count on, the bubbles connected to start: of that colour, or of any
	// colour when color is 0. Returns the new count.
	private static int collect(int[] group, int count, int start, int color) {
		int end = count;
		group[end++] = start;
		for (; count < end; count++) {
			int row = group[count] / 6;
			int col = group[count] % 6;
			// side is 1 in a shifted row, which makes the neighbours above and below col and col+1
			// rather than col-1 and col.
			int side = (cells[row * 6 + 5] == -1) ? 1 : 0;
			int[] near = { row, col - 1, row, col + 1, row - 1, col - 1 + side,
					row - 1, col + side, row + 1, col - 1 + side, row + 1, col + side };
			for (int k = 0; k < 12; k += 2) {
				int i = near[k] * 6 + near[k + 1];
				// The bounds checks come first, so isBubble sees only indices on the board;
				// contains keeps each cell in group once, so the group never passes 60 entries.
				if (near[k] >= 0 && near[k] < 10 && near[k + 1] >= 0 && near[k + 1] < 6
						&& isBubble(i) && (color == 0 || cells[i] == color)
						&& !contains(group, end, i))
					group[end++] = i;
			}
		}
		return end;
	}

	private static boolean contains(int[] list, int count, int value) {
		for (int i = 0; i < count; i++) {
			if (list[i] == value)
				return true;
		}
		return false;
	}

	private static boolean isBubble(int i) {
		return cells[i] > 0 && cells[i] < 0x10;
	}

	// Squared distance from the flying bubble's centre to the centre of cell i.
	private static int distance(int i) {
		// Cell centres lie 15 pixels apart starting from (18, 29), 7 pixels further right in
		// shifted rows.
		int x = 18 + i % 6 * 15 + ((cells[i / 6 * 6 + 5] == -1) ? 7 : 0) - bubbleX;
		int y = 29 + i / 6 * 15 - bubbleY;
		return x * x + y * y;
	}

	private static void fillRow(int row) {
		for (int col = 0; col < 6; col++) {
			if (cells[row * 6 + col] != -1)
				cells[row * 6 + col] = randomColor();
		}
	}

	private static int randomColor() {
		return random.nextInt(colors) + 1;
	}

	private static void toLauncher() {
		bubbleX = GameScreen.originX;
		bubbleY = GameScreen.originY;
		flying = false;
	}

	private static void updateLevel() {
		// The lowest row holding a bubble; 0 on an empty board and 3 right after reset.
		stackLevel = 0;
		for (int i = 0; i < 60; i++) {
			if (isBubble(i))
				stackLevel = i / 6;
		}
	}
}
