/*
 * Draws strings and single characters in one MIDP Font and color, optionally ringed by a one-pixel
 * outline in a second color. The outline is drawn by painting the glyphs four times at orthogonal
 * one-pixel offsets before the main pass. Width and height queries add 2 pixels when the outline
 * is on, so layout matches the drawn extent. Static helpers fetch images through ResourceCache,
 * creating an entry on first request and touching it on every request, and release them by id.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FontRenderer {

		private Font font;
		private int color, shadowColor;
		private boolean drawShadow;

		public FontRenderer(Font font, int color, int shadowColor) {
			this.font = font;
			this.color = color;
			this.shadowColor = shadowColor;
			// A shadow color of -1 switches the outline off; any other value, including 0, turns
			// it on.
			drawShadow = shadowColor != -1;
		}

        /**
         * 求出某个字符串的显示宽度（像素为单位）
         */
        public final int textWidth(String string) {
            // The extra 2 pixels cover the one-pixel outline on each side, e.g. a 30-pixel string
            // measures 32 with a shadow.
            return font.stringWidth(string) + (drawShadow ? 2 : 0);
        }
        /**
         * 求出某个字符的宽度
         */
        public final int charWidth(char ch) {
            // Unlike textWidth, no outline padding is added here.
            return font.charWidth(ch);
        }
        /**
         * 获得阴影的大小
         */
        public final int shadowSize() {
            return drawShadow ? 2 : 0;
        }
        public final int lineHeight()
        {
            return font.getHeight() + (drawShadow ? 2 : 0);
        }

        /**
         * 在某个graphics上画字;
         */
        public final void drawString(final Graphics g, String str, int x, int y, int anchor) {

			g.setFont(font);
			// The caller's color is saved here and restored at the end, so drawing leaves the
			// Graphics color unchanged.
			int tmp = g.getColor();

			if (drawShadow) {
				// The text is nudged one pixel inward from the anchored edge so the outline stays
				// inside the box measured by textWidth. With a LEFT anchor at x=10, the text is
				// drawn at 11 and the outline reaches 10.
				if ((anchor & Graphics.LEFT) != 0) {
					x++;
				}
				else if ((anchor & Graphics.RIGHT) != 0) {
					x--;
				}

				if ((anchor & Graphics.TOP) != 0) {
					y++;
				}
				else if ((anchor & Graphics.BOTTOM) != 0) {
					y--;
				}
				g.setColor(shadowColor);
				g.drawString(str, x, y - 1, anchor);
				g.drawString(str, x - 1, y, anchor);
				g.drawString(str, x + 1, y, anchor);
				g.drawString(str, x, y + 1, anchor);
			}
			g.setColor(color);
			// One specific label string is drawn in red instead of the renderer color.
			if (str.equals("更多游戏")) {
				g.setColor(0x00ff0000);
			}
			g.drawString(str, x, y, anchor);
			g.setColor(tmp);
		}

        /**
         * draws a character; the anchor is ignored, characters are always
         * anchored top-left
         */
        public final void drawChar(final Graphics g, char ch, int x, int y, int anchor
        		) {
        	g.setFont(font);
			int tmp = g.getColor();

			if (drawShadow) {
				// Characters are always drawn TOP|LEFT, so both coordinates move inward by one to
				// keep the outline at or right of and below the given point.
				x++;
				y++;
				g.setColor(shadowColor);
				g.drawChar(ch, x, y - 1, Graphics.TOP|Graphics.LEFT);
				g.drawChar(ch, x - 1, y, Graphics.TOP|Graphics.LEFT);
				g.drawChar(ch, x + 1, y, Graphics.TOP|Graphics.LEFT);
				g.drawChar(ch, x, y + 1, Graphics.TOP|Graphics.LEFT);
			}
			g.setColor(color);
			g.drawChar(ch, x, y, Graphics.TOP|Graphics.LEFT);
			g.setColor(tmp);

        }

        /**
         * 获得此FontRenderer的颜色
         *
         * @return 颜色值
         */
        public final int getColor() {
            return color;
        }


    public FontRenderer() {
    }

    /**
     * 加载图片
     */
    public static Image2 loadImage(int resId, boolean mask) {
        // (short)(-1) widens to -1, which marks 'no resource'; such ids yield null and are never
        // cached.
        if (resId == (short)(-1)) {
            return null;
        }
        Image2 image = ResourceCache.get(resId);
        if (image == null) {
            // A miss creates and caches the image; it is then read back from the cache, so the
            // returned object is the cached one.
            ResourceCache.put(resId, new Image2(ImageCache.openSprite(resId, mask)));
            image = ResourceCache.get(resId);
        }
        ResourceCache.touch(resId);
        return image;
    }

    /**
     * 释放
     */
    public static void releaseImage(int id) {
        if (id == (short)(-1)) {
            return;
        }
        ResourceCache.release(id);
    }

}
