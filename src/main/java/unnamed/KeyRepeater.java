/*
 * A thread that sleeps tickMillis per tick and counts ticks while an action is held; once
 * repeatDelay ticks pass, it calls screen.moveCursor with that action and restarts the count.
 * press resets the count, and release clears the action only if it matches the one held.
 */
package unnamed;

public class KeyRepeater extends Thread {
	public static long tickMillis;

	public static int repeatDelay;

	private final GameScreen screen;

	private int action;

	private int ticks;

	public KeyRepeater(GameScreen screen) {
		this.screen = screen;
	}

	public synchronized void press(int action) {
		this.action = action;
		ticks = 0;
	}

	public synchronized void release(int action) {
		if (this.action == action)
			this.action = 0;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(tickMillis);
			} catch (InterruptedException e) {
			}
			int held;
			synchronized (this) {
				held = action;
				if (held == 0 || ++ticks < repeatDelay)
					continue;
				ticks = 0;
			}
			screen.moveCursor(held);
		}
	}
}
