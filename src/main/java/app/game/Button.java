/*
 * A pressable widget that draws its text centered over a filled rectangle, with colors chosen by
 * style and a dimmed text color when disabled. Size is fixed at construction: height is font
 * height plus 4, and width is text width plus 24, or a caller-supplied width. A pointer release
 * inside its bounds reports event code 1 to the listener.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends SelectableItem
{

	public Button(String s, Font font1)
	{
		enabled = true;
		style = 0;
		text = s;
		font = font1;
		int i = font1.stringWidth(text);
		height = 4 + font.getHeight();
		// Example: text 40 pixels wide gives a width of 64.
		width = i + 10 + 10 + 4;
	}

	public static Button createFitted(String s, Font font1)
	{
		int i = font1.stringWidth(s);
		Button button = new Button(s, font1);
		// Overrides the constructor's padding with a tighter one: 40-pixel text gives 48 instead
		// of 64.
		button.width = i + 2 + 2 + 4;
		return button;
	}

	public Button(String s, Font font1, int i)
	{
		this(s, font1);
		width = i;
	}

	public final void paintText(Graphics g)
	{
	}

	public final void paintColored(Graphics g)
	{
		if(font != null)
			g.setFont(font);
		// Styles 0 and 2 fill the box here, style 1 draws only the text, and any other style draws
		// nothing.
		switch(style)
		{
		default:
			break;
		case 0:
		case 2:
			g.setColor(12703200);
			g.fillRect(x, y, width, height);
			if(enabled)
				g.setColor(0);
			else
				g.setColor(6323083);
			UiUtil.drawCentered(g, text, x + (width >> 1), y + (height >> 1));
			return;
		case 1:
			if(enabled)
				g.setColor(16748288);
			else
				g.setColor(6323083);
			UiUtil.drawCentered(g, text, x + (width >> 1), y + (height >> 1));
			break;
		}
	}

	public final void paintBase(Graphics g)
	{
		if(font != null)
			g.setFont(font);
		// Here style 2 differs from 0 and 1 only by white text when enabled.
		switch(style)
		{
		default:
			break;
		case 0:
		case 1:
			if(enabled)
				g.setColor(3315412);
			else
				g.setColor(9868950);
			g.fillRect(x, y, width, height);
			if(enabled)
				g.setColor(0);
			else
				g.setColor(6323083);
			UiUtil.drawCentered(g, text, x + (width >> 1), y + (height >> 1));
			return;
		case 2:
			if(enabled)
				g.setColor(3315412);
			else
				g.setColor(9868950);
			g.fillRect(x, y, width, height);
			if(enabled)
				g.setColor(0xffffff);
			else
				g.setColor(6323083);
			UiUtil.drawCentered(g, text, x + (width >> 1), y + (height >> 1));
			break;
		}
	}

	public final void fillBackground(Graphics g, int i)
	{
	}

	public final void onPointerReleased()
	{
		// The hit test uses the canvas's last pointer position, so releases outside the bounds are
		// ignored.
		if(UiUtil.inRect(GameCanvas.pointX, GameCanvas.pointY, x, y, width, height))
		{
			UiUtil.log("**********button has pressed*********************");
			if(listener != null)
				listener.onItemEvent(this, 1);
		}
	}

	public boolean enabled;
	public byte style;
}
