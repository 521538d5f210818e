package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Painter {

	public void drawTile(int col, int row, int tileId);

	public void drawCursor(int col, int row);

	public void flush();

	public void drawAt(int x, int y);

	public void drawLabel(String text, Image anchor, int icon);

	public void drawAnimation(int x, int y, String frames, Image[] frameImages, int currentFrame);

	public void drawFrame(Graphics graphics, int matrixLength, int lineBits);

	public int[] getRowCells(int rowIndex);

	public void selectItemKey(int key, int type);

	public void clearLayoutPending(boolean flag);

	public int getMenuWidth();

	public int getMenuHeight();

	public void paint(Graphics graphics);

	public void release();

}
