/*
 * A pooled timer effect that advances elapsed toward limit on each tick. Through ActionHandler it
 * runs optional action ids when started, when the limit is reached and when a sound is played; -1
 * marks an unset action. obtain and recycle manage a growable free pool. saveTo and loadFrom
 * persist only the stopped flag and the clock.
 */
package unnamed;

public final class TimerState {
    private int state;
    private int kind;
    private int phase;
    private int startSound;
    private int endSound;
    private int sideA;
    private int soundId;
    private int soundAlt;
    private int soundEnd;
    private boolean stopped;
    private int limit;
    private int elapsed;
    private Image2 target;
    private boolean skipNext;
    private static TimerState[] pool;
    private static int poolSize = 0;

    private TimerState() {
        reset();
    }

    private void reset() {
        state = 0;
        kind = 0;
        phase = 0;
        startSound = -1;
        endSound = -1;
        sideA = -1;
        soundId = -1;
        soundAlt = -1;
        soundEnd = -1;
        stopped = false;
        limit = 0;
        elapsed = 0;
        target = null;
        skipNext = false;
    }

    public final void tick(int i) {
        // Nothing to do once stopped.
        if (stopped) {
            return;
        }

        // Skip one tick when requested.
        if (skipNext) {
            // skipNext swallows exactly one tick, even one that would have finished the timer.
            skipNext = false;
            return;
        }

        // Still running?
        if (elapsed < limit || limit <= 0) {
            // Update clock.
            if (kind != 111 && kind != 108) {
                elapsed += i;
            } else if (GameFlow.isCheatEntered() &&
                    CityScreen.isCheatToggled()) {
                elapsed += (int) ((float) i * 10.0F);
            } else {
                elapsed += i;
            }

            // Finished by clock?
            if (elapsed >= limit && limit > 0) {
                // Run the expiry action if present.
                if (soundEnd != -1) {
                    // The expiry action runs with this timer as the event and may change elapsed,
                    // which is why the limit is checked again.
                    ActionHandler.setEvent(this);
                    ActionHandler.drawOp(soundEnd);
                }

                // Stop unless the action moved the clock back.
                if (elapsed >= limit) {
                    playEndSound();
                    stopped = true;
                }
            } else if (elapsed < 0) {
                // Negative elapsed is clamped only on ticks that did not finish the timer.
                elapsed = 0;
            }
        }
    }

    public final void skipNext() {
        skipNext = true;
    }

    public final void setTarget(Image2 target) {
        this.target = target;
    }

    public final void stop() {
        stopped = true;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final void playStartSound() {
        if (startSound != -1) {
            ActionHandler.setEvent(this);
            ActionHandler.drawOp(startSound);
        }
    }

    public final void playEndSound() {
        if (endSound != -1) {
            ActionHandler.setEvent(this);
            ActionHandler.drawOp(endSound);
        }
    }

    public final void playSound(int dx, int dy, int mode) {
        if (soundId != -1) {
            // Passes dx, dy and target to ActionHandler, and kind as the mode, before running
            // soundId.
            ActionHandler.setPosition(dx, dy, target);
            ActionHandler.setMode(kind);
            ActionHandler.setEvent(this);
            ActionHandler.drawOp(soundId);
        }
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final void setStartSound(int startSound) {
        this.startSound = startSound;
    }

    public final void setEndSound(int endSound) {
        this.endSound = endSound;
    }

    public final void setSoundId(int soundId) {
        this.soundId = soundId;
    }

    public final void setSoundAlt(int soundAlt) {
        this.soundAlt = soundAlt;
    }

    public final void setSoundEnd(int soundEnd) {
        this.soundEnd = soundEnd;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getKind() {
        return kind;
    }

    public final int getPhase() {
        return phase;
    }

    public final int getSoundAlt() {
        return soundAlt;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getElapsed() {
        return elapsed;
    }

    public final void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public final Image2 getTarget() {
        return target;
    }

    public final DataStream saveTo(DataStream out) {
        out.writeBoolean(stopped);
        out.writeInt(elapsed);
        out.writeInt(limit);
        return out;
    }

    public final DataStream loadFrom(DataStream in) {
        // A false flag leaves stopped as it was; only true sets it. Fields are read in the order
        // saveTo writes them.
        if (in.readBoolean()) {
            stopped = true;
        }

        elapsed = in.readInt();
        limit = in.readInt();
        return in;
    }

    public final boolean applyTo(GameUnit target) {
        // Returns whatever ActionHandler decides after binding this timer as the event and the
        // unit as the item.
        ActionHandler.setEvent(this);
        ActionHandler.setItem(target);
        return ActionHandler.handleAction(target, this);
    }

    public static TimerState copyState(TimerState src, TimerState dst) {
        // Copies the settings and the clock but not stopped or skipNext, which dst keeps.
        dst.state = src.state;
        dst.kind = src.kind;
        dst.phase = src.phase;
        dst.startSound = src.startSound;
        dst.endSound = src.endSound;
        dst.sideA = src.sideA;
        dst.soundId = src.soundId;
        dst.soundAlt = src.soundAlt;
        dst.soundEnd = src.soundEnd;
        dst.limit = src.limit;
        dst.elapsed = src.elapsed;
        dst.target = src.target;
        return dst;
    }

    public static TimerState obtain() {
        // Pooled instances are reset, so they come back like new ones.
        if (pool != null && poolSize != 0) {
            TimerState effect;
            (effect = pool[--poolSize]).reset();
            return effect;
        } else {
            return new TimerState();
        }
    }

    public static void recycle(TimerState effect) {
        // The pool starts at 32 slots and doubles when full: the 33rd recycle grows it to 64. The
        // caller must stop using an instance once it is handed back.
        if (pool == null) {
            // Allocate first pool array.
            pool = new TimerState[32];
        } else if (poolSize == pool.length) {
            // Increase capacity of pool array.
            int length = pool.length;
            TimerState[] grown = new TimerState[length << 1];
            System.arraycopy(pool, 0, grown, 0, length);
            pool = grown;
        }

        // Add state to free pool.
        pool[poolSize] = effect;
        poolSize++;
    }
}
