/*
 * Loads a sprite from a numbered data stream and draws it by time, as a sequence of segments that
 * each last a length of time units, with optional keyframe tracks over the whole duration. The
 * constructor reads the header, segment ids, lengths, optional coordinates and tracks, then
 * segment data, and finally points alias segments at their targets. drawSegment maps a time to a
 * segment and a local time.
 */
package unnamed;

public final class SpriteSet {
	private int originX, originY, boundsRight, boundsBottom;
	private SpriteData[] segments;

	private int[] segmentLengths, segmentOffsets, segmentIds;
	private int totalLength = Integer.MAX_VALUE;

	private boolean cyclic, mirrored;

	private Keyframes[] tracks;
	private int startX, startY, endX, endY;

	private boolean enabled = true;

	private static final int[] emptySegmentOffsets = new int[1];
	private static final int[] fullLengthTable = { Integer.MAX_VALUE };

	private static SpriteData[] sharedSegments;

	/**
	 * An initMode of -1 builds a placeholder with one endless segment; the segment array is
	 * static, so every such set shares one SpriteData.
	 */
	public SpriteSet(int initMode, boolean isMulti) {
		if (initMode == -1) {
			if (sharedSegments == null) {
				sharedSegments = new SpriteData[1];
				sharedSegments[0] = new SpriteData(true, this);
			}

			segments = sharedSegments;
			segmentLengths = fullLengthTable;
			segmentOffsets = segmentIds = emptySegmentOffsets;

			return;
		}

		if (!isMulti) {
			ImageCache.resetQueueHead();
		}
		DataStream data = Screen.openStream(initMode);

		// Bit 0 of the first byte selects signed 16-bit coordinates instead of byte-sized ones;
		// bit 1 selects 16-bit segment lengths instead of one unsigned byte each.
		int version = data.readUnsignedByte(), traitCount,
				shortValues = version & 0x1,
				fullRange = (version & 0x2) == 0 ? 1 : 0;

		int count = data.readUnsignedByte();
		segmentLengths = new int[count];
		segmentOffsets = new int[count];

		if (count > 1)
			segmentIds = new int[count];

		segments = new SpriteData[count];

		cyclic = data.readBoolean();
		mirrored = data.readBoolean();

		if (shortValues == 0) {
			originX = data.readByte();
			originY = data.readByte();

			boundsRight = data.readUnsignedByte();
			boundsBottom = data.readUnsignedByte();
		} else {
			originX = data.readShort();
			originY = data.readShort();

			boundsRight = data.readShort();
			boundsBottom = data.readShort();
		}

		traitCount = data.readUnsignedByte();

		// create the segments that are not shared with another one
		for (int i = 0; i < count; i++) {
			traitCount = data.readUnsignedByte();

			if (count > 1) {
				segmentIds[i] = traitCount;
			}

			// An id of 0xFF, or a single-segment set, means the segment has its own data and gets
			// a SpriteData here; other ids name the segment it reuses.
			if (!hasSegment(i)) {
				segments[i] = new SpriteData(false, this);
			}
		}

		int auxWord = 0;
		int offset = 0;
		boolean flag = false;

		for (int i = 0; i < count; i++) {
			if (fullRange != 0)
				auxWord = data.readUnsignedByte();
			else
				auxWord = data.readShort() & 0xFFFF;

			// a length of 0 means an endless segment
			if (auxWord == 0) {
				auxWord = Integer.MAX_VALUE;
				flag = true;
			}

			// Offsets are running sums: lengths 4, 6 and 5 give offsets 0, 4 and 10 and a total of
			// 15.
			segmentLengths[i] = auxWord;
			segmentOffsets[i] = offset;
			offset += auxWord;
		}

		if (!flag) {
			// the total length is only known when no segment is endless
			totalLength = segmentOffsets[count - 1] + segmentLengths[count - 1];
		}

		boolean xac = data.readBoolean();
		// Without a track block, start and end equal the origin and bounds.
		startX = originX;
		startY = originY;

		endX = boundsRight;
		endY = boundsBottom;

		if (xac) {
			// initialize keyframe tracks and data
			if (shortValues == 0) {
				startX = data.readByte();
				startY = data.readByte();

				endX = data.readUnsignedByte();
				endY = data.readUnsignedByte();
			} else {
				startX = data.readShort();
				startY = data.readShort();

				endX = data.readShort();
				endY = data.readShort();
			}

			tracks = new Keyframes[6];

			for (int i = 0; i < 6; i++) {
				tracks[i] = new Keyframes(i, totalLength);
				tracks[i].load(data, shortValues == 0);
			}
		}

		// Segment data follows the track block, in segment order, for own-data segments only.
		for (int i = 0; i < count; i++) {
			if (!hasSegment(i)) {
				segments[i].read(data, shortValues == 0, isMulti);
			}
		}

		// Aliases are resolved last so each points at a SpriteData that has already read its data.
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				int id = segmentIds[i];

				if (hasSegment(i)) {
					segments[i] = segments[id];
				}
			}
		}
	}

	public final int getOriginX() {
		return originX;
	}

	public final int getOriginY() {
		return originY;
	}

	public final int getBoundsRight() {
		return boundsRight;
	}

	public final int getBoundsBottom() {
		return boundsBottom;
	}

	public final int getStartX() {
		return startX;
	}

	public final int getStartY() {
		return startY;
	}

	public final int getEndX() {
		return endX;
	}

	public final int getEndY() {
		return endY;
	}

	public final void resetBoundsRight(int nValue)
	{
		endX = 340;
		boundsRight = 340;
	}

	public final void resetBoundsBottom(int nValue)
	{
		endY = 300;
		boundsBottom = 300;
	}

	public final int getSegmentCount() {
		return segments.length;
	}

	public final boolean isCyclic() {
		return cyclic;
	}

	public final int getTotalLength() {
		return totalLength;
	}

	public final int getSegmentOffset(int idx) {
		return segmentOffsets[idx];
	}

	public final int getSegmentLength(int idx) {
		return segmentLengths[idx];
	}

	public final void drawSegment(int x, int y, int i) {
		int offset = i, seg;

		// With total 15, time 17 wraps to 2; when a segment is endless the total stays
		// Integer.MAX_VALUE and no wrap happens.
		if (i >= totalLength) {
			offset = (i % totalLength);
		}

		// Scans down to the last segment whose offset does not exceed the time; offsets 0, 4, 10
		// and time 12 give segment 2 at local time 2.
		for (seg = segmentLengths.length; --seg >= 0;) {
			if (offset >= segmentOffsets[seg]) {
				break;
			}
		}

		// A mirrored set passes the unwrapped time instead of the local one.
		if (!mirrored) {
			i = offset - segmentOffsets[seg];
		}

		segments[seg].paint(x, y, i);
	}

	public final SpriteData getSegment(int i) {
		return segments[i];
	}

	/**
	 * Whether the segment refers to another segment instead of its own data
	 */
	public final boolean hasSegment(int idx) {
		return segments.length > 1 && segmentIds[idx] != 0xFF;
	}

	/**
	 * tracks is null unless the stream had a track block.
	 */
	public final int getTrackValue(int track, int time, boolean forceCopy) {
		return tracks[track].sample(time, forceCopy);
	}

	public final boolean hasTracks() {
		if (tracks != null) {
			int tlen = 6;

			while (--tlen >= 0) {
				if (tracks[tlen].getCount() > 0)
					return true;
			}

		}

		return false;
	}

	/**
	 * Destroys all the resources taken by this spriteset.
	 */
	public final void release() {
		SpriteData[] s;

		int i = (s = segments).length;

		while (--i >= 0) {
			s[i].clearBounds();
		}

		ImageCache.adjustUsage(this, -1);
	}

	public final boolean isEnabled() {
		return enabled;
	}
}
