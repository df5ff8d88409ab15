/*
 * Maps a room and seat, keyed as "room:seat" such as "1:2", to the user record there; a null
 * record removes the entry.
 */
package unnamed;

import java.util.Hashtable;

public class SeatTable {
	private final Hashtable seats = new Hashtable();

	public String[] getSeat(int room, int seat) {
		return (String[]) seats.get(room + ":" + seat);
	}

	public void setSeat(int room, int seat, String[] record) {
		if (record == null)
			seats.remove(room + ":" + seat);
		else
			seats.put(room + ":" + seat, record);
	}
}
