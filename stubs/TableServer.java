// Stand-in for the game's table server, not the real one: one table (room 1) with two seats and
// watchers, speaking the line protocol of the game client. Run: java stubs/TableServer.java [port]
import java.io.*;
import java.net.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TableServer {
	static class Client {
		PrintWriter out;
		String user;
		int number, seat;
	}

	static final List<Client> clients = new ArrayList<>();
	static final Client[] seats = new Client[3];
	static final boolean[] ready = new boolean[3];
	static final int[] pairWins = new int[3];
	// Per user: wins, games, score.
	static final Map<String, int[]> records = new HashMap<>();
	static boolean playing;
	static int users;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5001);
		System.out.println("Table server on port " + server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		Client c = new Client();
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
			c.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
			synchronized (TableServer.class) {
				arrive(c);
			}
			for (String line; (line = in.readLine()) != null;) {
				synchronized (TableServer.class) {
					if (!handle(c, line))
						break;
				}
			}
		} catch (IOException e) {
		}
		synchronized (TableServer.class) {
			depart(c);
		}
	}

	static void arrive(Client c) {
		c.number = ++users;
		c.user = "玩家" + c.number;
		records.put(c.user, new int[3]);
		for (int s = 1; s <= 2 && c.seat == 0; s++) {
			if (seats[s] == null) {
				c.seat = s;
				seats[s] = c;
				pairWins[1] = pairWins[2] = 0;
			}
		}
		for (int s = 1; s <= 2; s++) {
			if (seats[s] != null)
				c.out.println(sit(seats[s]));
		}
		if (c.seat > 0)
			others(c, sit(c));
		c.out.println("join?r=1&p=" + c.seat + "&m=" + (c.seat > 0 ? 0 : 6));
		clients.add(c);
	}

	static boolean handle(Client c, String line) {
		int space = line.indexOf(' ');
		String rest = line.substring(space + 1);
		if (line.startsWith("9999 ")) {
			others(c, rest);
			return true;
		}
		int q = rest.indexOf('?');
		String name = (q < 0) ? rest : rest.substring(0, q);
		String body = (q < 0) ? "" : rest.substring(q + 1);
		switch (name) {
		case "gameinidata":
		case "gameenddata":
			c.out.println("2010?s=" + (name.equals("gameenddata") ? 3 : playing ? 1 : 0)
					+ "&w1=" + pairWins[1] + "&w2=" + pairWins[2]);
			c.out.println("2011?d1=" + stat(1, 3) + "&d2=" + stat(2, 3) + "&c1=" + stat(1, 2)
					+ "&c2=" + stat(2, 2));
			break;
		case "ready":
			ready[c.seat] = true;
			if (ready[1] && ready[2] && !playing) {
				playing = true;
				ready[1] = ready[2] = false;
				for (Client o : clients)
					o.out.println("start?");
			}
			break;
		case "lose":
			if (playing && c.seat > 0) {
				endRound(c.seat, 5);
				others(c, "2006?p=" + c.seat);
			}
			break;
		case "chat":
			others(c, "chat?u=" + c.user + "&" + body);
			break;
		case "leave":
			return false;
		}
		return true;
	}

	static void depart(Client c) {
		if (!clients.remove(c) || c.seat == 0)
			return;
		if (playing)
			endRound(c.seat, 10);
		seats[c.seat] = null;
		ready[1] = ready[2] = false;
		pairWins[1] = pairWins[2] = 0;
		others(c, "leave?p=" + c.seat);
	}

	// The loser's seat loses the running round and the other seat wins it.
	static void endRound(int loser, int penalty) {
		playing = false;
		pairWins[3 - loser]++;
		int[] won = records.get(seats[3 - loser].user);
		int[] lost = records.get(seats[loser].user);
		won[0]++;
		won[1]++;
		won[2] += 10;
		lost[1]++;
		lost[2] = Math.max(0, lost[2] - penalty);
	}

	// What = 2: the seat's score; 3: its losses.
	static int stat(int seat, int what) {
		if (seats[seat] == null)
			return 0;
		int[] r = records.get(seats[seat].user);
		return what == 2 ? r[2] : r[1] - r[0];
	}

	static String sit(Client c) {
		int[] r = records.get(c.user);
		return "sit?r=1&p=" + c.seat + "&0=" + c.user + "&1=" + c.user + "&2=" + r[2] + "&5="
				+ (r[1] == 0 ? 0 : r[0] * 100 / r[1]) + "&6=" + (1 + r[2] / 100) + "&7=0&11="
				+ c.number % 4;
	}

	static void others(Client c, String line) {
		for (Client o : clients) {
			if (o != c)
				o.out.println(line);
		}
	}
}
