/*
 * A TimerTask that, each time a Timer runs it, passes its stored type, data and params to the
 * listener on the timer's thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

public class MessageTask extends TimerTask {
	public static final int GAME_EVENT = 1;

	private final MessageListener listener;

	private final int type;

	private final String data;

	private final Hashtable params;

	public MessageTask(MessageListener listener, int type, String data,
			Hashtable params) {
		this.listener = listener;
		this.type = type;
		this.data = data;
		this.params = params;
	}

	public void run() {
		listener.onMessage(type, data, params);
	}
}
