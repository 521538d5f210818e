/*
 * Keeps an ordered, growable array of game units for one world. Only the first count slots are
 * live. Units enter through createObject or addObject, are ticked, positioned against the camera
 * and drawn in array order each frame, and leave through removeObject, clearAll or the
 * once-a-second compactDead sweep. The sort methods reorder that prefix by Y, so units later in
 * the array draw over earlier ones. saveState and loadState write and read combatant units in one
 * matching record layout, and loadState also updates each unit's PlotGrid placement.
 */
package unnamed;

public final class GameObjectController {

	/**
	 * Number of live units, held in slots 0..count-1 of objects.
	 */
	private int count;
	private GameUnit[] objects;
	private boolean cameraMoved;
	/**
	 * Camera position at the last full refresh in updateObjects; cameraMoved forces the next one.
	 */
	private float lastCameraX;
	private float lastCameraY;
	/**
	 * Advanced once per unit drawn without a full refresh, so the every-tenth check in
	 * updateObjects counts units rather than frames.
	 */
	private int frameCounter;
	/**
	 * Elapsed time summed by compactDead; a sweep runs when it reaches 1000, and the sum is then
	 * zeroed.
	 */
	private int cleanupTicks;


	/**
	 * Returns the backing array itself, which may be longer than getCount().
	 */
	public final GameUnit[] getObjects() {
		return objects;
	}

	public GameObjectController() {
		// Starts with 30 slots; addObject grows it ten slots at a time.
		this.objects = new GameUnit[30];
		this.count = 0;
	}

	public final GameUnit addObject(GameUnit gameObject, GameWorld map) {
		// When the array is full, copies into one ten slots longer; the 31st add grows 30 slots to
		// 40.
		if (this.count == this.objects.length) {
			int newSize = this.count + 10;
			GameUnit[] newArr = new GameUnit[newSize];
			int i = 0;
			while (i < this.objects.length) {
				newArr[i] = this.objects[i];
				++i;
			}
			this.objects = newArr;
		}
		this.objects[this.count] = gameObject;
		++this.count;
		gameObject.setWorld(map);
		return gameObject;
	}

	public final GameUnit createObject(byte type, int[][] spriteData, GameWorld world, boolean hp) {
		// An empty first animation row only logs an error; the unit is still built and loaded.
		if (spriteData != null && spriteData[0].length == 0) {
			System.err.println("[ERROR] GameObjectController.addGameObject() malformed animations. Idle missing");
		}
		
		GameUnit go = GameUnit.obtain(type);
		if (spriteData != null) {
			go.setSpriteData(spriteData);
			go.load();
		}

		
		
		// The screen position is computed here only when the world already has a camera; otherwise
		// it waits for the first refresh in updateObjects or renderAll.
		if(world.getCamera()!=null)
			go.computeScreenPos(world.getCamera());
		
		this.addObject(go, world);
		return go;
	}

	/**
	 * Matches by identity over the whole array, shifts every later slot left by one and nulls the
	 * last slot, so order is kept. Removing B from [A,B,C] gives [A,C,null]. Returns false when
	 * the unit is not present.
	 */
	public final boolean removeObject(GameUnit gameObject) {
		int i = 0;
		while (i < this.objects.length) {
			if (gameObject == this.objects[i]) {
				int j = i;
				while (j < this.objects.length - 1) {
					this.objects[j] = this.objects[j + 1];
					++j;
				}
				this.objects[this.objects.length - 1] = null;
				--this.count;
				return true;
			}
			++i;
		}
		return false;
	}

	public final void tickAll(int elapsed) {
		int i = 0;
		while (i < this.count) {
			// Slots below count are not null-checked here.
			this.objects[i].setElapsed(elapsed);
			++i;
		}
	}

	/**
	 * Forces a full screen-position refresh of every live unit, skipping null slots.
	 */
	public final void renderAll(Camera camera) {
		int i = 0;
		while (i < this.count) {
			GameUnit list = null;
			if ((list = this.objects[i]) != null) {
				list.refreshScreenPos(camera);
			}
			++i;
		}
	}

	/**
	 * Draws in two passes: every unit's body first, then every unit's drawTop, so top layers cover
	 * all bodies. A full refresh of all units runs when markCameraMoved was called or when
	 * FixedMath.approxDistance puts the camera more than 12 from where the last full refresh
	 * happened.
	 */
	public final void updateObjects(Renderer g, Camera camera) {

		int j;
		boolean showFrozen = CityScreen.isShowPending();
		boolean update = false;
		if (cameraMoved || FixedMath.approxDistance((int) camera.getX(), (int) camera.getY(), (int) lastCameraX, (int) lastCameraY) > 12)
			update = true;

		for (j = 0; j < count; ++j) {
			GameUnit go = objects[j];
			if (go == null)
				continue;
			int targetId = go.getTargetId();
			// Type 37 is only handled while the pending show flag is set
			if ((!showFrozen || targetId != 37) && targetId == 37)
				continue;
			if (update) {
				go.refreshScreenPos(camera);
			} else {
				// Without a full refresh, synced units recompute their position every time.
				// Selectable unsynced units refresh only when frameCounter is a multiple of 10.
				// Because the counter grows per unit, which unit lands on that count shifts from
				// frame to frame.
				if ((frameCounter++) % 10 == 0) {
					if (go.isSynced())
						go.computeScreenPos(camera);
					else if (go.isSelectable())
						go.refreshScreenPos(camera);
				} else if (go.isSynced())
					go.computeScreenPos(camera);
			}
			go.applyEffects();
			go.draw(g);
		}
		// The second pass starts only after all bodies are drawn, and it uses the same skip rule.
		for (j = 0; j < count; ++j) {
			GameUnit go = objects[j];
			if (go == null)
				continue;
			int targetId = go.getTargetId();
			if ((!showFrozen || targetId != 37) && targetId == 37)
				continue;
			go.drawTop();
		}

		// The camera position is stored only after a full refresh, so drift adds up from that
		// point. Three moves of 5 trigger a refresh on the third, at 15.
		if (update) {
			lastCameraX = camera.getX();
			lastCameraY = camera.getY();
			cameraMoved = false;
		}
	}

	public final void markCameraMoved() {
		cameraMoved = true;
	}

	public final GameUnit findObjectByType(int targetType) {
		int i = 0;
		while (i < this.count) {
			// Returns the first live unit with a matching getTargetId, or null.
			if (this.objects[i].getTargetId() == targetType) {
				return this.objects[i];
			}
			++i;
		}
		return null;
	}

	public final GameUnit findFirstIdle() {
		int i = 0;
		while (i < this.count) {
			// Returns the first live unit with getMode() 1 that is not channeling, or null.
			if (this.objects[i].getMode() == 1 && !objects[i].isChanneling()) {
				return this.objects[i];
			}
			++i;
		}
		return null;
	}

	public final int getCount() {
		return this.count;
	}

	public final GameUnit getObject(int n) {
		return this.objects[n];
	}

	/**
	 * Walks adjacent pairs and swaps them when the second has the smaller posY. After a swap, i
	 * moves back one place (i-2, then ++i), so a unit with a small Y keeps moving toward the
	 * front.
	 */
	public final void sortByDepth() {
		int i = 0;
		while (i < this.count - 1) {
			GameUnit first = this.objects[i];
			GameUnit second = this.objects[i + 1];
			float heightA = first.getPosY();
			float heightB = second.getPosY();
			if (heightB < heightA) {
				this.objects[i] = second;
				this.objects[i + 1] = first;
				i -= 2;
				if (i < 0) {
					i = 0;
				}
			}
			++i;
		}
	}

	/**
	 * Makes one pass of adjacent swaps, ordering by posY, and by posX when the two Ys differ by
	 * less than 0.0001. Pairs where either unit isIdle() are left alone. A unit moves at most one
	 * place toward the front per call.
	 */
	public final void sortWithTolerance() {
		int i = 0;
		while (i < this.count - 1) {
			GameUnit first = this.objects[i];
			GameUnit second = this.objects[i + 1];
			if (!first.isIdle() && !second.isIdle()) {
				float heightB = second.getPosY();
				float depthB = second.getPosX();
				float heightA = first.getPosY();
				float depthA = first.getPosX();
				if (heightB < heightA
						|| Math.abs(heightB - heightA) < 0.0001f
								&& depthB < depthA) {
					this.objects[i] = second;
					this.objects[i + 1] = first;
				}
			}
			++i;
		}
	}

	/**
	 * Hands each live unit to GameUnit.recycle and nulls its slot; the array keeps its length.
	 */
	public final void clearAll() {
		int i = 0;
		while (i < this.count) {
			GameUnit.recycle(this.objects[i]);
			this.objects[i] = null;
			++i;
		}
		this.count = 0;
	}

	// Once a second, moves removable objects past the end of the list and recycles them
	public final void compactDead(int elapsed) {
		GameUnit unit = null;
		cleanupTicks += elapsed;
		if (cleanupTicks >= 1000) {
			cleanupTicks = 0;
			int removed = 0;
			int slot = 0;
			while (slot < this.count) {
				unit = this.objects[slot];
				// Once anything is removed, each slot swaps with the one removed places ahead.
				// Removed units travel toward the tail while kept units close the gap, and --slot
				// makes the same slot be checked again. With [A,B,C] and B removable, C moves to
				// slot 1, B to slot 2, and count becomes 2.
				if (removed > 0) {
					this.objects[slot] = this.objects[slot + removed];
					this.objects[slot + removed] = unit;
					unit = this.objects[slot];
				}
				// A unit is removed when it is idle and not hidden.
				if (!unit.isHidden() && unit.isIdle()) {
					++removed;
					--slot;
					--this.count;
				}
				++slot;
			}
			// Everything from the new count to the array end is recycled and nulled, which covers
			// the units swapped past the live prefix.
			int loop = this.count;
			while (loop < this.objects.length) {
				if ((unit = this.objects[loop]) != null) {
					GameUnit.recycle(unit);
					this.objects[loop] = null;
				}
				++loop;
			}
		}
	}

	/**
	 * Combatants are counted first because their number is written before their records. Each
	 * record holds the level, the hidden flag, the target id and then the unit's own state, the
	 * same order loadState reads.
	 */
	public final DataStream saveState(DataStream out) {
		GameUnit go;
		int combatCount = 0;
		int i = 0;
		while (i < this.count) {
			go = this.objects[i];
			if (go.isCombatant()) {
				combatCount++;
			}
			++i;
		}
		out.writeInt(combatCount);
		i = 0;
		while (i < this.count) {
			go = this.objects[i];
			if (go.isCombatant()) {
				out.writeInt(go.getLevel());
				out.writeBoolean(go.isHidden());
				out.writeInt(go.getTargetId());
				out = go.writeState(out);
			}
			++i;
		}
		return out;
	}

	/**
	 * A hidden record updates the live unit whose level equals the saved id. A non-hidden record
	 * builds a new unit by copying the prototype for its type id and adding it.
	 */
	public final DataStream loadState(DataStream in, GameWorld map) {
		int size = in.readInt();
		int i = 0;
		GameUnit go = null;
		while (i < size) {
			int id = in.readInt();
			boolean hidden = in.readBoolean();
			int typeId = in.readInt();
			if (hidden) {
				GameUnit existing = null;
				for (int k = 0; k < this.count; k++) {
					if (this.objects[k].getLevel() == id) {
						existing = this.objects[k];
						break;
					}
				}
				if (existing != null) {
					IdGenerator.ensureAtLeast(id);
					in = existing.readState(in);
					// Both branches drop ability 131, then place and stamp the unit on PlotGrid if
					// it is active, or remove it otherwise. An existing unit must also not be idle
					// to be placed.
					existing.removeAbility(131);
					if (existing.isActive() && !existing.isIdle()) {
						PlotGrid.placePiece(existing, false);
						PlotGrid.stampPiece(existing);
					} else {
						PlotGrid.removePiece(existing, false);
					}
					++i;
					continue;
				}
			} else {
				GameUnit proto = BuffManager.prepareItem(
						typeId);
				if (proto == null) {
					go = null;
				} else {
					GameUnit copy = GameUnit
							.obtain(proto.getKind());
					GameUnit.copyFrom(proto, copy);
					copy.setWorld(map);
					this.addObject(copy, map);
					go = copy;
				}
				go.setLevel(id);
				go.setHidden(hidden);
				IdGenerator.ensureAtLeast(id);
				in = go.readState(in);
				go.removeAbility(131);
				if (go.isActive()) {
					PlotGrid.placePiece(go, false);
					PlotGrid.stampPiece(go);
				} else {
					PlotGrid.removePiece(go, false);
				}
			}
			i = i + 1;
		}
		return in;
	}
}
