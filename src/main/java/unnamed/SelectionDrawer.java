/*
 * Draws the area for a selection slot as either a tiled fill image or an outline, converting the
 * table's cell rectangle into screen pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionDrawer extends MapRenderer {

	public SelectionDrawer(int tileWidth, int tileHeight) {
		super(16, 16);
	}

	// Indices 40..63 refer to rows of the selection rectangle table (column, row, width, height in cells)
	public static void drawSelection(Graphics g, int clipX, int clipY, int clipW, int clipH, int zoneX, int zoneY, int cellW, int cellH, int idx, boolean fill) {
		if (idx < 40 || idx > 63) {
			return;
		}
		if (SignSet.isSet(idx)) {
			return;
		}
		// idx 45 reads table row 5. With col 10, originX 2 and cellW 16, the left edge is
		// (10-2)*16 = 128 before zoneX is subtracted.
		int i = idx - 40;
		byte col = TileData.selectionRects[i][0];
		byte row = TileData.selectionRects[i][1];
		byte tw = TileData.selectionRects[i][2];
		byte th = TileData.selectionRects[i][3];
		int x = col - TileData.originX;
		int x2 = x * cellW;
		int y2 = row * cellH;
		int pixW = tw * cellW;
		int pixH = th * cellH;
		int destX = x2 - zoneX;
		int destY = y2 - zoneY;
        
		// Tiles the rectangle in cell-sized steps; only the clip's bottom and right edges end the
		// loops.
		if (fill) {
			Image2 fillTile = FontRenderer.loadImage(65595, true);
			for (int drawY = destY; drawY < destY + pixH; drawY += cellH) {
				if (drawY > clipY + clipH) {
					break;
				}
				for (int drawX = destX; drawX < destX + pixW && drawX <= clipX + clipW; drawX += cellW) {
					fillTile.draw(drawX, drawY);
				}
			}
		} else {
			g.setColor(2245666);
			g.drawRect(destX, destY, pixW, pixH);
		}
	}
}
