package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen2 {
	public void paint(Graphics g2);

	public void setSprite(ImageCanvas spritelength);

	public Graphics getGraphics();

	public void drawSprite(ImageCanvas sprite, int offsetx, int offsety, int offsetx1, int offsetLeft);

	public void setPosition(int x, int y);

	public int getX();

	public int getY();

	public void setX(int x);

	public void setFrame(int endframe);

	public void setSize(int layerX, int layerY);

	public void reset();

	public void setBounds(int bounds, int bounds2, int bounds3, int bounds4);

	public void setColor(int colour);

	public void setColorRgb(int colour);

	public int getWidth();

	public int getHeight();

	public int getFrame();

	public int getAlpha();

	public boolean overlaps(ImageCanvas b);

	public int getRotation();

	public void setY(int layerY);

	public void pushState();

	public void popState();

	public void setClip(int x, int y, int clip, int clip2);

	public void translate(int i, int j, int height, int our);

	public int getClipX();

	public int getClipY();

	public int getClipWidth();

	public int getClipHeight();

	public void setOrigin(int x, int y);

	public int getTileWidth();

	public int getTileHeight();

	public void drawAt(ImageCanvas sprite, int x, int y);

}
