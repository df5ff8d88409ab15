/*
 * Sets up the client's screens once per run, hands itself and the game canvas to AppState, and
 * opens the server connection behind a progress screen; a failed connect leaves an error alert up
 * until it is dismissed. Later, AppState's reader thread calls enterGame on the server's join
 * line, which resets, builds and starts the game and then shows it. Screen changes go through
 * show, which records a name in currentScreen that isGameVisible and the tests read. commandAction
 * serves both the chat form and confirmation alerts.
 */
package main;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.GameScreen;

public class Main extends MIDlet implements CommandListener {
	public static int screenWidth = 176;

	public static int screenHeight = 208;

	public static List gameMenu;

	public static ProgressDialog progressDialog;

	public static String currentScreen = "";

	public static int socialTab;

	static GameScreen gameScreen;

	static Display display;

	static Form chatForm;

	static TextField chatField;

	static Command sendCommand;

	static Command yesCommand;

	private static String confirmAction;

	protected void startApp() {
		// The platform calls startApp again when resuming from a pause, so a second call keeps the
		// existing screens and connection.
		if (gameScreen != null)
			return;
		display = Display.getDisplay(this);
		gameScreen = new GameScreen();
		gameScreen.setFullScreenMode(true);
		gameMenu = new List("菜单", List.IMPLICIT);
		gameMenu.setCommandListener(gameScreen);
		progressDialog = new ProgressDialog();
		chatField = new TextField("", "", 60, TextField.ANY);
		chatForm = new Form("聊天");
		chatForm.append(chatField);
		sendCommand = new Command("发送", Command.OK, 1);
		chatForm.addCommand(sendCommand);
		chatForm.addCommand(GameScreen.backCommand);
		chatForm.setCommandListener(this);
		gameScreen.attachMain(this);
		// Must be set before connect, which reads the Server-URL property through AppState.main.
		AppState.main = this;
		AppState.handler = gameScreen;
		progressDialog.show("..正在连接..");
		try {
			AppState.connect();
		} catch (Exception e) {
			Alert alert = new Alert("错误", "无法连接服务器", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			show("error", alert);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameScreen.requestStop();
	}

	// Called by AppState on join.
	public void enterGame() {
		gameScreen.resetGame();
		gameScreen.buildMenu();
		gameScreen.startThread();
		showGame();
	}

	static void show(String name, Displayable d) {
		currentScreen = name;
		display.setCurrent(d);
	}

	public boolean isGameVisible() {
		return currentScreen.equals("game");
	}

	public void showGame() {
		show("game", gameScreen);
	}

	public void openMenu() {
		gameScreen.buildMenu();
		show("gamemenu", gameMenu);
	}

	public void showUserList() {
		List list = new List("用户列表", List.IMPLICIT);
		for (int seat = 1; seat <= 2; seat++) {
			// Reads seats 1 and 2 of the joined room, so roomId must already be set; record fields
			// 1, 6 and 2 make rows such as "玩家1 1级 0分".
			String[] user = AppState.seatTable.getSeat(Integer.parseInt(AppState.roomId), seat);
			if (user != null)
				list.append(user[1] + " " + user[6] + "级 " + user[2] + "分", null);
		}
		list.addCommand(GameScreen.backCommand);
		list.setCommandListener(gameScreen);
		show("userlist", list);
	}

	// Moves the received lines into the chat form.
	public void prepareChat() {
		// The lines are queued by the reader thread; clearing after the copy keeps the next open
		// from appending them again.
		for (int i = 0; i < AppState.pendingMessages.size(); i++)
			chatForm.append((String) AppState.pendingMessages.elementAt(i));
		AppState.pendingMessages.removeAllElements();
	}

	public void showChat() {
		show("chat", chatForm);
	}

	public void onPoundKey() {
		socialTab = 1;
		prepareChat();
		showChat();
	}

	// The soft-key label of the menu.
	public void drawOverlay(int width, int height, Graphics g) {
		g.setColor(0xFFFFFF);
		g.drawString("菜单", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The yes command is kept in yesCommand and the action in confirmAction so that commandAction
	 * can act on the answer; any other command goes back to the game.
	 */
	public void showConfirm(String title, String text, String yes, String no,
			String action, boolean flag, int n) {
		Alert alert = new Alert(title, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		yesCommand = new Command(yes, Command.OK, 1);
		alert.addCommand(yesCommand);
		alert.addCommand(new Command(no, Command.CANCEL, 1));
		alert.setCommandListener(this);
		confirmAction = action;
		show("confirm", alert);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			String text = chatField.getString();
			// Empty input sends nothing; a line goes out as "0 chat?t=text" and is also appended
			// locally with the "我: " prefix.
			if (text.length() > 0) {
				Hashtable params = new Hashtable();
				params.put("t", text);
				AppState.sendRequest("chat", null, params);
				chatForm.append("我: " + text);
				chatField.setString("");
			}
		} else if (c == yesCommand && confirmAction.equals("leavegame")) {
			// As GameScreen's own leave branch does.
			progressDialog.show("..正在退出游戏..");
			gameScreen.sendMessage(103);
			gameScreen.stopThread();
		} else {
			// Reached by the back and cancel commands, and by yes on any action other than
			// leavegame.
			gameScreen.invalidatePaint();
			showGame();
		}
	}
}
