/*
 * Callbacks through which AppState passes numbered server lines and seat events to the game
 * screen.
 */
package unnamed;

public interface GameCommandHandler {
	public void onServerMessage(int cmd, String body);

	public void startGame();

	public void forfeitRound();

	public void resetForfeit(int winnerIdx);

	public void markReady();
}
