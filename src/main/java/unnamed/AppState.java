/*
 * Keeps the client's connection and session in static fields shared by the UI and one reader
 * thread. connect opens a socket to the Server-URL property, or to localhost:5001, and starts that
 * thread, whose run splits the input at newlines, decodes each line as UTF-8 and passes it to
 * handle. Names that start with a digit go to handler.onServerMessage, while sit, join, leave,
 * start and chat update the seat table, user records, room, seat, mode and pending chat. main and
 * handler must be set before connect.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

public class AppState implements Runnable {
	public static Main main;

	public static GameCommandHandler handler;

	public static final SeatTable seatTable = new SeatTable();

	// User records (String[12]) by user name.
	public static final Hashtable userInfo = new Hashtable();

	public static final Vector pendingMessages = new Vector();

	public static String roomId;

	public static String seatNumber;

	public static int mode;

	public static boolean inGame = false;

	public static boolean running = false;

	private static StreamConnection connection;

	private static InputStream in;

	private static OutputStream out;

	public static void connect() throws IOException {
		String url = main.getAppProperty("Server-URL");
		connection = (StreamConnection) Connector.open(url == null ? "socket://localhost:5001" : url);
		in = connection.openInputStream();
		out = connection.openOutputStream();
		running = true;
		new Thread(new AppState()).start();
	}

	/**
	 * Writes "code line", e.g. "0 ready?\n"; the lock on out stops lines from two threads
	 * interleaving, and any failure, including a call before connect, is dropped.
	 */
	public static void sendCommand(String line, int code) {
		try {
			synchronized (out) {
				out.write((code + " " + line).getBytes("UTF-8"));
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	public static void sendRequest(String name, String data, Hashtable params) {
		// '&' is added only after a pair, so data "a=1" with params {t=hi} gives "name?a=1&t=hi";
		// params come in Hashtable key order, not insertion order.
		StringBuffer line = new StringBuffer(name).append('?');
		if (data != null)
			line.append(data);
		if (params != null) {
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				if (line.charAt(line.length() - 1) != '?')
					line.append('&');
				line.append(key).append('=').append(params.get(key));
			}
		}
		sendCommand(line.append('\n').toString(), 0);
	}

	public static void sendReady() {
		sendRequest("ready", null, null);
	}

	public static void sendLose() {
		sendRequest("lose", null, null);
	}

	public static void leaveGame(boolean notify) {
		if (notify)
			sendRequest("leave", null, null);
		// running is cleared before the close so that run, ending when the close breaks its read,
		// does not call leaveGame again.
		running = false;
		inGame = false;
		try {
			connection.close();
		} catch (Exception e) {
		}
		main.destroyApp(true);
		main.notifyDestroyed();
	}

	public void run() {
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				if (b != '\n') {
					line.write(b);
					continue;
				}
				// An error in one line is dropped so reading goes on; trim also strips a '\r'
				// before the newline.
				try {
					handle(new String(line.toByteArray(), "UTF-8").trim());
				} catch (Exception e) {
				}
				line.reset();
			}
		} catch (Exception e) {
		}
		// The stream ended or failed without leaveGame, so the client shuts down without sending
		// leave.
		if (running)
			leaveGame(false);
	}

	private static void handle(String line) {
		int q = line.indexOf('?');
		String name = (q < 0) ? line : line.substring(0, q);
		String body = (q < 0) ? "" : line.substring(q + 1);
		// E.g. "2002?n=3&l=0" becomes onServerMessage(2002, "n=3&l=0"); a line without '?' has an
		// empty body.
		if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
			handler.onServerMessage(Integer.parseInt(name), body);
			return;
		}
		String seat = ParamParser.getValue(body, "p");
		// other is true only during a game, and only for a seat p that is not this client's.
		boolean other = inGame && seat != null && !seat.equals(seatNumber);
		if (name.equals("sit")) {
			String[] record = new String[12];
			for (int i = 0; i < 12; i++)
				record[i] = ParamParser.getValue(body, "" + i);
			userInfo.put(record[0], record);
			seatTable.setSeat(Integer.parseInt(ParamParser.getValue(body, "r")),
					Integer.parseInt(seat), record);
			if (other) {
				handler.resetForfeit(Integer.parseInt(seat) - 1);
				handler.markReady();
			}
		} else if (name.equals("join")) {
			roomId = ParamParser.getValue(body, "r");
			seatNumber = seat;
			mode = Integer.parseInt(ParamParser.getValue(body, "m"));
			inGame = true;
			main.enterGame();
		} else if (name.equals("leave")) {
			// The room comes from join, not from the body's r.
			seatTable.setSeat(Integer.parseInt(roomId), Integer.parseInt(seat), null);
			if (other)
				handler.forfeitRound();
		} else if (name.equals("start")) {
			handler.startGame();
		} else if (name.equals("chat")) {
			pendingMessages.addElement(ParamParser.getValue(body, "u") + ": "
					+ ParamParser.getValue(body, "t"));
		}
	}
}
