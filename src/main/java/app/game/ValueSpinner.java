/*
 * An ItemList used as a horizontal tab bar. Action 2 moves the selection back one item and action
 * 5 moves it forward; pressedAction is read instead when primaryKeys is set. The list then scrolls
 * and reports the new index to its listener. onShow does nothing, and paint fills the background
 * before drawing the items.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

final class ValueSpinner extends ItemList
{
	public final void onShow()
	{
	}

	protected final void handleKeys()
	{
		if (hoverItem != null)
		{
			hoverItem.update();
		}
		int action = GameCanvas.actionCode;
		if (primaryKeys)
		{
			action = GameCanvas.pressedAction;
		}
		if (action == 2 || action == 5)
		{
			if (action == 2)
			{
                // Navigate to previous item
				selectedIndex--;
			}
			else
			{
                // Navigate to next item
				selectedIndex++;
			}
			scrollToSelection();
			// This call is how MenuScreen subclasses learn that the tab changed; ChallengeScreen
			// switches lists on it.
			listener.onItemEvent(this, selectedIndex);
		}
	}


	public final void paint(Graphics g)
	{
		g.setColor(5876190);
		g.fillRect(originX, originY, width, height);
		super.paint(g);
	}
}
