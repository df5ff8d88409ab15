/*
 * Runs one side of a two-player networked board game in which a shot is aimed from a cursor,
 * fired, lands in a 6-by-10 cell grid, clears matches and sends the clear count to the other side.
 * Keys move the cursor and fire. A thread started by startThread steps a phase machine that moves
 * the shot, clears matches, drops floating cells, pushes new rows and checks the bottom row for a
 * loss, and paint draws everything from the shared static state. Outgoing traffic goes through
 * sendMessage, which schedules a MessageTask whose callback onMessage does the network call.
 * Incoming server commands reach onServerMessage. screenState gates what the keys, loop and paint
 * do, and attachMain must run before the first paint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

public class GameScreen extends BaseCanvas implements Runnable,
		MessageListener, GameCommandHandler {
	/**
	 * Set by forfeitRound and cleared by resetForfeit; while set, isGameOver is true and
	 * isResultShowing is false.
	 */
	public static boolean forfeit = false;

	public static boolean pausedFlag = false;

	/**
	 * When false, the next paint redraws the whole background, both avatars and the board, then
	 * sets it true at the end.
	 */
	public static boolean painted = false;

	/**
	 * Asks paint to redraw only the progress marks and the win counts; paint clears it once done.
	 */
	public static boolean needsRedraw = false;

	/**
	 * Paints left in a blink of the full top bar; set to 5, each paint decrements first and draws
	 * the full bar on even values, so 4, 2 and 0 show it and 3 and 1 blank it.
	 */
	public static int topFlash = -1;

	public static int bottomFlash = -1;

	private final KeyRepeater keyRepeater = new KeyRepeater(this);

	/**
	 * Indexed by seat index, like every two-element array here, as myIndex and opponentIndex pick.
	 */
	public static final boolean[] roundWon = { false, false };

	public static final int[] wins = { 0, 0 };

	public static final int[] defenseValues = { 0, 0 };

	/**
	 * Maps a gameMenu row to an action code (0 start, 1 user list, 2 chat, 3 leave); buildMenu
	 * fills it and commandAction reads it.
	 */
	public static final byte[] menuActions = new byte[10];

	public static final int[] combatValues = { 0, 0 };

	/**
	 * Per seat, the number of clears made; clearedCounts keeps the summed count of those clears.
	 */
	public static final int[] comboCounts = { 0, 0 };

	public static final int[] clearedCounts = { 0, 0 };

	/**
	 * Base point that drawArcs adds the arc offsets to, less 8 on each axis.
	 */
	public static int originX = 56;

	public static int originY = 169;

	/**
	 * Step of the game loop: 0 until the first full paint, 1 aiming, 2 shot in flight, 3 match
	 * check, 4 dropping floating cells, 5 row push and level check, 6 loss check and next shot; -1
	 * during the loss animation, -2 after it.
	 */
	private int phase;

	/**
	 * Aim index into every aim table and both arc tables, which hold 43 entries, so it must stay
	 * in 0..42; 21 is where a round starts.
	 */
	private static int cursor;

	/**
	 * Shots fired since the last pushed row; phase 5 compares it with a per-level limit.
	 */
	private static int dropTicks;

	/**
	 * Read two bits per level as (levelBits >> level * 2) & 3 to tune row pushes and the shake.
	 */
	private static int levelBits;

	private static int levelCount;

	/**
	 * Level 0..9, raised in phase 5 every 47 points.
	 */
	private static int level;

	private static int totalScore;

	/**
	 * Counter driving the one-pixel shake in drawBoard, wrapped back to 0 after 240.
	 */
	private static int animFrame;

	private static int spareCounter;

	private static int spareValue;

	/**
	 * Goes false once any cell of the last row is filled; the loop then plays the loss animation.
	 */
	private static boolean gameActive;

	private static boolean overflowed;

	public static int myIndex;

	public static int opponentIndex;

	/**
	 * Count from the match check kept until phase 4 adds the dropped cells to it.
	 */
	public static int pendingGain = 0;

	/**
	 * Total of the last shot; the loop sends it on its next pass and zeroes it.
	 */
	public static int roundGain = 0;

	/**
	 * Own clears modulo 12, drawn as up to 12 marks in two rows of six.
	 */
	public static int myProgress = 0;

	/**
	 * Clears received from the other side modulo 12; each full 12 pushes a row onto this board.
	 */
	public static int garbageLines = 0;

	/**
	 * Loop passes while playing; every pass takes at least 50 ms, so reaching 80 takes at least
	 * four seconds, then a row is pushed.
	 */
	public static int sendTicks = 0;

	public static int sendInterval = 80;

	/**
	 * The other side's stack level from its moves; paint puts a marker at y 3 + sendLevel * 15,
	 * which is 48 at the start value 3.
	 */
	public static int sendLevel = 3;

	/**
	 * Per cursor value, the x and y offsets of the end of one of the two side lines that drawArcs
	 * adds to the aim line.
	 */
	private static final byte[][] arcOffsetsA = {
			{ -6, 5 }, { -6, 4 }, { -6, 3 }, { -5, 2 }, { -4, 2 }, { -4, 0 },
			{ -3, 0 }, { -3, -2 }, { -2, -2 }, { -1, -2 }, { -1, -3 },
			{ 0, -4 }, { 1, -4 }, { 2, -5 }, { 3, -6 }, { 4, -6 }, { 5, -7 },
			{ 6, -7 }, { 7, -7 }, { 8, -6 }, { 9, -6 }, { 10, -7 }, { 11, -6 },
			{ 12, -6 }, { 13, -6 }, { 14, -5 }, { 14, -5 }, { 15, -4 },
			{ 16, -4 }, { 17, -3 }, { 18, -2 }, { 19, -2 }, { 19, -1 },
			{ 19, 0 }, { 20, 1 }, { 21, 2 }, { 21, 3 }, { 22, 3 }, { 22, 5 },
			{ 23, 6 }, { 23, 7 }, { 22, 8 }, { 22, 9 } };

	private static final byte[][] arcOffsetsB = {
			{ -6, 9 }, { -6, 8 }, { -7, 7 }, { -7, 6 }, { -6, 5 }, { -6, 3 },
			{ -5, 3 }, { -5, 2 }, { -4, 1 }, { -3, 0 }, { -3, -1 }, { -3, -2 },
			{ -2, -2 }, { -1, -3 }, { 0, -4 }, { 1, -4 }, { 2, -5 }, { 2, -5 },
			{ 3, -6 }, { 4, -6 }, { 5, -6 }, { 6, -7 }, { 7, -6 }, { 8, -6 },
			{ 9, -7 }, { 10, -7 }, { 11, -7 }, { 12, -6 }, { 13, -6 },
			{ 14, -5 }, { 15, -4 }, { 16, -4 }, { 17, -3 }, { 17, -2 },
			{ 18, -2 }, { 19, -1 }, { 19, 0 }, { 20, 0 }, { 20, 2 }, { 21, 2 },
			{ 22, 3 }, { 22, 4 }, { 22, 5 } };

	/**
	 * Pixel x of each column and y of each row, computed in buildMenu from cellSize.
	 */
	public static final int[] columnX = new int[6];

	public static final int[] rowY = new int[10];

	private static int cellSize;

	public static Main main;

	public static Command backCommand;

	public static Command selectCommand;

	/**
	 * Set by requestStop; the loop checks it each pass and ends for good.
	 */
	private static boolean stopped = false;

	private final Timer timer = new Timer();

	/**
	 * resetRound holds paintLock, onMessage holds msgLock and keyPressed holds keyLock, each only
	 * inside that method.
	 */
	public static final Object paintLock = new Object();

	public static final Object msgLock = new Object();

	public static final Object keyLock = new Object();

	/**
	 * Board redraws from the loop are limited to one every refreshMs, tracked through lastRefresh.
	 */
	public static int refreshMs = 100;

	public static long lastRefresh = 0L;

	/**
	 * -2 waiting for the other side to start, -1 loading, 0 stats panel, 1 playing, 3 round
	 * result.
	 */
	public static int screenState = -1;

	public static boolean threadRunning = false;

	public int canvasWidth = 176;

	public int canvasHeight = 208;

	/**
	 * Row index for the next board draw, or -1 for none; paint draws the board with it and resets
	 * it, and the loss animation counts it from 8 down to 0.
	 */
	public static int flashRow = -1;

	public final void onIdle(int ticks) {
	}

	/**
	 * Takes a new state only when not playing, so a state code that arrives mid-round is ignored;
	 * a code that is not a number throws from parseInt.
	 */
	public final void setStateCode(String code) {
		if (screenState == -1 || screenState == -2 || screenState == 3
				|| screenState == 0) {
			screenState = Integer.parseInt(code);
			painted = false;
			repaint();
		}
	}

	/**
	 * Leaves states 0 and 1 unchanged and moves the waiting and result states to the stats panel.
	 */
	public final void markReady() {
		if (screenState == -1 || screenState == -2 || screenState == 3) {
			screenState = 0;
		}
	}

	/**
	 * Synchronized on this, so it cannot run between the steps that startGame and the fire key do
	 * under the same lock; any exception ends the paint silently and painted stays false, so the
	 * next paint redraws everything.
	 */
	public final synchronized void paint(Graphics g) {
		if (!main.isGameVisible())
			return;
		if (isPaused())
			return;
		try {
			if (!painted) {
				SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Seats 1 and 2 are fixed here, while the panels below use myIndex + 1 and
				// opponentIndex + 1.
				String[] me = AppState.seatTable.getSeat(
						Integer.parseInt(AppState.roomId), 1);
				String[] op = AppState.seatTable.getSeat(
						Integer.parseInt(AppState.roomId), 2);
				if (me != null) {
					String[] meright = (String[]) AppState.userInfo.get(me[0]);
					if (meright != null) {
						// Avatar frame is the user's field 11 plus one; with no user info frame 1
						// is drawn.
						SpriteRenderer.draw(g, 11,
								Integer.parseInt(meright[11]) + 1, 119, 22,
								Graphics.TOP | Graphics.LEFT);
					} else {
						SpriteRenderer.draw(g, 11, 1, 119, 22, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (op != null) {
					String[] opright = (String[]) AppState.userInfo.get(op[0]);
					if (opright != null) {
						SpriteRenderer.draw(g, 11,
								Integer.parseInt(opright[11]) + 1, 119, 79,
								Graphics.TOP | Graphics.LEFT);
					} else {
						SpriteRenderer.draw(g, 11, 1, 119, 79, Graphics.TOP | Graphics.LEFT);
					}
				}
				// The first full paint lets the fire key work, as FIRE needs phase 1.
				if (phase == 0) {
					phase = 1;
				}
			}

			// With no blink under way, the three side regions are cleared by redrawing the
			// background clipped to each, then refilled.
			if (topFlash <= 0 && bottomFlash <= 0) {
				if (needsRedraw || !painted) {
					g.setClip(114, 51, 57, 17);
					SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(114, 108, 57, 17);
					SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(118, 138, 41, 13);
					SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 208);
					// For myProgress 8, six marks go at y 52 and two at y 62, each 10 px apart
					// from x 115.
					for (int i = 0; i < myProgress && i < 6; i++) {
						SpriteRenderer.draw(g, 903, -1, 115 + i * 10, 52,
								Graphics.TOP | Graphics.LEFT);
					}

					for (int i = 6; i < myProgress; i++) {
						SpriteRenderer.draw(g, 903, -1, 115 + (i - 6) * 10, 62,
								Graphics.TOP | Graphics.LEFT);
					}

					for (int i = 0; i < garbageLines && i < 6; i++) {
						SpriteRenderer.draw(g, 903, -1, 115 + i * 10, 109,
								Graphics.TOP | Graphics.LEFT);
					}

					for (int i = 6; i < garbageLines; i++) {
						SpriteRenderer.draw(g, 903, -1, 115 + (i - 6) * 10, 119,
								Graphics.TOP | Graphics.LEFT);
					}

					// Counts are padded to two digits, so 7 becomes "07" and its digits are drawn
					// with frame digit + 1, ending at x 139: "0" at 125 and "7" at 132.
					String meWins = Integer.toString(wins[myIndex]);
					if (meWins.length() == 1) {
						meWins = "0" + meWins;
					}

					String opWins = Integer.toString(wins[opponentIndex]);
					if (opWins.length() == 1) {
						opWins = "0" + opWins;
					}

					if (meWins != null && !meWins.equals("")) {
						for (int i = 0; i < meWins.length(); i++) {
							SpriteRenderer.draw(g, 819,
									meWins.charAt(i) - '0' + 1, 139 - (meWins.length() - i) * 7,
									139, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (opWins != null && !opWins.equals("")) {
						for (int i = 0; i < opWins.length(); i++) {
							SpriteRenderer.draw(g, 819,
									opWins.charAt(i) - '0' + 1, 167 - (opWins.length() - i) * 7,
									139, Graphics.TOP | Graphics.LEFT);
						}
					}

					needsRedraw = false;
				}
			} else {
				// Only the top and bottom bars blink; the wins area is left until the blink ends
				// and needsRedraw is served.
				if (topFlash > 0) {
					topFlash -= 1;
					g.setClip(114, 51, 57, 17);
					SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 208);
					if (topFlash % 2 == 0) {
						for (int i = 0; i < 6; i++) {
							SpriteRenderer.draw(g, 903, -1, 115 + i * 10, 52,
									Graphics.TOP | Graphics.LEFT);
						}

						for (int i = 6; i < 12; i++) {
							SpriteRenderer.draw(g, 903, -1, 115 + (i - 6) * 10, 62,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				if (bottomFlash > 0) {
					bottomFlash -= 1;
					g.setClip(114, 108, 57, 17);
					SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 208);
					if (bottomFlash % 2 == 0) {
						for (int i = 0; i < 6; i++) {
							SpriteRenderer.draw(g, 903, -1, 115 + i * 10, 109,
									Graphics.TOP | Graphics.LEFT);
						}

						for (int i = 6; i < 12; i++) {
							SpriteRenderer.draw(g, 903, -1, 115 + (i - 6) * 10,
									119, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			// A full repaint always includes the board, starting from row 0.
			if (!painted)
				flashRow = 0;
			if (flashRow >= 0) {
				drawBoard(g, flashRow);
				SpriteRenderer.draw(g, 902, -1, 90, 3 + sendLevel * 15,
						Graphics.TOP | Graphics.LEFT);
				flashRow = -1;
			}
			drawArcs(g);
			// Overlays drawn over the board by state; state 1 draws none, so play stays visible.
			if (screenState != 1) {
				if (screenState == -2) {
					BaseCanvas.drawMessage(g, "..等待对方开始..",
							Main.screenWidth / 2, Main.screenHeight / 2);
				} else if (screenState == -1) {
					BaseCanvas.drawMessage(g, "..请稍候..",
							Main.screenWidth / 2, Main.screenHeight / 2);
				} else if (screenState == 3) {
					BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
					String[] me = AppState.seatTable.getSeat(
							Integer.parseInt(AppState.roomId), myIndex + 1);
					String[] op = AppState.seatTable.getSeat(
							Integer.parseInt(AppState.roomId), opponentIndex + 1);
					// Mode 6 names the winner by seat name instead of speaking to the player.
					if (roundWon[myIndex]) {
						if (AppState.mode == 6) {
							g.drawString(me[0] + " 赢了！",
									Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("恭喜！你赢了！",
									Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16,
									Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						if (AppState.mode == 6) {
							g.drawString(op[0] + " 赢了！",
									Main.screenWidth / 2, (Main.screenHeight - 55) / 2 + 16,
									Graphics.TOP | Graphics.HCENTER);
						} else {
							g.drawString("抱歉！你输了！", Main.screenWidth / 2,
									(Main.screenHeight - 55) / 2 + 16, Graphics.TOP | Graphics.HCENTER);
						}
					}
				} else if (screenState == 0) {
					BaseCanvas.drawPanel(g, Main.screenWidth, Main.screenHeight);
					// The win mark is shown only once any round has been counted, at the top panel
					// for a won round and the bottom one otherwise.
					if ((wins[myIndex] + wins[opponentIndex]) != 0) {
						g.setColor(255, 0, 0);
						if (roundWon[myIndex]) {
							g.drawString("胜", 30, 50, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawString("胜", 30, 135, Graphics.TOP | Graphics.LEFT);
						}
					}

					String[] me = null;
					String[] op = null;
					if (AppState.seatTable != null) {
						String[] meSeat = AppState.seatTable.getSeat(
								Integer.parseInt(AppState.roomId), myIndex + 1);
						String[] opSeat = AppState.seatTable
								.getSeat(Integer.parseInt(AppState.roomId),
										opponentIndex + 1);
						me = (meSeat == null) ? null : (String[]) AppState.userInfo.get(meSeat[0]);
						op = (opSeat == null) ? null : (String[]) AppState.userInfo.get(opSeat[0]);
					}

					{
						g.setColor(0, 0, 0);
						// A user whose field 7 is "5" is drawn in grey instead of black.
						if (me != null && me[7].equals("5")) {
							g.setColor(0x80, 0x80, 0x80);
						}

						if (me != null) {
							SpriteRenderer.draw(g, 11,
									Integer.parseInt(me[11]) + 1, 23, 23,
									Graphics.TOP | Graphics.LEFT);
						} else {
							SpriteRenderer.draw(g, 11, 1, 23, 23, Graphics.TOP | Graphics.LEFT);
						}
						g.drawString((me == null) ? "未知" : me[1], 50, 23,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(((me == null) ? "0" : me[6]) + "级", 50, 43,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(((me == null) ? "0" : me[2]) + "分", 86, 43,
								Graphics.TOP | Graphics.LEFT);
						g.drawString("胜:" + wins[myIndex], 50, 63, Graphics.TOP | Graphics.LEFT);
						g.drawString("消次:" + comboCounts[myIndex], 86, 63, Graphics.TOP
								| Graphics.LEFT);
						g.drawString("消:" + clearedCounts[myIndex], 50, 83, Graphics.TOP
								| Graphics.LEFT);
						g.drawString(
								"胜率:"
										+ ((me == null) ? "0" : me[5] + "%"), 86,
								83, Graphics.TOP | Graphics.LEFT);
					}
					{
						g.setColor(0, 0, 0);
						if (op != null && op[7].equals("5")) {
							g.setColor(0x80, 0x80, 0x80);
						}

						if (op != null) {
							SpriteRenderer.draw(g, 11,
									Integer.parseInt(op[11]) + 1, 23, 108,
									Graphics.TOP | Graphics.LEFT);
						} else {
							SpriteRenderer.draw(g, 11, 1, 23, 108, Graphics.TOP | Graphics.LEFT);
						}

						g.drawString((op == null) ? "未知" : op[1], 50, 108,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(((op == null) ? "0" : op[6]) + "级", 50, 128,
								Graphics.TOP | Graphics.LEFT);
						g.drawString(((op == null) ? "0" : op[2]) + "分", 86, 128,
								Graphics.TOP | Graphics.LEFT);
						g.drawString("胜:" + wins[opponentIndex], 50, 148,
								Graphics.TOP | Graphics.LEFT);
						g.drawString("消次:" + comboCounts[opponentIndex], 86,
								148, Graphics.TOP | Graphics.LEFT);
						g.drawString("消:" + clearedCounts[opponentIndex], 50,
								168, Graphics.TOP | Graphics.LEFT);
						g.drawString(
								"胜率:"
										+ ((op == null) ? "0" : op[5] + "%"), 86,
								168, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// An icon in the lower left shows while AppState holds pending messages.
			if (AppState.pendingMessages.size() > 0) {
				SpriteRenderer.draw(g, 210, -1, 3, Main.screenHeight - 3,
						Graphics.BOTTOM | Graphics.LEFT);
			}

			main.drawOverlay(canvasWidth, canvasHeight, g);

			if (!painted)
				painted = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Pound and star or key code -7 are handled in every state; mode 6 and any state but playing
	 * stop there, so aiming only works in a round.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (keyLock) {

			if (keyCode == KEY_POUND) {
				main.onPoundKey();
			}

			if (keyCode == KEY_STAR || keyCode == -7) {
				main.openMenu();
			}
			if (AppState.mode == 6) {
				return;
			} else {
				if (screenState != 1) {
					return;
				}
			}

			switch (getGameAction(keyCode)) {
			// UP puts the aim back to the middle value 21.
			case UP:
				if (gameActive) {
					synchronized (this) {
						cursor = 21;
					}
				}
				break;
			// Single key presses step by one within 0..42, while moveCursor steps by two.
			case LEFT:
				if (cursor > 0)
					cursor -= 1;
				break;
			case RIGHT:
				if (cursor < 42)
					cursor += 1;
				break;
			// Fires only while aiming in an active round; phase 2 is set under the lock paint
			// uses, the cursor becomes the shot angle and the shot is counted toward the next row
			// push.
			case FIRE:
				if (gameActive && phase == 1) {
					System.gc();
					synchronized (this) {
						phase = 2;
					}
					GameLogic.shotAngle = cursor;
					dropTicks += 1;
				}
				break;
			default:
				break;
			}
		}
		// Repainting and feeding the repeater happen after keyLock is released, in every state.
		repaint();
		serviceRepaints();
		keyRepeater.press(getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		keyRepeater.release(getGameAction(keyCode));
	}

	public GameScreen() {
		backCommand = new Command("返回", Command.BACK, 1);
		selectCommand = new Command("选定", Command.SCREEN, 1);
	}

	/**
	 * Rebuilds the menu by deleting row 0 once per existing row; mode 6 has no Start row, so its
	 * rows map to action codes 1 to 3.
	 */
	public final void buildMenu() {
		int count = Main.gameMenu.size();

		for (int i = 0; i < count; i++) {
			Main.gameMenu.delete(0);
		}

		if (AppState.mode == 6) {
			Main.gameMenu.insert(0, "用户列表", null);
			Main.gameMenu.insert(1, "聊天", null);
			Main.gameMenu.insert(2, "离开游戏", null);
			menuActions[0] = 1;
			menuActions[1] = 2;
			menuActions[2] = 3;
		} else {
			Main.gameMenu.insert(0, "开始", null);
			Main.gameMenu.insert(1, "用户列表", null);
			Main.gameMenu.insert(2, "聊天", null);
			Main.gameMenu.insert(3, "离开游戏", null);
			menuActions[0] = 0;
			menuActions[1] = 1;
			menuActions[2] = 2;
			menuActions[3] = 3;
		}
		Main.gameMenu.removeCommand(selectCommand);
		Main.gameMenu.addCommand(selectCommand);
		Main.gameMenu.removeCommand(backCommand);
		Main.gameMenu.addCommand(backCommand);

		for (int i = 0; i < 6; i++) {
			// cellSize must already be set by initRound; it is 15 there. With 15, the columns sit
			// at x 11, 26 and so on up to 86, and row 9 sits at y 157.
			columnX[i] = i * cellSize + 11;
		}

		for (int i = 0; i <= 9; i++) {
			rowY[i] = i * cellSize + 22;
		}
	}

	public final void onStatus(String text, boolean flag) {
	}

	/**
	 * Menu rows act by their code in menuActions, not by their position.
	 */
	public final void commandAction(Command c, Displayable d) {
		if ((c == List.SELECT_COMMAND || c == selectCommand)
				&& Main.currentScreen.equals("gamemenu")) {
			int i = Main.gameMenu.getSelectedIndex();
			// Leaving does nothing while waiting; during a live round outside mode 6 a
			// confirmation is asked first, otherwise code 103 leaves and the loop is stopped.
			if (menuActions[i] == 3 && !isWaiting()) {
				if (!isGameOver() && AppState.mode != 6) {

					main.showConfirm("确认",
							"游戏尚未结束将会被双倍扣分是否强行退出游戏", "是", "否",
							"leavegame", false, 10);
				} else {
					Main.progressDialog.show("..正在退出游戏..");
					sendMessage(103);
					stopThread();
				}
			}

			// Start after a result sends 105, which onMessage turns into onOpponentLeft: a ready
			// message and the waiting state.
			if (menuActions[i] == 0) {
				if (isResultShowing())
					sendMessage(105);
				invalidatePaint();
				main.showGame();
			}

			if (menuActions[i] == 1) {
				Main.socialTab = 0;
				main.showUserList();
			}
			if (menuActions[i] == 2) {
				Main.socialTab = 1;
				main.prepareChat();
				main.showChat();
			}
		}

		if (c == backCommand) {
			invalidatePaint();
			main.showGame();
		}
	}

	/**
	 * Must run before any paint, since paint reads main, and it starts the repeater at 20 ms ticks
	 * with a delay of 6 ticks.
	 */
	public final void attachMain(Main m) {
		main = m;
		painted = false;
		KeyRepeater.tickMillis = 20L;
		KeyRepeater.repeatDelay = 6;
		keyRepeater.start();
		GameLogic.init();
	}

	/**
	 * Steps by two and clamps, so 1 with LEFT goes to -1 and is set to 0, and 41 with RIGHT goes
	 * to 43 and is set to 42.
	 */
	public final void moveCursor(int direction) {
		if (AppState.mode == 6) {
			return;
		}
		switch (direction) {
		case LEFT:
			if (cursor > 0)
				cursor -= 2;
			if (cursor < 0)
				cursor = 0;
			break;
		case RIGHT:
			if (cursor < 42)
				cursor += 2;
			if (cursor > 42)
				cursor = 42;
			break;
		default:
			break;
		}

		repaint();
		serviceRepaints();
	}

	/**
	 * Seat number "1" gives myIndex 0 and "2" gives 1, mode 6 always uses 0; with no seat number
	 * the indices stay as they were.
	 */
	public final void resetRound() {
		synchronized (paintLock) {
			if (AppState.seatNumber != null && !AppState.seatNumber.equals("")) {
				if (AppState.mode == 6) {
					myIndex = 0;
				} else {
					myIndex = Integer.parseInt(AppState.seatNumber) - 1;
				}
				if (myIndex == 0) {
					opponentIndex = 1;
				} else {
					opponentIndex = 0;
				}
			}
			sendTicks = 0;
			initRound();
			sendLevel = 3;
			comboCounts[opponentIndex] = 0;
			comboCounts[myIndex] = 0;
			clearedCounts[opponentIndex] = 0;
			clearedCounts[myIndex] = 0;
			myProgress = 0;
			garbageLines = 0;
			painted = false;
		}
	}

	/**
	 * Only one loop thread is started while threadRunning is true.
	 */
	public final void startThread() {
		if (!threadRunning) {
			threadRunning = true;
			new Thread(this).start();
		}
	}

	/**
	 * The loop first sees gameActive false, runs the loss animation, which breaks at its end when
	 * threadRunning is false, and then leaves at the outer check.
	 */
	public final void stopThread() {
		threadRunning = false;
		gameActive = false;
	}

	public final void requestGameData() {
		screenState = -1;
		AppState.sendRequest("gameinidata", null, null);
	}

	public final void sendMessage(int type) {
		// The screen's one Timer runs the message after 1 ms, so network work leaves the game loop
		// and key thread.
		timer.schedule(new MessageTask(this,
				MessageTask.GAME_EVENT, type + "", null), 1L);
	}

	/**
	 * Treated as paused outside a game or with no loop running, which makes paint and
	 * onServerMessage do nothing.
	 */
	public final boolean isPaused() {
		if (!AppState.inGame || !threadRunning) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the Timer thread; codes below 100 are clear counts sent as moves only while playing,
	 * and 101 to 105 are control actions.
	 */
	public final void onMessage(int type, String data, Hashtable params) {
		if (type == MessageTask.GAME_EVENT) {
			int msgType = Integer.parseInt(data);
			synchronized (msgLock) {
				if (msgType < 100) {
					if (screenState == 1) {
						sendMove(msgType);
					}
				} else if (msgType == 101) {
					AppState.sendReady();
				} else if (msgType == 102) {
					AppState.sendLose();
					AppState.sendRequest("gameenddata", null, null);
				} else if (msgType == 103) {
					AppState.leaveGame(true);
				} else if (msgType == 104) {
					AppState.sendRequest("gameenddata", null, null);
				} else if (msgType == 105) {
					onOpponentLeft();
				}
			}
		}
	}

	/**
	 * For count 3 and stack level 2 the command text is "2002?n=3&l=2" followed by a newline.
	 */
	public final void sendMove(int count) {
		AppState.sendCommand("2002?n=" + count + "&l=" + GameLogic.stackLevel
				+ "\n", 9999);
	}

	/**
	 * The outer loop polls every 500 ms until a round is playing outside mode 6; the inner loop
	 * then runs one game step per pass of at least 50 ms.
	 */
	public void run() {
		try {
			outer: while (AppState.running) {
				if (stopped) {
					break;
				}
				if (!threadRunning) {
					break;
				}
				if (screenState != 1 || AppState.mode == 6) {
					repaint();
					serviceRepaints();
					try {
						System.gc();
						Thread.sleep(500L);
					} catch (Exception ex) {
					}
					continue;
				}

				int riseTimer = 0;
				int cursorTimer = 0;

				while (true) {
					if (stopped) {
						break outer;
					}
					long ts = System.currentTimeMillis();
					int temp_i1;

					// Loss animation: flashRow goes 8 down to 0 with a paint each 10 ms, and
					// drawBoard draws rows at or past it with frame 8; at 0 the round goes to the
					// other side and code 102 sends the loss.
					if (!gameActive) {
						phase = -1;
						temp_i1 = 8;
						while (true) {
							if (temp_i1 < 0) {
								break;
							}
							try {
								System.gc();
								Thread.sleep(10L);
							} catch (Exception ex) {
							}
							flashRow = temp_i1;
							repaint();
							serviceRepaints();

							if (temp_i1 == 0) {
								if (!threadRunning)
									break;
								screenState = 3;
								roundWon[myIndex] = false;
								roundWon[opponentIndex] = true;
								wins[opponentIndex] += 1;
								needsRedraw = true;
								sendMessage(102);
								repaint();
								serviceRepaints();
							}

							temp_i1 -= 1;
						}
						phase = -2;
						continue outer;
					}

					// A gain from the last phase 4 is sent on the pass after it, as a move of that
					// count.
					if (roundGain > 0) {
						comboCounts[myIndex] += 1;
						clearedCounts[myIndex] += roundGain;
						sendMessage(roundGain);
						roundGain = 0;
					}

					try {
						// Timed push; after it the cells 54 to 59, the last row, are checked and
						// any filled one ends the round.
						if (screenState == 1) {
							sendTicks += 1;
							if (sendTicks >= sendInterval) {
								sendTicks = 0;
								GameLogic.pushRow(level);
								temp_i1 = 59;
								while (true) {
									if (temp_i1 < 54) { break;}
									if (GameLogic.cells[temp_i1] > 0) {
										gameActive = false;
									}
									temp_i1 -= 1;
								}
							}
						}
					} catch (Exception ex) {
					}

					// Extra waits while aiming, dropping and pushing slow those steps beyond the
					// 50 ms pass.
					try{
						if (phase == 1) {
							Thread.sleep(100L);
						} else if (phase == 4) {
							Thread.sleep(100L);
						} else if (phase == 5) {
							Thread.sleep(200L);
						}
					} catch (Exception ex) {
					}

					// The shot moves up to two steps per pass; a result below 2 stops this pass
					// and 0 moves to the match check.
					if (phase == 2) {
						for (int i = 0; i < 2; i++) {
							int dir;
							if ((dir = GameLogic.step(4)) < 2) {
								if (dir == 0)
									phase = 3;
								break;
							}
						}
					}
					else if (phase == 3) {
						// The 400 ms wait leaves the matched cells on screen before phase 4 drops
						// them.
						int combo = GameLogic.findMatches();
						if (combo > 0) {
							pendingGain = combo;
							totalScore += combo;

							Thread.sleep(400L);
							phase = 4;
						} else {
							phase = 5;
						}
					}
					else if (phase == 4) {
						// With pendingGain 3 and 2 dropped, roundGain is 5; myProgress 10 becomes
						// 15, then 3, and the top bar blinks.
						int gained = GameLogic.dropFloating();
						roundGain = pendingGain + gained;
						pendingGain = 0;
						myProgress += roundGain;
						while (myProgress >= 12) {
							myProgress -= 12;
							topFlash = 5;
						}
						needsRedraw = true;
						if (gained > 0) {
							totalScore += gained;
						}
						phase = 5;
					}
					else if (phase == 5) {
						// The limit is the level's two bits plus 3, so three to six shots per
						// pushed row.
						if (dropTicks >= ((levelBits >> (level * 2)) & 3) + 3) {
							dropTicks = 0;
							GameLogic.pushRow(level);
						}
						// Level changes only right after a push; past level 9 it becomes
						// levelCount modulo 10, so levelCount 10 gives level 0.
						if (totalScore >= 47 && dropTicks == 0) {
							levelCount += 1;
							level += 1;
							if (level > 9) {
								level = levelCount - levelCount / 10 * 10;
							}
							totalScore -= 47;
						}
						phase = 6;
					}
					else if (phase == 6) {
						// Landing a shot can fill the last row, so it is checked before the next
						// shot is drawn.
						temp_i1 = 59;
						while (true) {
							if (temp_i1 < 54) 
								break;
							if (GameLogic.cells[temp_i1] > 0) {
								gameActive = false;
							}
							temp_i1 -= 1;
						}
						GameLogic.nextBubble();
						phase = 1;
					}

					// Sets flashRow so the next paint redraws the board, at most once per
					// refreshMs.
					if (phase > 0
							&& System.currentTimeMillis() - lastRefresh > refreshMs) {
						flashRow = 0;
						lastRefresh = System.currentTimeMillis();
					}

					repaint();
					serviceRepaints();
					System.gc();
					// For a pass that took 20 ms the thread sleeps 30 more.
					ts = System.currentTimeMillis() - ts;
					if (50L - ts > 0L)
						Thread.sleep(50L - ts);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Handles server commands; every value is parsed with parseInt, so a missing or non-numeric
	 * field throws.
	 */
	public final void onServerMessage(int cmd, String body) {
		if(isPaused())
			return;
		switch (cmd) {
		// The other side's clears: garbageLines 10 plus 5 gives 15, which pushes one row and
		// leaves 3, and the last row is then checked for loss.
		case 2002:
			if (screenState != 1)
				break;
			int count = Integer.parseInt(ParamParser.getValue(body, "n"));
			sendLevel = Integer.parseInt(ParamParser.getValue(body, "l"));
			comboCounts[opponentIndex] += 1;
			clearedCounts[opponentIndex] += count;
			garbageLines += count;
			while (garbageLines >= 12) {
				garbageLines -= 12;
				GameLogic.pushRow(level);
				int cell = 59;
				while (true) {
					if (cell < 54) {
						break;
					}
					if (GameLogic.cells[cell] > 0)
						gameActive = false;
					bottomFlash = 5;
					cell -= 1;
				}
			}
			painted = false;
			needsRedraw = true;
			repaint();
			serviceRepaints();
			break;
		// p is the 1-based losing seat, so p 1 gives loser 0 and winner 1, any other p gives
		// winner 0; code 104 asks for end data.
		case 2006: // 比赛结束
		{
			int winner = 0;
			int loser = Integer
					.parseInt(ParamParser.getValue(body, "p")) - 1;
			if (loser == winner) {
				winner = 1;
			}
			wins[winner] += 1;
			needsRedraw = true;
			screenState = 3;
			roundWon[winner] = true;
			roundWon[loser] = false;
			sendMessage(104);
			repaint();
			serviceRepaints();
			break;
		}
		// A missing or empty state counts as "0", and w1 and w2 replace both win counts.
		case 2010: {
			String state = ParamParser.getValue(body, "s");
			if (state == null || state.equals("")) {
				state = "0";
			}
			setStateCode(state);
			wins[0] = Integer
					.parseInt(ParamParser.getValue(body, "w1"));
			wins[1] = Integer
					.parseInt(ParamParser.getValue(body, "w2"));
			needsRedraw = true;
			break;
		}
		case 2011:
			defenseValues[0] = Integer.parseInt(ParamParser.getValue(
					body, "d1"));
			defenseValues[1] = Integer.parseInt(ParamParser.getValue(
					body, "d2"));
			combatValues[0] = Integer.parseInt(ParamParser.getValue(
					body, "c1"));
			combatValues[1] = Integer.parseInt(ParamParser.getValue(
					body, "c2"));
			break;
		default:
			break;
		}
	}

	public final void invalidatePaint() {
		painted = false;
	}

	/**
	 * Forfeit makes isGameOver true until resetForfeit, then a fresh round is reset and data is
	 * requested.
	 */
	public final void forfeitRound() {
		forfeit = true;
		resetRound();
		requestGameData();
	}

	public final void resetForfeit(int winnerIdx) {
		painted = false;
		forfeit = false;
		repaint();
	}

	/**
	 * True in the two waiting states, which also block the leave action in commandAction.
	 */
	public final boolean isWaiting() {
		if (screenState == -1 || screenState == -2) {
			return true;
		}
		return false;
	}

	public final boolean isResultShowing() {
		if ((screenState == 0 || screenState == 3) && !forfeit) {
			return true;
		}
		return false;
	}

	public final boolean isGameOver() {
		if (screenState == 0 || screenState == 3 || forfeit) {
			return true;
		}
		return false;
	}

	/**
	 * Sends ready through code 101 and shows the waiting message until the server's state arrives.
	 */
	public final void onOpponentLeft() {
		sendMessage(101);
		screenState = -2;
		painted = false;
		invalidatePaint();
		repaint();
		serviceRepaints();
	}

	/**
	 * Resets the round and shows the loading state until game data arrives.
	 */
	public final void resetGame() {
		resetRound();
		requestGameData();
	}

	/**
	 * Starts only from states other than loading, playing and 2.
	 */
	public final void startGame() {
		if (screenState != -1 && screenState != 1 && screenState != 2) {
			// Held against paint, so a paint already under way cannot mark the new round drawn.
			synchronized (this) {
				resetRound();
				screenState = 1;
				painted = false;
			}
			invalidatePaint();
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * After cancel, the Timer throws IllegalStateException on schedule, so sendMessage cannot be
	 * used again.
	 */
	public final void requestStop() {
		stopped = true;
		timer.cancel();
	}

	/**
	 * Sets cellSize before buildMenu needs it, draws the first shot, forces a board draw and makes
	 * the round active.
	 */
	public final void initRound() {
		phase = 0;
		levelCount = 0;
		level = 0;
		totalScore = 0;
		dropTicks = 0;
		animFrame = 0;
		levelBits = 768865;
		cursor = 21;
		spareCounter = 0;
		spareValue = 0;
		overflowed = false;
		cellSize = 15;
		GameLogic.reset();
		GameLogic.nextBubble();
		flashRow = 0;
		gameActive = true;
	}

	private final void drawBoard(Graphics g, int startOffset) {
		// one-pixel shake applied to the bubbles when a new row is close
		int shake = 0;

		// Bubbles shake one pixel when received clears reach the level's bits plus one thirds of
		// 12, or shots reach its bits plus two: every fourth frame at the limit, every second past
		// it; with bits 1 and garbageLines 6, 6 / 3 is 2, so frame & 3 == 3 shakes.
		int col0Spacing = garbageLines / 3;
		int animPhase = animFrame & 0xFF;
		int spacingBits = (levelBits >> (level * 2)) & 3;

		if (col0Spacing >= spacingBits + 1) {
			if (col0Spacing == spacingBits + 1) {
				if ((animPhase & 3) == 3)
					shake = 1;
			} else {
				if ((animPhase & 1) == 1)
					shake = 1;
			}
			animFrame = (animPhase >= 240) ? 0 : animFrame + 1;
		} else {
			int tick = dropTicks;
			int phase = animFrame & 0xFF;
			if (tick >= spacingBits + 2) {
				if (tick == spacingBits + 2) {
					if ((phase & 3) == 3)
						shake = 1;
				} else {
					if ((phase & 1) == 1)
						shake = 1;
				}
				animFrame = (phase >= 240) ? 0 : animFrame + 1;
			}
		}

		// The board region is cleared, the shots drawn, then the cells on top of them.
		g.setClip(0, 0, 101, 185);
		SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawBubbles(g);
		overflowed = false;
		int row = 9;
		while (row >= 0) {
			// Cells run col + 6 * row; a -1 in a row's last cell shifts that row 7 px to the
			// right.
			int rowOffset = 6 * row + 5;
			int xOffset = 0;
			if (GameLogic.cells[rowOffset] == -1)
				xOffset = 7;
			int totalWidth = 6;
			int col = 0;
			while (col < totalWidth) {
				// 物理格子
				int cellIndex = col + 6 * row;
				// 数值
				int cell = GameLogic.cells[cellIndex];
				if (cell > 0) {
					// Bit 0x10 marks a cell shown for one paint only, as a pop in phase 4 or 7 px
					// lower otherwise, then cleared.
					if ((cell & 0x10) == 16) {
						if (phase == 4) {
							SpriteRenderer.draw(g, 929, cell & 0xf, columnX[col]
									+ xOffset - 4, rowY[row] - 4, Graphics.TOP | Graphics.LEFT);
						} else {
							SpriteRenderer.draw(g, 909, cell & 0xf, columnX[col]
									+ xOffset, rowY[row] + 7, Graphics.TOP | Graphics.LEFT);
						}
						GameLogic.clearCell(cellIndex);
					} else {
						int paletteIndex = cell & 0xf;
						// In the loss animation rows at or past startOffset use frame 8, so
						// greying spreads as flashRow falls.
						if (phase == -1) {
							if (row >= startOffset) {
								SpriteRenderer.draw(g, 909, 8, columnX[col]
										+ xOffset, rowY[row], Graphics.TOP | Graphics.LEFT);
							} else {
								SpriteRenderer.draw(g, 909, paletteIndex,
										columnX[col] + xOffset, rowY[row], Graphics.TOP | Graphics.LEFT);
							}
						} else {
							SpriteRenderer.draw(g, 909, paletteIndex,
									columnX[col] + xOffset, rowY[row]
											+ shake, Graphics.TOP | Graphics.LEFT);
							if (row > 5)
								overflowed = true;
						}
					}
				}
				col++;
			}
			row--;
		}

		// Background strips left, right and above the board hide cell parts drawn past its edges;
		// with cellSize 15 they are 172 px high.
		g.setClip(0, 0, 11, 10 * cellSize + 22);
		SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(102, 0, 10, 10 * cellSize + 22);
		SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 102, 22);
		SpriteRenderer.draw(g, 900, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 208);
	}

	public final void drawBubbles(Graphics g) {
		// The next bubble is drawn at (86, 170) when cellSize is 15.
		SpriteRenderer.draw(g, 909, GameLogic.nextColor,
				90 - cellSize + 11, 163 - cellSize + 22, Graphics.TOP | Graphics.LEFT);

		// The current shot is drawn while aiming or flying in an active round, and in phase 0 even
		// when not active.
		if (gameActive && phase < 3) {
			SpriteRenderer.draw(g, 909, GameLogic.currentColor,
					GameLogic.bubbleX - 7, GameLogic.bubbleY - 7, Graphics.TOP | Graphics.LEFT);
		} else if (phase == 0) {
			SpriteRenderer.draw(g, 909, GameLogic.currentColor,
					GameLogic.bubbleX - 7, GameLogic.bubbleY - 7, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the aim line and two side lines from the aim start point, all picked by cursor, which
	 * must be 0..42.
	 */
	public static final void drawArcs(Graphics g) {
		int sx = GameLogic.aimStartX[cursor];
		int sy = GameLogic.aimStartY[cursor];
		int ex = GameLogic.aimEndX[cursor];
		int ey = GameLogic.aimEndY[cursor];
		g.setColor(0xFF, 0xFF, 0);
		g.drawLine(sx, sy, ex, ey);
		g.drawLine(sx, sy, originX + arcOffsetsA[cursor][0] - 8, originY
				+ arcOffsetsA[cursor][1] - 8);
		g.drawLine(sx, sy, originX + arcOffsetsB[cursor][0] - 8, originY
				+ arcOffsetsB[cursor][1] - 8);
	}

	protected final void hideNotify() {
	}

	/**
	 * Forces a full repaint when the screen is shown again.
	 */
	protected final void showNotify() {
		invalidatePaint();
		repaint();
		serviceRepaints();
	}
}
