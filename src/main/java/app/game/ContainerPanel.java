package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A panel of widgets: its frame, the inner area its content uses, and the widgets it paints. */
public class ContainerPanel extends Widget {
	public int x, y, width = GameCanvas.width, height = GameCanvas.height;
	public int innerX, innerY, innerWidth, innerHeight;
	public Vector children = new Vector();

	/** a preset frame: 1 a centred box, 4 a larger box for long text, 5 the whole screen */
	public void layout(byte preset) {
		int w = GameCanvas.width, h = GameCanvas.height;
		switch (preset) {
			case 1:
				width = w * 4 / 5;
				height = h / 3;
				break;
			case 4:
				width = w * 9 / 10;
				height = h * 3 / 5;
				break;
			default:
				width = w;
				height = h;
		}
		x = (w - width) / 2;
		y = (h - height) / 2;
		innerX = x + 6;
		innerY = y + 6;
		innerWidth = width - 12;
		innerHeight = height - 12;
	}

	public void paint(Graphics g) {
		super.paint(g);
		paintContent(g);
		for (int i = 0; i < children.size(); i++) {
			((Widget)children.elementAt(i)).paint(g);
		}
	}

	public void paintContent(Graphics g) {
	}

	public void update() {
		super.update();
	}
}
