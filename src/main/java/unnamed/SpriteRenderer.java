package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {
	// Loaded frames by resource name; a frame that failed to load maps to its name and draws nothing.
	private static final Hashtable images = new Hashtable();

	public static void draw(Graphics g, int id, int frame, int x, int y, int anchor) {
		String name = "/" + id + (frame == -1 ? "" : "_" + frame) + ".png";
		Object image = images.get(name);
		if (image == null) {
			try {
				image = Image.createImage(name);
			} catch (Exception e) {
				image = name;
			}
			images.put(name, image);
		}
		if (image instanceof Image)
			g.drawImage((Image) image, x, y, anchor);
	}
}
