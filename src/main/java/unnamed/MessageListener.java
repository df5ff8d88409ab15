/*
 * Receiver of a typed message with optional text and parameters, delivered by MessageTask.
 */
package unnamed;

import java.util.Hashtable;

public interface MessageListener {
	public void onMessage(int type, String data, Hashtable params);
}
