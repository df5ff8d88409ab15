package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements CommandListener {
	// A small framed box with the text centred on (x, y).
	public static void drawMessage(Graphics g, String text, int x, int y) {
		Font font = g.getFont();
		int w = font.stringWidth(text) + 10;
		int h = font.getHeight() + 6;
		g.setColor(0xFFFFFF);
		g.fillRect(x - w / 2, y - h / 2, w, h);
		g.setColor(0);
		g.drawRect(x - w / 2, y - h / 2, w, h);
		g.drawString(text, x, y - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	// A framed light panel over the screen with a 10 pixel margin.
	public static void drawPanel(Graphics g, int width, int height) {
		g.setColor(0xF0F0D0);
		g.fillRect(10, 10, width - 20, height - 20);
		g.setColor(0);
		g.drawRect(10, 10, width - 20, height - 20);
	}
}
