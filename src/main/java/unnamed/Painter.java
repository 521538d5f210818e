/*
 * Declares the calls a screen painter takes: item and header setup, layout to a size, soft-key
 * codes, key input and elapsed-time updates, and drawing through MIDP lcdui Graphics, with release
 * at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Painter {

	public void initItems(int layout, int count, int alignment);

	public void layout(int width, int height);

	public void flush();

	public void setSoftkeyCode(int code, int slot);

	public void setHeader(String text, Image image, int align);

	public void setItem(int index, int type, String label, Image[] images, int result);

	public void drawFrame(Graphics graphics, int x, int y);

	public int[] update(int elapsed);

	public void handleKey(int key, int action);

	public void clearLayoutPending(boolean flag);

	public int getMenuWidth();

	public int getMenuHeight();

	public void paint(Graphics graphics);

	public void release();

}
