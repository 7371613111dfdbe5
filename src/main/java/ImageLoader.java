import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens' images by index: 0 unread mark, 1 attachment mark, 2 mail mark, 3 splash logo,
 * 4 account icon, 16 screen background, 17 and 18 soft-key label strips (20 px a label).
 * The art is missing: /images/N.png are blank placeholders.
 */
public final class ImageLoader {

	/**
	 * Only these indices have image files. Every other slot stays null, and drawImage skips null
	 * slots.
	 */
	private static final int[] used = {0, 1, 2, 3, 4, 16, 17, 18};
	/**
	 * There are 19 slots so that the highest used index, 18, fits.
	 */
	private static Image[] images = new Image[19];

	public static void loadImages() {
		for (int i = 0; i < used.length; i++) {
			try {
				// A file that fails to load leaves its slot null, so nothing is drawn there.
				images[used[i]] = Image.createImage("/images/" + used[i] + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void releaseImage(int index) {
		// Once released, the index draws nothing until loadImages runs again.
		images[index] = null;
	}

	public static Image getImage(int index) {
		return images[index];
	}

	public static void drawImage(Graphics g, int index, int x, int y) {
		if (images[index] != null)
			g.drawImage(images[index], x, y, Graphics.LEFT | Graphics.TOP);
	}
}
