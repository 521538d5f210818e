/*
 * Builds the buff table and the game world in steps. Each non-counting runStage call performs the
 * next pending step and returns, so reaching active takes repeated calls. The steps are: store the
 * script, allocate a 35-slot array, create six phase buffs (kinds 107–112), create 29 item buffs
 * (kinds 113–141) in slots 6–34, create the world, then update it until done. When flag is set,
 * the array and buff steps are skipped. With countOnly set, runStage sums the steps instead, and
 * updateStage stores that total. findBuff looks buffs up by kind, while prepareItem and tickItems
 * load world units and unload them by elapsed time.
 */
package unnamed;

public final class BuffManager {
    /**
     * Set true only by the final step of runStage; cleared by reset and deactivate.
     */
    private static boolean active;
    /**
     * Set when a non-flag load finishes. No method in this class clears it.
     */
    private static boolean pending;
    private static boolean fullPhase;
    private static boolean doneFlag;
    private static int stage;
    private static int buffIndex;
    private static int itemIndex;
    private static TimerState[] buffs;
    /**
     * reset does not clear this, so after a reset the first runStage step finds it set and moves
     * straight on.
     */
    private static PlacementListener scriptRef;
    private static GameWorld world;

    public static boolean isActive() { return active; }
    public static boolean isPending() { return pending; }
    public static void deactivate(boolean flag) { active = false; }

    public static void reset() {
        active = false;
        buffs = null;
        fullPhase = false;
        doneFlag = false;
        buffIndex = 0;
        itemIndex = 0;
        world = null;
        GameWorld.resetAllCursors();
    }

    public static void updateStage(boolean flag) {
        // A counting pass with a null script. The stored stage is the total step count: 39 plus
        // the world's required size without flag, 3 plus that size with it.
        stage = runStage(null, flag, true);
    }

    public static int getStage() { return stage; }

    // Performs one loading step per call; with countOnly set, returns the total number of steps instead.
    public static int runStage(PlacementListener script, boolean flag, boolean countOnly) {
        int step = 0;

        if (flag || !flag) {
            if (countOnly) {
                step++;
            } else if (scriptRef == null) {
                scriptRef = script;
                return 0;
            }
        }

        if (!flag) {
            if (countOnly) {
                step++;
            } else if (buffs == null) {
                // 35 slots hold the 6 phase buffs followed by the 29 item buffs.
                buffs = new TimerState[35];
                TileData.allocateBuffs();
                return 0;
            }
        }

        if (!flag) {
            if (countOnly) {
                step += 6;
            } else if (!fullPhase) {
                int slot = buffIndex;
                TimerState buff = TimerState.obtain();
                // Slots 0–5 get kinds 107–112. Their phase is the tile start phase plus 4.
                buff.setKind(107 + buffIndex);
                buff.setPhase(TileData.startPhases[slot] + 4);
                buff.setLimit(TileData.limits[slot]);
                if (TileData.soundEnds[slot] != -1) buff.setSoundEnd(TileData.soundEnds[slot]);
                if (TileData.endSounds[slot] != -1) buff.setEndSound(TileData.endSounds[slot]);
                buff.setState(0);
                buffs[slot] = buff;
                if (++buffIndex == 6) fullPhase = true;
                return 0;
            }
        }

        if (!flag) {
            if (countOnly) {
                step += 29;
            } else if (!doneFlag) {
                // Item buffs fill slots 6–34 with kinds 113–141, reading TileData at the slot
                // index.
                int index = 6 + itemIndex;
                TimerState buff = TimerState.obtain();
                buff.setKind(113 + itemIndex);
                buff.setLimit(TileData.limits[index]);
                if (index == 18) buff.setStartSound(104);
                if (TileData.endSounds[index] != -1) buff.setEndSound(TileData.endSounds[index]);
                if (TileData.soundIds[index] != -1) buff.setSoundId(TileData.soundIds[index]);
                if (TileData.spriteIds[index] != -1)
                    buff.setTarget(FontRenderer.loadImage(TileData.spriteIds[index], false));
                else
                    buff.setTarget(FontRenderer.loadImage(65731, false));

                // Phase types 3, 2, 1 and 0 add 1, 2, 3 and 4. Any other type keeps the start
                // phase. For example, start 10 with type 1 gives 13.
                byte phaseType = TileData.phaseOffsets[index];
                int phase = TileData.startPhases[index];
                if (phaseType == 3) phase += 1;
                else if (phaseType == 2) phase += 2;
                else if (phaseType == 1) phase += 3;
                else if (phaseType == 0) phase += 4;
                buff.setPhase(phase);

                buff.setState(1);
                buffs[index] = buff;
                if (++itemIndex == 29) {
                    doneFlag = true;
                    TileData.completeInventory();
                }
                return 0;
            }
        }

        if (flag || !flag) {
            if (countOnly) {
                step++;
            } else if (world == null) {
                world = new GameWorld(scriptRef);
                TileData.startPanel();
                return 0;
            }
            if (countOnly) {
                // Each world update counts as one step, up to the size GameWorld reports as
                // required.
                step += GameWorld.computeRequiredSize(true);
            } else if (!world.isDone()) {
                world.update(true, true);
                if (world.isDone()) TileData.finishPanel();
                return 0;
            }
        }

        // The extra 1 is the final activation step below.
        if (countOnly) return step + 1;

        if (flag) IdGenerator.reset();
        active = true;
        if (!flag) pending = true;
        return 0;
    }

    /**
     * A linear scan returns the first slot whose kind matches. It returns null if none match or
     * the table has not been built.
     */
    public static TimerState findBuff(int id) {
        if (buffs != null) {
            for (int i = 0; i < buffs.length; i++) {
                TimerState buff = buffs[i];
                if (buff != null && id == buff.getKind()) return buff;
            }
        } else {
            System.out.println("WARNING: Finding Buffs when smBuffs == null");
        }
        return null;
    }

    /**
     * world must already exist. A unit loaded here gets elapsed 1, which starts the timer
     * tickItems advances, and it receives a fresh level from IdGenerator on every call.
     */
    public static GameUnit prepareItem(int id) {
        int single = 1;
        GameUnit unit = world.getUnits().findObjectByType(id);
        if (unit != null) {
            if (!unit.isLoaded()) {
                unit.load();
                unit.setElapsed(1);
            }
            unit.setLevel(IdGenerator.next(unit.getKind()));
            unit.setHidden(false);
            return unit;
        }
        return null;
    }

    public static void tickItems(int delta) {
        GameObjectController list = world.getUnits();
        for (int i = 0; i < list.getCount(); i++) {
            GameUnit unit = list.getObject(i);
            int e = unit.getElapsed();
            if (e > 0) {
                // The check runs before adding delta, so a unit is unloaded on the tick after it
                // passes 120000. For example, 119990 plus 20 gives 120010, and the next tick
                // unloads it. Elapsed 0 leaves a unit untracked.
                if (e > 120000) {
                    unit.unload();
                    unit.setElapsed(0);
                } else {
                    unit.setElapsed(e + delta);
                }
            }
        }
    }
}
