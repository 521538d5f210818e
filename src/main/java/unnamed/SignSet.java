/*
 * Tracks 24 signs, numbered 40 to 63, that are taken in sequence. Each one spends the thresholds
 * entry for the current levelIndex, marks the selected sign in the shared flags array, hides its
 * world sprite (sign id plus 24) and updates which remaining signs lose ability 0x85.
 * setCurrentSign must be called first to store the selected id and show a dialog with that amount.
 * tryAdvance then reads the dialog's result flags from HudLayout and attempts the spend. The flags
 * are static, so they persist across instances, and save and load write and read them together
 * with levelIndex.
 */
package unnamed;

public final class SignSet {
	// Thresholds for the signs
	private static final int[] thresholds = {
		/*   0 */  (50 * 80 * 1000),
		/*   1 */  (60 * 100 * 1000),
		/*   2 */  (70 * 100 * 1000),
		/*   3 */  (75 * 120 * 1000),
		/*   4 */  (300 * 100 * 1000),
		/*   5 */  (300 * 120 * 1000),
		/*   6 */  (300 * 140 * 1000),
		/*   7 */  (300 * 160 * 1000),
		/*   8 */  (300 * 200 * 1000),
		/*   9 */  (300 * 240 * 1000),
		/*  10 */  (280 * 300 * 1000),
		/*  11 */  (320 * 300 * 1000),
		/*  12 */  (360 * 500 * 1000),
		/*  13 */  (325 * 600 * 1000),
		/*  14 */  (350 * 600 * 1000),
		/*  15 */  (380 * 600 * 1000),
		/*  16 */  (500 * 600 * 1000),
		/*  17 */  (600 * 600 * 1000),
		/*  18 */  (700 * 600 * 1000),
		/*  19 */  (800 * 600 * 1000),
		/*  20 */  (900 * 600 * 1000),
		/*  21 */  (800 * 2 * 1000 * 1000),
		/*  22 */  (1000 * 2 * 1000 * 1000),
		/*  23 */  (1050 * 2 * 1000 * 1000),
	};
	/**
	 * Holds one byte per sign at index signId - 40, where 1 means taken. It is shared by all
	 * instances and created lazily by the constructor or by isSet.
	 */
	private static byte[] flags;
	private static int selected;
	private int levelIndex;
	private Image2 image;
	private static int imageHandle;
	private GameWorld world;
	private Camera camera;
	private int cellWidth;
	private int cellHeight;
	
	public SignSet(GameWorld world) {
		this.world = world;
		this.camera = world.getCamera();
		cellWidth = 16;
		cellHeight = 16;
		
		levelIndex = 0;
		if (flags == null) {
			flags = new byte[24];
		}
		
		if (image == null) {
			image = FontRenderer.loadImage(65703, true);
			imageHandle = HudLayout.registerNineSlice(image, false, false, 0);
		}	
	}
	
	/**
	 * Returns -1 when neither flag is set. It returns 2 when the musicEnabled branch runs and
	 * trySpend fails, leaving musicEnabled cleared and soundEnabled as it was. Otherwise it
	 * returns 1 with both flags cleared.
	 */
	public final int tryAdvance(int contract) {
		int result = -1;
		HudLayout.updateTimer();
		if (HudLayout.musicEnabled || HudLayout.soundEnabled) {
			if (HudLayout.musicEnabled) {
				HudLayout.musicEnabled = false;
				
				if(Rules.trySpend(thresholds[levelIndex])) {
					levelIndex++;
					// Relies on selected having been set by setCurrentSign to an id from 40 to 63.
					flags[selected - 40] = 1;
					clearSign(selected);
					MissionManager.tryUnlock(34);
				} else {
					return 2;
				}
			}
			
			HudLayout.soundEnabled = false;
			result = 1;
		}
		return result;
	}
	
	private void clearSign(int signId) {
		// Sprite ids of the signs are offset by 24
		int spriteId = signId + 24;
		if (spriteId != -1) {
			GameUnit p;
			if ((p = world.getSprite(spriteId)) != null) {
				p.setActive(false);
				p.stop();
			} else {
				System.out.println("didn't find sign " + spriteId);
			}
			refreshSigns();
		}
	}
	
	public static void clearFlags() {
		// Reset flags
		if (flags != null) {
			for(int i = 0; i < flags.length; i++) {
				flags[i] = 0;
			}
		}
	}
	
	public final void paint(Renderer screen) {
		GameUnit npc = null;
		
		if (npc != null) {
			int px = camera.toScreenX(npc.getPosX());
			int py = camera.toScreenY(npc.getPosY());
			int frame = npc.getTileX() * cellWidth;
			int meta = npc.getTileY() * cellHeight;
			
			HudLayout.paintScaledSlice(screen, image, false, imageHandle, px, py, frame, meta);
		}

		HudLayout.paintTimerScreen(screen);
	}
	
	public final void setCurrentSign(int srcSignId) {
		selected = srcSignId;
		HudLayout.showScoreDialog(thresholds[levelIndex]);
	}
	
	public final DataStream save(DataStream stream) {
		stream.writeByte(levelIndex);		
		for (int i = 0; i < flags.length; i++) {
			stream.writeByte(flags[i]);
		}
		return stream;
	}
	
	public final DataStream load(DataStream stream) {
		// Must mirror save, reading one byte for levelIndex and then the 24 flags. Taken signs
		// whose sprite (i + 64, the same as sign i + 40 plus 24) exists are hidden again.
		levelIndex = stream.readByte();
		for (int i = 0; i < flags.length; i++) {
			flags[i] = stream.readByte();
			if (flags[i] == 1) {
				GameUnit s;
				if ((s = world.getSprite(i + 64)) != null) {
					clearSign(i + 40);
				}
			}
		}
		return stream;
	}
	
	/**
	 * Maps a sprite id back to its sign id, for example sprite 64 to sign 40.
	 */
	public static int signIndexOf(int spriteId) {
		return spriteId - 24;
	}
	
	public static boolean isSet(int signId) {
		if (flags == null) {
			flags = new byte[24];	
		}
		return flags[signId - 40] == 1;
	}
	
	/**
	 * Walks the ids from 40 upward. At each group boundary, every four ids, it returns true if any
	 * id seen so far is untaken, and it returns false on reaching npcId first. So 40 to 43 always
	 * give false, 45 gives false only if 40 to 43 are all taken, and ids outside 40 to 63 give
	 * true.
	 */
	public static boolean isFreeSlot(int npcId) {
		int sum = 0, id = 40, j = 0;
		
		// Signs are checked in groups of four
		while (id < 40 + 24) {
			if (j == 4) {
				j = 0;
				if (sum > 0) {
					return true;
				}
			}
			if (npcId == id) {
				return false;
			}
			if(!isSet(id)) {
				sum++;
			}
			id++;
			j++;
		}
		
		return true;
	}
	
	/**
	 * Removes ability 0x85 from the sprite of each sign for which isFreeSlot reports false.
	 */
	private void refreshSigns() {
		for (int i = 0; i < 24; i++) {
			int npcId = 40 + i;
			if (!isFreeSlot(npcId)) {
				int spriteId = npcId + 24;
				if (spriteId != -1) {
					GameUnit m = world.getSprite(spriteId);
					if (m != null) {
						m.removeAbility(0x85);
					}
				}
			}
		}
	}
}
