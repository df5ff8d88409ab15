package main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameScreen;

import static org.junit.Assert.assertTrue;

// Runs stubs/TableServer.java on this machine and the real MIDlet headless in MicroEmulator; the
// other players are plain sockets.
public abstract class TableTest {
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder("java", "stubs/TableServer.java").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	static void startMidlet() {
		Headless.main(new String[] { "--appclassloader", "system", "main.Main" });
		waitFor(() -> GameScreen.screenState == 0 && Main.currentScreen.equals("game"));
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Presses and releases a key on the game screen.
	static void key(int keyCode) {
		waitFor(() -> display().getCurrent() instanceof GameScreen);
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static void gameKey(int action) {
		for (int code = -1; code > -9; code--) {
			if (Main.gameScreen.getGameAction(code) == action) {
				key(code);
				return;
			}
		}
		throw new AssertionError("no key for " + action);
	}

	// Both sides ready: the round runs and its first frame is drawn, so the launcher aims.
	static void startRound(Peer opponent) {
		opponent.send("0 ready?");
		menu("开始");
		waitFor(() -> GameScreen.screenState == 1 && GameScreen.painted);
	}

	// Opens the game menu and picks the row with that label.
	static void menu(String label) {
		key(Canvas.KEY_STAR);
		waitFor(() -> Main.currentScreen.equals("gamemenu"));
		for (int i = 0; i < Main.gameMenu.size(); i++) {
			if (Main.gameMenu.getString(i).equals(label)) {
				Main.gameMenu.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, Main.gameMenu);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	static class Peer {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		Peer() throws Exception {
			socket = new Socket("localhost", 5001);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		}

		void send(String line) {
			out.println(line);
		}

		// Reads up to the first line that starts with prefix.
		String expect(String prefix) throws Exception {
			socket.setSoTimeout(10000);
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith(prefix))
					return line;
			}
			throw new AssertionError("no " + prefix);
		}
	}
}
