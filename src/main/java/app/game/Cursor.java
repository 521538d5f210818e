package app.game;

public abstract class Cursor {
	public int index = 0, pendingIndex = -1, idleTicks;

	// applies a pending index change, otherwise counts idle ticks
	public void moveNext() {
		onTick();
		// A pendingIndex of -1 means no change is queued. The field is cleared before setIndex, so
		// a request made inside setIndex survives to the next tick.
		if (pendingIndex != -1) {
			int temp = pendingIndex;
			pendingIndex = -1;
			setIndex(temp);
			// index is written after setIndex, so setIndex still sees the old value in the field.
			index = temp;
			idleTicks = 0;
			System.currentTimeMillis();
		} else {
			idleTicks++;
		}
	}

	public abstract void setIndex(int index);

	public abstract void onTick();
}
