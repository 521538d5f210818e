/*
 * Pooled game object driven by a byte behavior code: obtain hands out a reset instance from a
 * static free list, and recycle returns it after releasing its animations. Each update call ticks
 * the attached timed abilities, advances the behavior state machine and counts down the timer.
 * refreshScreenPos sets the updated flag that applyEffects and draw require before they call the
 * abilities with screen coordinates and draw the current animation. Animations are built lazily by
 * load from spriteData and chosen per behavior by animationFor, and writeState and readState
 * serialize the same fields in the same order.
 */
package unnamed;

public final class GameUnit {
    /**
     * Unit category set once by obtain; several kinds get their own defaults in obtain and their
     * own branches in update, isMobile and isCombatant.
     */
    private byte kind;
    private int mode;
    private int level;
    /**
     * Behavior code read by update, animationFor and isInactive; changeBehavior also switches the
     * animation and resets elapsed, while setBehavior only writes the raw value.
     */
    private byte behavior;
    /**
     * Time accumulated in the current behavior from update's argument; changeBehavior and
     * setActive(true) reset it to zero.
     */
    private int elapsed;
    /**
     * Countdown that acts once, when update takes it from above zero to zero or below; obtain sets
     * -1 so it stays off, except kind 3 which starts at 20000.
     */
    private int timer;
    /**
     * Countdown used while behavior is 3, reloaded from duration each time changeBehavior(3) runs.
     */
    private int remaining;
    private int reward;
    /**
     * When set, update still ticks abilities but skips elapsed, the behavior switch and the timer.
     */
    private boolean paused;
    private int extra;
    private int tileY;
    private int tileX;
    private int speed;
    private int xp;
    private int duration;
    private int price;
    private int defense;
    /**
     * Compared against the value obtain assigns; any other value makes draw apply it to the canvas
     * and restore the previous tint afterwards.
     */
    private int tint;
    private boolean hidden;
    private boolean active;
    private boolean selectable;
    private boolean revealed;
    private boolean persistent;
    private boolean flagged;
    private float posX;
    private float posY;
    private int cellX;
    private int cellY;
    private int owner;
    private int team;
    private int bonusPercent;
    private int player;
    private int baseValue;
    private int count;
    private int channelTime;
    private int targetId;
    private int sightRange;
    private int attackRange;
    private int stacks;
    private int requiredLevel;
    private int spawnIndex;
    /**
     * Timed states kept in ascending phase order; only the first abilityCount entries are valid,
     * and stopped entries stay until update compacts them.
     */
    private TimerState[] abilities;
    private int abilityCount;
    private int[][] spriteData;
    private SpriteAnimation currentAnimation;
    /**
     * Current animation frame, advanced by draw from pendingTicks and wrapped at the animation's
     * sprite width.
     */
    private int frameIndex;
    /**
     * Set by refreshScreenPos only when a screen position was computed; draw and applyEffects
     * return without it, and changeBehavior(0) clears it.
     */
    private boolean updated;
    private SpriteAnimation standAnimation;
    private SpriteAnimation attackAnimation;
    private SpriteAnimation runAnimation;
    private SpriteAnimation deathAnimation;
    /**
     * -1 until a caller assigns a layer; obtain leaves layer and slot untouched, so a pooled unit
     * keeps its previous values until copyFrom or the setters change them.
     */
    private int layer = -1;
    private int slot = -1;
    private GameWorld world;
    private PlotCell pendingOrder;
    private boolean loaded;
    /**
     * Scratch table shared by every instance; load fills it and empties it again before returning,
     * so it holds no references between calls.
     */
    private static SpriteAnimation[] animSlots = new SpriteAnimation[8];
    /**
     * True while update is ticking abilities, so addAbility marks anything added in that window
     * with skipNext.
     */
    private boolean updating = false;
    /**
     * Frames queued by addTicks and consumed by the next draw.
     */
    private int pendingTicks;
    private int screenX;
    private int screenY;
    /**
     * Free list used as a stack: obtain pops from poolSize - 1 and recycle pushes; the array is
     * created on the first recycle with 32 slots and doubled when full.
     */
    private static GameUnit[] pool;
    private static int poolSize = 0;

    /**
     * Private: instances come from obtain, which sets the per-unit defaults after either this
     * constructor or a pop from the pool.
     */
    private GameUnit() {
        abilities = new TimerState[4];
        abilityCount = 0;
    }

    public final void setWorld(GameWorld gameWorld) {
        this.world = gameWorld;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void load() {
        // Calling load again while loaded is a no-op, so setSpriteData (which unloads on a change)
        // is the way to force a rebuild.
        if (this.loaded) {
            return;
        }
        if (this.spriteData != null) {
            // Builds up to 8 slots in order; slot 0 is built first so later slots can share its
            // instance.
            for (int loop = 0; loop < 8; loop++) {
                // A missing, null or empty row falls back to slot 0; for slot 0 itself this copies
                // the null left in the scratch table, so it stays null.
                if (loop >= this.spriteData.length || this.spriteData[loop] == null || this.spriteData[loop].length == 0) {
                    animSlots[loop] = animSlots[0];
                } else if (this.spriteData[loop][0] == -1) {
                    // -1 marks a slot that reuses the first animation
                    if (loop == 0) {
                        animSlots[0] = null;
                    } else {
                        animSlots[loop] = animSlots[0];
                    }
                } else {
                    animSlots[loop] = null;
                    animSlots[loop] = new SpriteAnimation(this.spriteData[loop]);
                }
            }
            // Only slots 0, 1, 3 and 4 are kept, as stand, attack, death and run, in that order of
            // spriteData rows.
            this.standAnimation = animSlots[0];
            this.attackAnimation = animSlots[1];
            this.deathAnimation = animSlots[3];
            this.runAnimation = animSlots[4];
            // Picks the animation for whatever behavior the unit already has, without resetting
            // its frame.
            this.currentAnimation = animationFor(this.behavior);
        } else {
            // Without sprite data the unit is cleared of animations, yet loaded is still set
            // below, so isLoaded reports true with no animation to draw.
            unload();
        }
        // Empty the shared scratch table so it does not keep this unit's animations reachable.
        for (int loop = 0; loop < animSlots.length; loop++) {
            animSlots[loop] = null;
        }
        this.loaded = true;
    }

    public final void unload() {
        // Releases each of the four owned animations and nulls it; currentAnimation only points at
        // one of them, so it is just cleared.
        if (this.standAnimation != null) {
            this.standAnimation.release();
            this.standAnimation = null;
        }
        if (this.attackAnimation != null) {
            this.attackAnimation.release();
            this.attackAnimation = null;
        }
        if (this.runAnimation != null) {
            this.runAnimation.release();
            this.runAnimation = null;
        }
        if (this.deathAnimation != null) {
            this.deathAnimation.release();
            this.deathAnimation = null;
        }
        this.currentAnimation = null;
        this.loaded = false;
    }

    /**
     * Switches to the animation for b only when one exists and differs from the current one,
     * restarting it at frame 0 and dropping queued ticks; an unchanged animation keeps playing
     * where it was.
     */
    public final void changeBehavior(byte b) {
        SpriteAnimation newAnim = animationFor(b);
        if (newAnim != null && newAnim != this.currentAnimation) {
            this.currentAnimation = newAnim;
            this.currentAnimation.resetFrame(0);
            this.frameIndex = 0;
            this.pendingTicks = 0;
        }
        switch (b) {
            // Behavior 0 also deactivates the unit and clears updated, so it stops updating and
            // drawing until setActive(true) and a new refreshScreenPos.
            case 0:
                this.active = false;
                this.updated = false;
                break;
            case 3:
                // Entering behavior 3 restarts its countdown from the full duration.
                this.remaining = this.duration;
                break;
        }
        this.behavior = b;
        // Every transition, including one to the same code, restarts elapsed at zero.
        this.elapsed = 0;
    }

    public final void update(int i) {
        // Inactive or idle units skip everything, including ability ticks and the timer.
        if (!this.active || this.behavior == 0) {
            return;
        }
        // addAbility refreshes an existing live entry of the same kind instead of adding a second
        // one, so asking for these buffs every tick keeps one entry each.
        if (isChanneling()) {
            addAbility(BuffManager.findBuff(134), false);
        } else if (!isBusy() && this.kind == 5) {
            addAbility(BuffManager.findBuff(123), false);
        }
        if (this.abilities != null && !isInactive()) {
            // Abilities added during the ticks below go to the end of the phase order and are
            // marked with skipNext.
            this.updating = true;
            for (int j = 0; j < this.abilityCount; j++) {
                TimerState ability = this.abilities[j];
                // The unit is registered with ActionHandler before each tick so the ability's code
                // runs against this unit.
                ActionHandler.setItem(this);
                ability.tick(i);
            }
            // drop stopped abilities and close the gaps they leave
            int removed = 0;
            // Trace for [A, B stopped, C]: at index 1 B is recycled, removed becomes 1, index
            // steps back and count drops to 2; the next pass moves C from index 2 into index 1 and
            // nulls index 2, giving [A, C].
            for (int index = 0; index < this.abilityCount; index++) {
                TimerState ability = this.abilities[index];
                if (removed > 0) {
                    this.abilities[index] = this.abilities[index + removed];
                    this.abilities[index + removed] = null;
                    ability = this.abilities[index];
                }
                // Removed entries are recycled to the TimerState pool here, so no reference to
                // them may be held elsewhere afterwards.
                if (ability.isStopped()) {
                    TimerState.recycle(ability);
                    removed++;
                    index--;
                    this.abilityCount--;
                }
            }
            this.updating = false;
        }
        if (this.paused) {
            return;
        }
        this.elapsed += i;
        // Re-chosen every tick, so a behavior written directly through setBehavior or copyFrom
        // still gets its animation here.
        this.currentAnimation = animationFor(this.behavior);
        SpriteAnimation anim = this.currentAnimation;
        switch (this.behavior) {
            case 2:
                // The animation's sprite width serves as its length in elapsed units; with no
                // animation the state ends on the first tick.
                if (anim == null || this.elapsed >= anim.getSpriteWidth()) {
                    // Kind 1 is handed to world handler 11 and stays in behavior 2; every other
                    // kind goes idle.
                    if (this.kind == 1) {
                        this.world.addToHandler(11, this);
                        break;
                    } else {
                        changeBehavior((byte) 0);
                        break;
                    }
                }
                break;
            case 3:
                // The countdown only runs once Tutorial reports finished, and only decreases while
                // isBusy holds.
                if (Tutorial.isFinished()) {
                    if (isBusy()) {
                        if (GameFlow.isCheatEntered() && CityScreen.isCheatToggled()) {
                            // With both cheat flags set the countdown runs ten times faster: i =
                            // 16 removes 160.
                            this.remaining -= (int) (i * 10.0f);
                        } else {
                            this.remaining -= i;
                        }
                        int levelDelay = BoardController2.delayForLevel(Rules.getLevel());
                        int durationSeconds = this.duration / 1000;
                        int remainingSeconds = this.remaining / 1000;
                        // Example: levelDelay 10, speed 150, duration 600000 and remaining 300000
                        // give 10*150/100 = 15, times 600/60 = 10, times 300/600 = 0.5, so reward
                        // 75; durations under 60 seconds give 0 through the integer division.
                        this.reward = (int) (levelDelay * this.speed / 100.0f * (durationSeconds / 60) * ((float) remainingSeconds / durationSeconds));
                        if (this.reward < 0) {
                            this.reward = 0;
                        }
                    }
                    // Once the countdown reaches zero the unit moves to behavior 4, which the next
                    // tick resolves.
                    if (this.remaining <= 0) {
                        changeBehavior((byte) 4);
                        break;
                    }
                }
                break;
            case 4:
                // Behavior 4 lasts one tick: it resets the sprite, grants the mode's buff or calls
                // MenuPanel, then returns to behavior 1.
                SpriteTable.resetSprite(0, this);
                if (this.mode == 1) {
                    addAbility(BuffManager.findBuff(138), false);
                }
                if (this.mode == 4) {
                    MenuPanel.addToItems(this.player);
                    MenuPanel.computeTotalItems();
                } else if (this.mode == 2) {
                    addAbility(BuffManager.findBuff(107), false);
                }
                changeBehavior((byte) 1);
                break;
            case 100:
                // Repeats behavior 100 every stacks units of elapsed and carries the overshoot:
                // stacks 1000 with elapsed going from 990 to 1010 restarts with elapsed 10; stacks
                // of 0 never repeats.
                if (this.stacks > 0 && this.elapsed >= this.stacks) {
                    int remainder = this.elapsed - this.stacks;
                    // The animation is unchanged, so changeBehavior keeps the frame and only
                    // resets elapsed, which the next line overwrites.
                    changeBehavior((byte) 100);
                    this.elapsed = remainder;
                    break;
                }
                break;
        }
        // A timer at zero or below, such as obtain's -1, is ignored here.
        if (this.timer > 0) {
            this.timer -= i;
            if (this.timer <= 0) {
                // These kinds simply go idle when their timer expires.
                if (this.kind == 3 || this.kind == 6 || this.kind == 8) {
                    changeBehavior((byte) 0);
                    return;
                }
                if (this.kind == 6 || this.kind == 8) {
                    new Exception("[ERROR] Trigger cannot use behaviorDie()").printStackTrace();
                    return;
                }
                // Other kinds are reported to world handler 3, unpaused and put into behavior 2,
                // where the rule above runs after the attack animation's length.
                this.world.addToHandler(3, this);
                this.paused = false;
                changeBehavior((byte) 2);
            }
        }
    }

    /**
     * Frames queued while inactive are discarded; draw applies the queued total at once.
     */
    public final void addTicks(int ticks) {
        if (active) {
            this.pendingTicks += ticks;
        }
    }

    public final void refreshScreenPos(Camera camera) {
        // updated is cleared first, so a unit that fails the check is skipped by draw and
        // applyEffects this frame.
        this.updated = false;
        if (this.behavior != 0 && this.active && this.currentAnimation != null) {
            computeScreenPos(camera);
            this.updated = true;
        }
    }

    public final void computeScreenPos(Camera camera) {
        // Converts the world position through the camera with no activity checks; refreshScreenPos
        // is the guarded entry point.
        screenX = camera.toScreenX(posX);
        screenY = camera.toScreenY(posY);
    }

    public final int getScreenX() {
        return screenX;
    }

    public final void applyEffects() {
        // Nothing runs before refreshScreenPos succeeds, with no abilities, or in behavior 5.
        if (!updated || abilityCount == 0 || behavior == 5) {
            return;
        }
        if (abilities != null && !isInactive()) {
            for (int loop = 0; loop < abilityCount; loop++) {
                TimerState effect = abilities[loop];
                // Only entries in state 1 are considered; the first such entry with phase outside
                // [0, 1) ends the whole method, so later entries are not called.
                if (effect.getState() == 1) {
                    if (effect.getPhase() < 0 || effect.getPhase() >= 1) {
                        return;
                    }
                    ActionHandler.setItem(this);
                    // These calls use the plain screen position, without the tile offset draw
                    // adds.
                    effect.playSound(screenX, screenY, player);
                }
            }
        }
    }

    public final void draw(Renderer gameCanvas) {
        if (!updated) {
            return;
        }
        SpriteAnimation anim = this.currentAnimation;
        int dx = this.screenX;
        int dy = this.screenY;
        // Half of tileX*16, so tileX 2 yields a camera offset for 16 world units; tileY is
        // converted with the alternate camera helper.
        int offsetX = Camera.floatToInt((float) ((this.tileX << 4) >> 1));
        int offsetY = Camera.floatToIntAlt((float) ((this.tileY << 4) >> 1));
        if (this.currentAnimation != null) {
            // The current frame is applied before advancing, so queued ticks show from the next
            // draw: width 8, frame 6 and 3 ticks give frame (6+3)%8 = 1.
            this.currentAnimation.applyFlags(this.frameIndex);
            this.frameIndex += this.pendingTicks;
            this.frameIndex %= this.currentAnimation.getSpriteWidth();
            this.pendingTicks = 0;
        }
        // abilities are sorted by phase: phase 1 goes below the tint, phase 2 inside it
        int index = 0;
        if (this.abilities != null && this.abilityCount > 0 && !isInactive() && this.behavior != 5) {
            // Walks the phase-sorted list from the start: phases below 1 are skipped, phase 1
            // entries are called, and the loop stops at the first phase of 2 or more, leaving
            // index there for the next pass.
            while (index < this.abilityCount) {
                TimerState ability = this.abilities[index];
                if (ability.getPhase() >= 1) {
                    if (ability.getPhase() >= 2) {
                        break;
                    }
                    ActionHandler.setItem(this);
                    ability.playSound(dx + offsetX, dy + offsetY, this.player);
                }
                index++;
            }
        }
        boolean effectDrawn = false;
        int clipX = gameCanvas.getClipX();
        int clipY = gameCanvas.getClipY();
        // Clip and tint are saved so they can be restored if the tint or an ability changed them.
        int oldColor = gameCanvas.getTint();
        int clipWidth = gameCanvas.getClipWidth();
        int clipHeight = gameCanvas.getClipHeight();
        if (this.tint != -8355712) {
            effectDrawn = true;
            gameCanvas.setTint(this.tint);
        }
        if (this.abilities != null && this.abilityCount > 0 && !isInactive() && this.behavior != 5) {
            // Continues from where the first pass stopped and calls entries with phases in [2, 3);
            // any such call marks the canvas for restoring.
            while (index < this.abilityCount) {
                TimerState ability = this.abilities[index];
                if (ability.getPhase() < 2 || ability.getPhase() >= 3) {
                    break;
                }
                effectDrawn = true;
                ActionHandler.setItem(this);
                ability.playSound(dx + offsetX, dy + offsetY, this.player);
                index++;
            }
        }
        // The unit's own sprite is drawn after the lower-phase abilities, and phases of 3 and
        // above are left for drawTop.
        anim.draw(dx, dy, this.player);
        if (effectDrawn) {
            // Restoration happens only when this method changed something, so the canvas state is
            // untouched for units with the default tint and no phase-2 entries.
            gameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
            gameCanvas.setTint(oldColor);
        }
    }

    public final void drawTop() {
        int dx = this.screenX;
        int dy = this.screenY;
        int offsetX = Camera.floatToInt((float) ((this.tileX << 4) >> 1));
        int offsetY = Camera.floatToIntAlt((float) ((this.tileY << 4) >> 1));
        // Unlike draw, this does not check updated, so it uses whatever screen position was last
        // computed.
        if (this.abilities != null && !isInactive() && this.behavior != 5) {
            for (int index = 0; index < this.abilityCount; index++) {
                // Phases of 3 and above are called here; kind 123 is skipped while the unit is
                // channeling.
                if (this.abilities[index].getPhase() >= 3 && (!isChanneling() || this.abilities[index].getKind() != 123)) {
                    ActionHandler.setItem(this);
                    this.abilities[index].playSound(dx + offsetX, dy + offsetY, this.player);
                }
            }
        }
    }

    public final void startGather() {
        // Entering behavior 3 reloads remaining from duration, which update then counts down.
        changeBehavior((byte) 3);
    }

    public final void startConstruct() {
        changeBehavior((byte) 5);
    }

    public final boolean isTargetableAt(int cellX, int cellY) {
        // The result depends only on kind and abilities: only kind 5 can return true, and only
        // when some ability's applyTo accepts this unit.
        if (isInactive()) {
            return false;
        }
        switch (this.kind) {
            case 5:
                if (this.abilities != null) {
                    for (int loop = 0; loop < this.abilityCount; loop++) {
                        if (this.abilities[loop] != null && this.abilities[loop].applyTo(this)) {
                            return true;
                        }
                    }
                    return false;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isInactive() {
        // Behaviors 0 and 2 are the states in which abilities neither tick, apply nor draw.
        return this.behavior == 2 || this.behavior == 0;
    }

    public final void stop() {
        changeBehavior((byte) 0);
    }

    public final boolean isIdle() {
        return this.behavior == 0;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean z) {
        this.paused = z;
    }

    public final boolean isSynced() {
        return this.updated;
    }

    public final TimerState addAbility(TimerState ability) {
        return addAbility(ability, false);
    }

    public final TimerState addAbility(TimerState ability, boolean returnNew) {
        // A null ability, as findBuff may return, is ignored and yields null.
        if (ability == null) {
            return null;
        }
        // Kind 135 first adds or stops kind 133 depending on whether the sign slot for targetId is
        // free.
        if (ability.getKind() == 135) {
            if (SignSet.isFreeSlot(SignSet.signIndexOf(this.targetId))) {
                addAbility(BuffManager.findBuff(133), false);
            } else {
                removeAbility(133);
            }
        }
        if (this.abilities == null) {
            this.abilities = new TimerState[4];
            this.abilityCount = 0;
        } else {
            for (int loop = 0; loop < this.abilityCount; loop++) {
                TimerState effect = this.abilities[loop];
                // A live entry of the same kind only takes over the new limit; stopped entries
                // waiting for compaction do not count, so a new copy is added beside them.
                if (!effect.isStopped() && effect.getKind() == ability.getKind()) {
                    effect.setLimit(ability.getLimit());
                    // returnNew makes the caller get back the template it passed rather than the
                    // existing entry.
                    return returnNew ? ability : effect;
                }
            }
        }
        // The list holds pooled copies, never the template itself, so templates from BuffManager
        // are not changed by ticking.
        TimerState newEffect = TimerState.obtain();
        TimerState.copyState(ability, newEffect);
        if (this.updating) {
            newEffect.skipNext();
        }
        if (this.abilities.length == this.abilityCount) {
            // Capacity doubles when full, for example from 4 to 8 on the fifth entry.
            TimerState[] temp = new TimerState[this.abilityCount << 1];
            System.arraycopy(this.abilities, 0, temp, 0, this.abilityCount);
            this.abilities = temp;
        }
        // insert keeping the list sorted by phase
        this.abilities[this.abilityCount] = newEffect;
        // Insertion sort step that moves the new entry left past strictly larger phases only, so
        // it lands after equal phases: phases [0, 1, 3] plus a new 1 become [0, 1, 1, 3].
        for (int loop = this.abilityCount - 1; loop >= 0 && newEffect.getPhase() < this.abilities[loop].getPhase(); loop--) {
            this.abilities[loop + 1] = this.abilities[loop];
            this.abilities[loop] = newEffect;
        }
        this.abilityCount++;
        ActionHandler.setItem(this);
        newEffect.playStartSound();
        return newEffect;
    }

    public final void removeAbility(int abilityKind) {
        if (this.abilities == null) {
            return;
        }
        // Only the first live entry of that kind is stopped; it stays in the array until update
        // compacts it, and with no match nothing happens.
        for (int loop = 0; loop < this.abilityCount; loop++) {
            TimerState effect = this.abilities[loop];
            if (effect.getKind() == abilityKind && !effect.isStopped()) {
                ActionHandler.setItem(this);
                effect.playEndSound();
                effect.stop();
                return;
            }
        }
    }

    public final TimerState findAbility(int abilityKind) {
        // Returns the first entry of that kind even if it is already stopped, or null if none.
        for (int loop = 0; loop < this.abilityCount; loop++) {
            TimerState ability = this.abilities[loop];
            if (ability.getKind() == abilityKind) {
                return ability;
            }
        }
        return null;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int i) {
        this.mode = i;
    }

    public final void setLevel(int i) {
        this.level = i;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setBehavior(byte b) {
        this.behavior = b;
    }

    public final byte getBehavior() {
        return this.behavior;
    }

    public final int getElapsed() {
        return this.elapsed;
    }

    public final void setElapsed(int i) {
        this.elapsed = i;
    }

    public final void setTimer(int i) {
        this.timer = i;
    }

    public final int getExtra() {
        return this.extra;
    }

    public final void setExtra(int i) {
        this.extra = i;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final void setTileY(int i) {
        this.tileY = i;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final void setTileX(int i) {
        this.tileX = i;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final void setSpeed(int i) {
        this.speed = i;
    }

    public final int getXp() {
        return this.xp;
    }

    public final void setXp(int i) {
        this.xp = i;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final void setDuration(int i) {
        this.duration = i;
    }

    public final int getRemaining() {
        return this.remaining;
    }

    public final void setRemaining(int i) {
        this.remaining = i;
    }

    public final void updateReward() {
        int levelDelay = BoardController2.delayForLevel(Rules.getLevel());
        int durationSeconds = this.duration / 1000;
        // Same formula as the countdown in update with the remaining fraction equal to one, which
        // gives the reward for the full duration.
        this.reward = (int) (levelDelay * this.speed / 100.0f * (durationSeconds / 60) * ((float) durationSeconds / durationSeconds));
        if (this.reward < 0) {
            this.reward = 0;
        }
    }

    public final int getReward() {
        return this.reward;
    }

    public final int getPrice() {
        return this.price;
    }

    public final void setPrice(int i) {
        this.price = i;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final void setDefense(int i) {
        this.defense = i;
    }

    public final void setTint(int i) {
        this.tint = i;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean z) {
        this.hidden = z;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean z) {
        // Only a real change acts: activating restarts elapsed, and both directions notify the
        // world's units, so world must be set first.
        if (this.active != z) {
            this.active = z;
            if (z) {
                this.elapsed = 0;
            }
            this.world.getUnits().markCameraMoved();
        }
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final void setSelectable(boolean z) {
        // Assigning only on change has the same effect as a plain store here, as no other step
        // depends on it.
        if (this.selectable != z) {
            this.selectable = z;
        }
    }

    public final void setRevealed(boolean b) {
        if (this.revealed != b) {
            this.revealed = b;
        }
    }

    public final float getPosX() {
        return this.posX;
    }

    public final float getPosY() {
        return this.posY;
    }

    public final void setPosition(float x, float y) {
        setPosX(x);
        setPosY(y);
    }

    public final void setPosX(float f) {
        this.posX = f;
        // Cell is the position divided by 16 and truncated toward zero: 37.5 gives 2, and -5 gives
        // 0.
        this.cellX = (int) (this.posX / 16);
    }

    public final void setPosY(float f) {
        this.posY = f;
        this.cellY = (int) (this.posY / 16);
    }

    public final int getOwner() {
        return this.owner;
    }

    public final void setOwner(int i) {
        this.owner = i;
    }

    public final int getTeam() {
        return this.team;
    }

    public final void setTeam(int i) {
        this.team = i;
    }

    public final int getCellX() {
        return this.cellX;
    }

    public final int getCellY() {
        return this.cellY;
    }

    public final int getBonusPercent() {
        return this.bonusPercent;
    }

    public final void setBonusPercent(int i, boolean b) {
        this.bonusPercent = i;
        // The flag notifies world handler 14; readState passes false to restore the value
        // silently.
        if (b) {
            this.world.addToHandler(14, this);
        }
    }

    public final int getPlayer() {
        return this.player;
    }

    public final void setPlayer(int i) {
        this.player = i;
    }

    public final int getValue() {
        // Mode 1 applies bonusPercent in hundredths of a percent: baseValue 5000 with bonus 2500
        // gives 5000*12500/10000 = 6250; other modes return baseValue unchanged.
        if (this.mode == 1) {
            return (this.baseValue * (10000 + this.bonusPercent)) / 10000;
        }
        return this.baseValue;
    }

    public final void setBaseValue(int i) {
        this.baseValue = i;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int i) {
        this.count = i;
    }

    public final boolean isChanneling() {
        // obtain sets channelTime to -1, so zero and negative values both mean not channeling.
        return this.channelTime > 0;
    }

    public final int getChannelTime() {
        return this.channelTime;
    }

    public final void setChannelTime(int i) {
        this.channelTime = i;
    }

    public final int getTargetId() {
        return this.targetId;
    }

    public final void setTargetId(int i) {
        this.targetId = i;
    }

    public final void setSightRange(int i) {
        this.sightRange = i;
    }

    public final void setAttackRange(int i) {
        this.attackRange = i;
    }

    public final void setStacks(int i) {
        this.stacks = i;
    }

    public final int getRequiredLevel() {
        return this.requiredLevel;
    }

    public final void setRequiredLevel(int i) {
        this.requiredLevel = i;
    }

    public final TimerState[] getAbilities() {
        return this.abilities;
    }

    public final int[][] getSpriteData() {
        return this.spriteData;
    }

    public final void setSpriteData(int[][] is) {
        // Changing the data releases the old animations first; load must be called again to build
        // the new ones.
        if (is != this.spriteData) {
            unload();
            this.spriteData = is;
        }
    }

    public final SpriteAnimation getCurrentAnimation() {
        return this.currentAnimation;
    }

    public final void setLayer(int i) {
        this.layer = i;
    }

    public final int getLayer() {
        return this.layer;
    }

    public final void setSlot(int i) {
        this.slot = i;
    }

    public final GameWorld getWorld() {
        return this.world;
    }

    public final boolean tryOrder(PlotCell order) {
        // A busy unit accepts the order without storing it and stops kind 123.
        if (isBusy()) {
            removeAbility(123);
            return true;
        }
        // An order with an index of 0 or more is kept as pending and stops kind 123; otherwise a
        // previous pending order is dropped and kind 123 is added back.
        if (order.getIndex() > -1) {
            this.pendingOrder = order;
            removeAbility(123);
            return true;
        }
        if (this.pendingOrder != null) {
            this.pendingOrder = null;
            addAbility(BuffManager.findBuff(123), false);
        }
        return false;
    }

    public final boolean isBusy() {
        // Busy means a pending order with a valid index, or a unit that isMobile rejects.
        return (this.pendingOrder != null && this.pendingOrder.getIndex() > -1) || !isMobile();
    }

    public final boolean isMobile() {
        // Kind 3 and modes 3 and 5 are never mobile, so for them isBusy always holds.
        if (this.kind == 3) {
            return false;
        }
        switch (this.mode) {
            case 3:
            case 5:
                return false;
            default:
                return true;
        }
    }

    public static final GameUnit copyFrom(GameUnit unit, GameUnit gameUnit) {
        // The target's animations are rebuilt from the source's data before any field is copied,
        // using the target's old behavior to pick the current animation.
        gameUnit.setSpriteData(unit.spriteData);
        gameUnit.load();
        // Drains the image loading queue synchronously, so the copy is ready to draw when this
        // returns.
        while (ImageCache.queueSizeOf() > 0) {
            ImageCache.loadNextQueued();
        }
        gameUnit.kind = unit.kind;
        gameUnit.mode = unit.mode;
        gameUnit.behavior = unit.behavior;
        gameUnit.elapsed = unit.elapsed;
        gameUnit.timer = unit.timer;
        gameUnit.remaining = unit.remaining;
        gameUnit.paused = unit.paused;
        gameUnit.extra = unit.extra;
        gameUnit.tileY = unit.tileY;
        gameUnit.tileX = unit.tileX;
        gameUnit.speed = unit.speed;
        gameUnit.xp = unit.xp;
        gameUnit.duration = unit.duration;
        gameUnit.price = unit.price;
        gameUnit.defense = unit.defense;
        gameUnit.tint = unit.tint;
        gameUnit.hidden = unit.hidden;
        // Active goes through its setter, which needs the target's world to be set when the value
        // changes.
        gameUnit.setActive(unit.active);
        gameUnit.setSelectable(unit.selectable);
        gameUnit.setRevealed(unit.revealed);
        gameUnit.persistent = unit.persistent;
        gameUnit.flagged = unit.flagged;
        gameUnit.setPosition(unit.posX, unit.posY);
        gameUnit.owner = unit.owner;
        gameUnit.team = unit.team;
        gameUnit.cellX = unit.cellX;
        gameUnit.cellY = unit.cellY;
        gameUnit.player = unit.player;
        gameUnit.count = unit.count;
        // The source's bonus is folded into baseValue, while the target keeps its own
        // bonusPercent.
        gameUnit.baseValue = unit.getValue();
        gameUnit.channelTime = unit.channelTime;
        gameUnit.targetId = unit.targetId;
        gameUnit.sightRange = unit.sightRange;
        gameUnit.attackRange = unit.attackRange;
        gameUnit.stacks = unit.stacks;
        gameUnit.requiredLevel = unit.requiredLevel;
        gameUnit.spawnIndex = unit.spawnIndex;
        TimerState[] sourceAbilities = unit.abilities;
        if (sourceAbilities != null) {
            // Abilities are merged through addAbility, so entries of a kind the target already has
            // only refresh its limit.
            for (int l = 0; l < unit.abilityCount; l++) {
                gameUnit.addAbility(sourceAbilities[l], false);
            }
        }
        gameUnit.layer = unit.layer;
        gameUnit.slot = unit.slot;
        gameUnit.level = unit.level;
        return gameUnit;
    }

    public final DataStream writeState(DataStream dataStream) {
        // readState must consume these values in this exact order and width.
        dataStream.writeBoolean(this.active);
        dataStream.writeByte(this.behavior);
        dataStream.writeInt(this.elapsed);
        dataStream.writeInt(this.frameIndex);
        dataStream.writeInt(this.timer);
        dataStream.writeInt(this.remaining);
        // positions are stored as fixed point with 8 fractional bits
        dataStream.writeInt((int) (this.posX * 256.0f));
        dataStream.writeInt((int) (this.posY * 256.0f));
        dataStream.writeByte(this.team);
        dataStream.writeInt(this.bonusPercent);
        dataStream.writeInt(this.reward);
        // channelTime is written only when positive, behind a presence flag.
        dataStream.writeBoolean(this.channelTime > 0);
        if (this.channelTime > 0) {
            dataStream.writeInt(this.channelTime);
        }
        dataStream.writeInt(this.player);
        dataStream.writeInt(this.baseValue);
        dataStream.writeInt(this.count);
        dataStream.writeInt(this.xp);
        dataStream.writeInt(this.defense);
        dataStream.writeByte(this.owner);
        dataStream.writeBoolean(this.paused);
        boolean hasAbilities = this.abilities != null;
        dataStream.writeBoolean(hasAbilities);
        if (hasAbilities) {
            // Each ability is written as its kind followed by its own saved data.
            dataStream.writeByte(this.abilityCount);
            for (int loop = 0; loop < this.abilityCount; loop++) {
                dataStream.writeInt(this.abilities[loop].getKind());
                dataStream = this.abilities[loop].saveTo(dataStream);
            }
        }
        return dataStream;
    }

    public final DataStream readState(DataStream dataStream) {
        // Runs the same setters as normal play, so world must be set before reading.
        setActive(dataStream.readBoolean());
        // changeBehavior applies its side effects here; the elapsed it resets is then overwritten
        // with the saved value.
        changeBehavior(dataStream.readByte());
        this.elapsed = dataStream.readInt();
        this.frameIndex = dataStream.readInt();
        this.pendingTicks = 0;
        this.timer = dataStream.readInt();
        this.remaining = dataStream.readInt();
        setPosition(dataStream.readInt() / 256.0f, dataStream.readInt() / 256.0f);
        this.team = dataStream.readByte();
        // Restores the bonus without notifying the world.
        setBonusPercent(dataStream.readInt(), false);
        this.reward = dataStream.readInt();
        if (dataStream.readBoolean()) {
            this.channelTime = dataStream.readInt();
        } else {
            this.channelTime = 0;
        }
        this.player = dataStream.readInt();
        this.baseValue = dataStream.readInt();
        this.count = dataStream.readInt();
        this.xp = dataStream.readInt();
        this.defense = dataStream.readInt();
        this.owner = dataStream.readByte();
        this.paused = dataStream.readBoolean();
        if (dataStream.readBoolean()) {
            // Live abilities are stopped with their end sound, except those whose kind equals
            // targetId; they stay in the array until update compacts them.
            if (this.abilities != null) {
                for (int loop = 0; loop < this.abilityCount; loop++) {
                    TimerState effect = this.abilities[loop];
                    if (effect.getKind() != this.targetId) {
                        ActionHandler.setItem(this);
                        effect.playEndSound();
                        effect.stop();
                    }
                }
            }
            int abilityCount = dataStream.readByte();
            for (int loop = 0; loop < abilityCount; loop++) {
                TimerState buff = BuffManager.findBuff(dataStream.readInt());
                if (buff != null) {
                    // Known kinds go through addAbility, which may return an existing live entry
                    // of that kind; that entry then loads the saved data.
                    dataStream = addAbility(buff, false).loadFrom(dataStream);
                } else {
                    // unknown ability: read it into a throwaway state to skip its data
                    TimerState fake = TimerState.obtain();
                    dataStream = fake.loadFrom(dataStream);
                    TimerState.recycle(fake);
                }
            }
        }
        // After loading, kind 134 is stopped when channelTime is not positive.
        if (!isChanneling()) {
            removeAbility(134);
        }
        return dataStream;
    }

    public final boolean isCombatant() {
        return this.kind == 5 || this.kind == 1 || this.kind == 6 || this.kind == 7;
    }

    private SpriteAnimation animationFor(int b) {
        switch (b) {
            case 1:
            case 5:
                // Behaviors 1 and 5 use stand below a baseValue of 6000 and run at 6000 or above,
                // using baseValue without the bonus.
                if (this.baseValue < 6000) {
                    return this.standAnimation;
                }
                return this.runAnimation;
            case 2:
                return this.attackAnimation;
            case 3:
            case 4:
                return this.deathAnimation;
            default:
                return this.standAnimation;
        }
    }

    public static GameUnit obtain(byte unitKind) {
        GameUnit result;
        // Reuses the most recently recycled unit when one is available, otherwise allocates.
        if (poolSize == 0) {
            result = new GameUnit();
        } else {
            poolSize--;
            result = pool[poolSize];
            pool[poolSize] = null;
        }
        result.kind = unitKind;
        result.mode = -1;
        result.level = 0;
        result.behavior = 0;
        // With behavior cleared first, this resets elapsed and tries to switch to behavior 1's
        // animation, which after recycle is null, so the frame is kept.
        result.changeBehavior((byte) 1);
        result.timer = -1;
        result.remaining = -1;
        result.paused = false;
        result.extra = 0;
        result.tileY = 0;
        result.tileX = 0;
        result.xp = 0;
        result.duration = 0;
        // Defaults assigned to every unit before the kind-specific changes below.
        result.price = 281600;
        result.defense = 0;
        result.tint = -8355712;
        result.hidden = false;
        result.active = true;
        result.selectable = true;
        result.revealed = true;
        result.persistent = false;
        result.pendingOrder = null;
        result.flagged = false;
        result.posX = 0.0f;
        result.posY = 0.0f;
        result.owner = -1;
        result.team = -1;
        result.cellX = 0;
        result.cellY = 0;
        result.player = 0;
        result.baseValue = 0;
        result.bonusPercent = 0;
        result.count = -1;
        result.channelTime = -1;
        result.targetId = -1;
        result.sightRange = 0;
        result.attackRange = -1;
        result.stacks = 0;
        result.requiredLevel = 1;
        result.spawnIndex = 0;
        // Leftover abilities from the previous use are recycled and cleared.
        if (result.abilities != null) {
            for (int abilityIndex = 0; abilityIndex < result.abilityCount; abilityIndex++) {
                TimerState.recycle(result.abilities[abilityIndex]);
                result.abilities[abilityIndex] = null;
            }
            result.abilityCount = 0;
        } else if (unitKind == 1 || unitKind == 5 || unitKind == 3) {
            result.abilities = new TimerState[4];
            result.abilityCount = 0;
        }
        result.frameIndex = 0;
        result.updated = false;
        // The world is cleared, so callers must call setWorld before using setActive, update or
        // readState.
        result.world = null;
        switch (unitKind) {
            case 3:
                result.timer = 20000;
                result.revealed = false;
                result.persistent = true;
                break;
            case 5:
                result.selectable = false;
                break;
            case 6:
            case 7:
                result.selectable = false;
                result.persistent = true;
                // Kinds 6 and 7 start in behavior 100, whose elapsed cycle update repeats.
                result.changeBehavior((byte) 100);
                break;
            case 8:
                result.selectable = false;
                result.persistent = true;
                result.revealed = false;
                // Kind 8 starts inactive, so update skips it until something activates it.
                result.active = false;
                break;
        }
        return result;
    }

    public static void recycle(GameUnit unit) {
        if (unit == null) {
            return;
        }
        if (pool == null) {
            pool = new GameUnit[32];
        } else if (poolSize == pool.length) {
            GameUnit[] temp = new GameUnit[pool.length << 1];
            System.arraycopy(pool, 0, temp, 0, pool.length);
            pool = temp;
        }
        // Animations are released before pooling; spriteData is kept, so a later load on the
        // reused unit rebuilds from it.
        unit.unload();
        unit.world = null;
        pool[poolSize] = unit;
        poolSize++;
    }
}
