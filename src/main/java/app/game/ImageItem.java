/*
 * Wraps an image as a list row: the row's size is the image's own, and the image is drawn at the
 * row's corner.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image in a list's line, sized to it. */
public final class ImageItem extends MenuItem {
	private final Image image;

	public ImageItem(Image image) {
		this.image = image;
		// Without an image, the row takes no space and paints nothing.
		width = image == null ? 0 : image.getWidth();
		height = image == null ? 0 : image.getHeight();
	}

	public final void paintText(Graphics g) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
