/*
 * Boots the emulated phone and the resource cache once, then checks the engine's low-level parts
 * against fixed test data: writing and reading a DataStream, sprite animation timing and cloning,
 * drawing frames under a clip, and saving and erasing a record. Each test builds its own streams,
 * images and sprites; the record test erases the record first, so it does not depend on what
 * earlier runs left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
	// test data: a sprite set of three frames (100, 200 and 250 ms), red, green and blue 2x2 images
	private static final int SPRITE = 131072;

	@BeforeClass
	public static void boot() {
		Phone.boot();
		ResourceCache.initialize(0);
	}

	@Test
	public void everyReadReadsWhatItsWriteWrote() {
		DataStream out = DataStream.createWriter();
		for (int i = 0; i < 40; i++) {
			out.writeInt(-123456789);
		}
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeByte(-5);
		out.writeByte(200);
		out.writeByte(0x7F);
		out.writeByte(0xEE);
		byte[] bytes = out.toByteArray();
		DataStream in = DataStream.wrap(bytes, 0, bytes.length);
		// 40 ints of 4 bytes, 2 booleans and 4 bytes give 160 + 2 + 4 = 166.
		assertEquals(166, in.getLength());
		for (int i = 0; i < 40; i++) {
			assertEquals(-123456789, in.readInt());
		}
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		assertEquals(-5, in.readByte());
		// 200 does not fit a signed byte, so it comes back as 200 only through the unsigned read.
		assertEquals(200, in.readUnsignedByte());
		// The bytes 0x7F then 0xEE read as 0x7FEE, so shorts are read high byte first.
		assertEquals((short)0x7FEE, in.readShort());

		// The window starts at the two booleans; skip(2) passes them, and getLength still reports
		// the window's 6, not what remains.
		DataStream part = DataStream.wrap(bytes, 160, 6);
		part.skip(2);
		assertEquals(6, part.getLength());
		assertEquals(-5, part.readByte());
	}

	@Test
	public void anAnimationPlaysItsFramesOnTimeAndStopsAfterItsLoops() {
		Image2 sprite = new Image2(ImageCache.openSprite(SPRITE, true));
		sprite.setAnimation(0, 1, true);
		// 550 is the three frame times added, 100 + 200 + 250; the current frame is read here as
		// getFrameInfo(7).getY().
		assertEquals(550, sprite.getDuration());
		assertEquals(3, sprite.getFrameCount());
		// 99 ms stays in frame 0; one more reaches 100 and frame 1, and 200 more reaches 300 and
		// frame 2.
		sprite.update(99);
		assertEquals(0, sprite.getFrameInfo(7).getY());
		sprite.update(1);
		assertEquals(1, sprite.getFrameInfo(7).getY());
		sprite.update(200);
		assertEquals(2, sprite.getFrameInfo(7).getY());
		assertFalse(sprite.isFinished());
		// 600 ms passes the 550 of the single loop, so it finishes and holds the last frame.
		sprite.update(300);
		assertTrue(sprite.isFinished());
		assertEquals(2, sprite.getFrameInfo(7).getY());

		// With -1 loops it repeats: 600 ms wraps past 550 to 50 ms into frame 0.
		sprite.setAnimation(0, -1, true);
		sprite.update(600);
		assertFalse(sprite.isFinished());
		assertEquals(0, sprite.getFrameInfo(7).getY());

		// setFrame stops the animation, so 1000 ms later frame 1 still shows.
		sprite.setFrame(1);
		sprite.update(1000);
		assertEquals(1, sprite.getFrameInfo(7).getY());
		assertFalse(sprite.isAnimating());

		// The copy moves to frame 2 while the original stays on 1, so the two keep separate frame
		// state.
		Image2 copy = sprite.clone();
		copy.update(300);
		assertEquals(2, copy.getFrameInfo(7).getY());
		assertEquals(1, sprite.getFrameInfo(7).getY());
	}

	@Test
	public void aSpriteSetFromResourceBytesIsDrawnFrameByFrame() {
		Image2 sprite = FontRenderer.loadImage(SPRITE, true);
		assertEquals(2, sprite.getWidth());
		Image screen = Image.createImage(4, 4);
		sprite.setAnimation(0, -1, true);
		int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
		for (int frame = 0; frame < 3; frame++) {
			// A 2x2 frame drawn at 1,1 covers 1..2, so 2,2 shows the frame and 0,0 keeps the new
			// image's white.
			sprite.draw(screen.getGraphics(), 1, 1);
			assertEquals(colours[frame], pixel(screen, 2, 2));
			assertEquals(0xFFFFFF, pixel(screen, 0, 0));
			// 100 ends frame 0, then 200 ends frame 1, so each pass draws the next colour.
			sprite.update(frame == 0 ? 100 : 200);
		}
	}

	@Test
	public void aClipInsideAFrameIsUndoneAfterIt() {
		Image screen = Image.createImage(4, 4);
		Screen.getCanvas().paint(screen.getGraphics());
		// The clip ends at row 3, so nothing drawn reaches row 3.
		Screen.getCanvas().setClip(0, 0, 4, 3);
		FontRenderer.loadImage(131076, true).draw(1, 1);
		assertEquals(0xFF0000, pixel(screen, 1, 1));
		assertEquals(0xFFFFFF, pixel(screen, 2, 2));
		Image2 sprite = FontRenderer.loadImage(SPRITE, true);
		sprite.setFrame(2);
		sprite.draw(1, 1);
		// 2,2 stayed white after the first image yet turns blue now, so that draw's own clip did
		// not stay on the canvas.
		assertEquals(0x0000FF, pixel(screen, 2, 2));
		assertEquals(0xFFFFFF, pixel(screen, 2, 3));
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void theRecordStoreSavesLoadsAndErases() {
		// Saving null with 1 erases the record; loading an erased record gives null.
		Screen.saveRecord("gamedata", null, 1);
		assertNull(Screen.loadRecord("gamedata"));
		DataStream out = DataStream.createWriter();
		out.writeInt(4711);
		Screen.saveRecord("gamedata", out, 0);
		out = DataStream.createWriter();
		out.writeInt(815);
		out.writeBoolean(true);
		Screen.saveRecord("gamedata", out, 0);
		DataStream in = Screen.loadRecord("gamedata");
		// 5 bytes is one int and one boolean, and 815 is read back, so the second save replaced
		// 4711 rather than adding to it.
		assertEquals(5, in.getLength());
		assertEquals(815, in.readInt());
		Screen.saveRecord("gamedata", null, 1);
		assertNull(Screen.loadRecord("gamedata"));
	}
}
