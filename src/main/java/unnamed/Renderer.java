/*
 * Declares the drawing surface that sprites are drawn through: setters and getters for a position,
 * size, tint, rotation, colour, flags and clip rectangle, draw calls that take an ImageCanvas, and
 * a pushState and popState pair. Screen keeps one SpriteRenderer as the shared instance and hands
 * it out from getCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderer {
	public void paint(Graphics graphics);

	public void setSprite(ImageCanvas sprite);

	public Graphics getGraphics();

	public void drawSprite(ImageCanvas sprite, int x, int y, int flags, int reserved);

	public void setPosition(int x, int y);

	public int getX();

	public int getY();

	public void setTint(int tint);

	public void setRotation(int rotation);

	public void setSize(int width, int height);

	public void reset();

	public void setBounds(int x, int y, int width, int height);

	public void setColor(int colour);

	public void setColorRgb(int colour);

	public int getWidth();

	public int getHeight();

	public int getTint();

	public int getRotation();

	public boolean overlaps(ImageCanvas sprite);

	public int getBlendMode();

	public void setFlags(int flags);

	public void pushState();

	public void popState();

	/**
	 * setClip takes a corner and a size, while translate takes four edge values.
	 */
	public void setClip(int clipX, int clipY, int width, int height);

	public void translate(int left, int top, int right, int bottom);

	public int getClipX();

	public int getClipY();

	public int getClipWidth();

	public int getClipHeight();

	public void setOrigin(int x, int y);

	public int getTileWidth();

	public int getTileHeight();

	public void drawAt(ImageCanvas sprite, int width, int height);

}
