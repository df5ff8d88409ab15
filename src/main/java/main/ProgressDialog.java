package main;

import javax.microedition.lcdui.Form;

public class ProgressDialog extends Form {
	public ProgressDialog() {
		super("");
	}

	// Shows the text on its own screen while waiting.
	public void show(String text) {
		deleteAll();
		append(text);
		Main.show("progress", this);
	}
}
