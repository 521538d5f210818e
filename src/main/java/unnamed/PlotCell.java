/*
 * Holds one cell of a linked grid: an 8-bit neighbour mask in flags, an index, a kind byte and the
 * Image2 it draws with. updateFrame turns the mask into a frame number on the owner image and then
 * draws it. For some masks it first reads the adjacent cells from PlotGrid.getCells() by row and
 * column to choose between two frames. Cells come from obtain and go back through recycle, a
 * static stack whose instances reset reinitialises on reuse. writeTo and readFrom carry only flags
 * and index.
 */
package unnamed;

public final class PlotCell
{
	public final byte getKind()
	{
		return this.kind;
	}

	public final void setKind(byte kind)
	{
		this.kind = kind;
	}

	/**
	 * Private so that cells are made through obtain, which reuses a pooled instance before
	 * allocating.
	 */
	private PlotCell(Image2 image)
	{
		reset(image);
	}

	/**
	 * Clears every link bit, sets index to -1 and takes the new owner. kind is not touched, so a
	 * pooled cell keeps the kind from its earlier use until setKind is called.
	 */
	public final void reset(Image2 image)
	{
		this.flags = 0;
		this.index = -1;
		this.owner = image;
	}

	public final int getIndex()
	{
		return this.index;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Sets bits by OR, so adding a bit already present changes nothing. clearFlags removes bits
	 * with AND-NOT, so calls on distinct bits can come in any order.
	 */
	public final void addFlags(int mask)
	{
		this.flags |= mask;
	}

	public final void clearFlags(int mask)
	{
		this.flags &= ~mask;
	}

	/**
	 * row indexes the first array dimension and column the second: the left cell is [row][column -
	 * 1] and the one above is [row - 1][column]. x and y are used only by owner.draw. A mask
	 * matching no case leaves the owner's frame as it was, and the cell is still drawn.
	 */
	public final void updateFrame(int x, int y, int row, int column, boolean flag)
	{
		int mask = flags;
		Image2 image = owner;
		int source = 0;
		int colIndex = column;
		int rowIndex = row;
		Image2 target = image;
		int state = mask;
		// Picks the owner's frame from the neighbour mask, checking adjacent cells for some shapes
		switch (state)
		{
			// Every value in this group combines only bits 1, 4, 16 and 64, with none of the link
			// bits 2, 8, 32 and 128 that the isLinked methods test. An unlinked cell therefore
			// shows frame 16 whatever its other bits. Each link bit set alone, with any mix of
			// those four bits, likewise has a single frame: up 15, right 13, down 14, left 12.
			case 0:
			case 1:
			case 4:
			case 5:
			case 16:
			case 17:
			case 20:
			case 21:
			case 64:
			case 65:
			case 68:
			case 69:
			case 80:
			case 81:
			case 84:
			case 85:
				target.setFrame(16);

				break;
			case 2:
			case 3:
			case 6:
			case 7:
			case 18:
			case 19:
			case 22:
			case 23:
			case 66:
			case 67:
			case 70:
			case 71:
			case 82:
			case 83:
			case 86:
			case 87:
				target.setFrame(15);

				break;
			case 8:
			case 9:
			case 12:
			case 13:
			case 24:
			case 25:
			case 28:
			case 29:
			case 72:
			case 73:
			case 76:
			case 77:
			case 88:
			case 89:
			case 92:
			case 93:
				target.setFrame(13);

				break;
			// Up and right together (2 + 8 = 10) give frame 23 with bits 1, 16 or 64 added. Bit 4
			// is the one extra bit that changes the result: 10 + 4 = 14 gives frame 3 in the next
			// group.
			case 10:
			case 11:
			case 26:
			case 27:
			case 74:
			case 75:
			case 90:
			case 91:
				target.setFrame(23);

				break;
			case 14:
			case 15:
			case 30:
			case 31:
			case 78:
			case 79:
			case 94:
			case 95:
				target.setFrame(3);

				break;
			case 32:
			case 33:
			case 36:
			case 37:
			case 48:
			case 49:
			case 52:
			case 53:
			case 96:
			case 97:
			case 100:
			case 101:
			case 112:
			case 113:
			case 116:
			case 117:
				target.setFrame(14);

				break;
			case 34:
				target.setFrame(10);

				break;
			// Up and down (2 + 32 = 34) plus bit 1 or bit 4. Frame 48 is chosen only when the left
			// cell exists, has kind 1 and its mask equals one of the six listed values, for
			// example 42 = 2 + 8 + 32. A missing left cell, one of another kind or any other mask
			// gives frame 10.
			case 35:
			case 38:
				PlotCell left;
				if (source != 0)
					left = PlotGrid.getCells()[rowIndex][colIndex - 1];
				else
					left = PlotGrid.getCells()[rowIndex][colIndex - 1];
				if (left != null)
				{
					PlotCell leftRef = left;
					if (left.getKind() == 1)
					{
						PlotCell leftCell = left;
						int leftFlags;
						if ((leftFlags = left.flags) != 42 && leftFlags != 162 && leftFlags != 167 && leftFlags != 47 && leftFlags != 46 && leftFlags != 163)
						{
							target.setFrame(10);

							break;
						}
						target.setFrame(48);

						break;
					}
				}
				target.setFrame(10);

				break;
			case 39:
			case 55:
			case 103:
			case 114:
			case 115:
			case 118:
			case 119:
				target.setFrame(48);

				break;
			case 40:
			case 41:
			case 44:
			case 45:
			case 104:
			case 105:
			case 108:
			case 109:
				target.setFrame(21);

				break;
			case 42:
			case 43:
			case 106:
			case 107:
				target.setFrame(18);

				break;
			case 46:
			case 47:
			case 110:
			case 111:
				target.setFrame(34);

				break;
			// Mirrors the left-cell test on the right-hand cell [row][column + 1], with its own
			// list of accepted masks.
			case 50:
			case 98:
				PlotCell right;
				if (source != 0)
					right = PlotGrid.getCells()[rowIndex][colIndex + 1];
				else
					right = PlotGrid.getCells()[rowIndex][colIndex + 1];
				if (right != null)
				{
					PlotCell rightRef = right;
					if (right.getKind() == 1)
					{
						PlotCell rightCell = right;
						int rightFlags;
						if ((rightFlags = right.flags) != 42 && rightFlags != 162 && rightFlags != 242 && rightFlags != 122 && rightFlags != 58 && rightFlags != 226)
						{
							target.setFrame(10);

							break;
						}
						target.setFrame(48);

						break;
					}
				}
				target.setFrame(10);

				break;
			// With both side cells present and of kind 1, a match on either side's list gives 48
			// and no match gives 10. Otherwise the right cell alone is tried, then the left cell
			// alone. The first of these that exists with kind 1 settles the frame, and a cell of
			// another kind is passed over rather than forcing 10.
			case 51:
			case 54:
			case 99:
			case 102:
				PlotCell rightNeighbor;
				PlotCell leftNeighbor;
				if (source != 0) {
					rightNeighbor = PlotGrid.getCells()[rowIndex][colIndex + 1];
					leftNeighbor = PlotGrid.getCells()[rowIndex][colIndex - 1];
				} else {
					rightNeighbor = PlotGrid.getCells()[rowIndex][colIndex + 1];
					leftNeighbor = PlotGrid.getCells()[rowIndex][colIndex - 1];
				}
				if (leftNeighbor != null && rightNeighbor != null)
				{
					PlotCell rightCheck = rightNeighbor;
					if (rightNeighbor.getKind() == 1)
					{
						PlotCell leftCheck = leftNeighbor;
						if (leftNeighbor.getKind() == 1)
						{
							PlotCell rightPair = rightNeighbor;
							int pairFlags;
							if (((pairFlags = rightNeighbor.flags) == 42 || pairFlags == 162 || pairFlags == 242 || pairFlags == 122 || pairFlags == 58) || ((pairFlags = leftNeighbor.flags) == 42 || pairFlags == 162 || pairFlags == 167 || pairFlags == 47 || pairFlags == 46 || pairFlags == 163))
							{
								target.setFrame(48);

								break;
							}
							target.setFrame(10);

							break;
						}
					}
				}
				if (rightNeighbor != null)
				{
					PlotCell rightOnly = rightNeighbor;
					if (rightNeighbor.getKind() == 1)
					{
						PlotCell rightOnlyCell = rightNeighbor;
						int rightOnlyFlags;
						if ((rightOnlyFlags = rightNeighbor.flags) == 42 || rightOnlyFlags == 162 || rightOnlyFlags == 242 || rightOnlyFlags == 122 || rightOnlyFlags == 58)
						{
							target.setFrame(48);

							break;
						}
						target.setFrame(10);

						break;
					}
				}
				if (leftNeighbor != null)
				{
					PlotCell leftOnly = leftNeighbor;
					if (leftNeighbor.getKind() == 1)
					{
						PlotCell leftOnlyCell = leftNeighbor;
						int leftOnlyFlags;
						if ((leftOnlyFlags = leftNeighbor.flags) == 168 || leftOnlyFlags == 138 || leftOnlyFlags == 232 || leftOnlyFlags == 233 || leftOnlyFlags == 139 || leftOnlyFlags == 203)
						{
							target.setFrame(48);

							break;
						}
						target.setFrame(10);

						break;
					}
				}
				target.setFrame(10);

				break;
			case 56:
			case 57:
			case 60:
			case 61:
			case 120:
			case 121:
			case 124:
			case 125:
				target.setFrame(5);

				break;
			case 58:
			case 59:
			case 122:
			case 123:
				target.setFrame(35);

				break;
			case 62:
			case 63:
			case 126:
			case 127:
				target.setFrame(1);

				break;
			case 128:
			case 129:
			case 132:
			case 133:
			case 144:
			case 145:
			case 148:
			case 149:
			case 192:
			case 193:
			case 196:
			case 197:
			case 208:
			case 209:
			case 212:
			case 213:
				target.setFrame(12);

				break;
			case 130:
			case 134:
			case 146:
			case 150:
			case 194:
			case 198:
			case 210:
			case 214:
				target.setFrame(24);

				break;
			case 131:
			case 135:
			case 147:
			case 151:
			case 195:
			case 199:
			case 211:
			case 215:
				target.setFrame(4);

				break;
			case 136:
				target.setFrame(11);

				break;
			// Vertical form of the left-cell test: it reads the cell above, [row - 1][column], and
			// chooses 47 instead of 11 when that cell has kind 1 and a listed mask.
			case 137:
			case 200:
				PlotCell above;
				if (source != 0)
					above = PlotGrid.getCells()[rowIndex - 1][colIndex];
				else
					above = PlotGrid.getCells()[rowIndex - 1][colIndex];
				if (above != null)
				{
					PlotCell aboveRef = above;
					if (above.getKind() == 1)
					{
						PlotCell aboveCell = above;
						int aboveFlags;
						if ((aboveFlags = above.flags) != 168 && aboveFlags != 138 && aboveFlags != 232 && aboveFlags != 233 && aboveFlags != 139 && aboveFlags != 203)
						{
							target.setFrame(11);

							break;
						}
						target.setFrame(47);

						break;
					}
				}
				target.setFrame(11);

				break;
			case 138:
			case 154:
			case 202:
			case 218:
				target.setFrame(19);

				break;
			case 139:
			case 155:
			case 203:
			case 219:
				target.setFrame(37);

				break;
			// Same test on the cell below, [row + 1][column], with its own list.
			case 140:
			case 152:
				PlotCell below;
				if (source != 0)
					below = PlotGrid.getCells()[rowIndex + 1][colIndex];
				else
					below = PlotGrid.getCells()[rowIndex + 1][colIndex];
				if (below != null)
				{
					PlotCell belowRef = below;
					if (below.getKind() == 1)
					{
						PlotCell belowCell = below;
						int belowFlags;
						if ((belowFlags = below.flags) != 168 && belowFlags != 138 && belowFlags != 158 && belowFlags != 184 && belowFlags != 142 && belowFlags != 188)
						{
							target.setFrame(11);

							break;
						}
						target.setFrame(47);

						break;
					}
				}
				target.setFrame(11);

				break;
			// Two-sided vertical test in the same order as the horizontal one. When both cells
			// exist with kind 1, either list matching gives 47, and no match gives 11. Otherwise
			// below alone is tried, then above alone, and failing both the frame is 11.
			case 141:
			case 153:
			case 204:
			case 216:
				PlotCell belowNeighbor;
				PlotCell aboveNeighbor;
				if (source != 0) {
					belowNeighbor = PlotGrid.getCells()[rowIndex + 1][colIndex];
					aboveNeighbor = PlotGrid.getCells()[rowIndex - 1][colIndex];
				} else {
					belowNeighbor = PlotGrid.getCells()[rowIndex + 1][colIndex];
					aboveNeighbor = PlotGrid.getCells()[rowIndex - 1][colIndex];
				}
				if (aboveNeighbor != null && belowNeighbor != null)
				{
					PlotCell belowCheck = belowNeighbor;
					if (belowNeighbor.getKind() == 1)
					{
						PlotCell aboveCheck = aboveNeighbor;
						if (aboveNeighbor.getKind() == 1)
						{
							PlotCell belowPair = belowNeighbor;
							int verticalFlags;
							if (((verticalFlags = belowNeighbor.flags) == 168 || verticalFlags == 138 || verticalFlags == 158 || verticalFlags == 184 || verticalFlags == 142 || verticalFlags == 188) || ((verticalFlags = aboveNeighbor.flags) == 168 || verticalFlags == 138 || verticalFlags == 232 || verticalFlags == 233 || verticalFlags == 139 || verticalFlags == 203))
							{
								target.setFrame(47);

								break;
							}
							target.setFrame(11);

							break;
						}
					}
				}
				if (belowNeighbor != null)
				{
					PlotCell belowOnly = belowNeighbor;
					if (belowNeighbor.getKind() == 1)
					{
						PlotCell belowOnlyCell = belowNeighbor;
						int belowOnlyFlags;
						if ((belowOnlyFlags = belowNeighbor.flags) == 168 || belowOnlyFlags == 138 || belowOnlyFlags == 158 || belowOnlyFlags == 184 || belowOnlyFlags == 142 || belowOnlyFlags == 188)
						{
							target.setFrame(47);

							break;
						}
						target.setFrame(11);

						break;
					}
				}
				if (aboveNeighbor != null)
				{
					PlotCell aboveOnly = aboveNeighbor;
					if (aboveNeighbor.getKind() == 1)
					{
						PlotCell aboveOnlyCell = aboveNeighbor;
						int aboveOnlyFlags;
						if ((aboveOnlyFlags = aboveNeighbor.flags) == 168 || aboveOnlyFlags == 138 || aboveOnlyFlags == 232 || aboveOnlyFlags == 233 || aboveOnlyFlags == 139 || aboveOnlyFlags == 203)
						{
							target.setFrame(47);

							break;
						}
						target.setFrame(11);

						break;
					}
				}
				target.setFrame(11);

				break;
			case 142:
			case 158:
			case 206:
			case 222:
				target.setFrame(38);

				break;
			case 143:
			case 159:
			case 207:
			case 223:
				target.setFrame(8);

				break;
			case 156:
			case 157:
			case 201:
			case 205:
			case 217:
			case 220:
			case 221:
				target.setFrame(47);

				break;
			case 160:
			case 161:
			case 164:
			case 165:
			case 176:
			case 177:
			case 180:
			case 181:
				target.setFrame(22);

				break;
			case 162:
			case 166:
			case 178:
			case 182:
				target.setFrame(17);

				break;
			case 163:
			case 167:
			case 179:
			case 183:
				target.setFrame(33);

				break;
			case 168:
			case 169:
			case 172:
			case 173:
				target.setFrame(20);

				break;
			case 170:
				target.setFrame(7);

				break;
			case 171:
				target.setFrame(41);

				break;
			case 174:
				target.setFrame(42);

				break;
			case 175:
				target.setFrame(28);

				break;
			case 184:
			case 185:
			case 188:
			case 189:
				target.setFrame(39);

				break;
			case 186:
				target.setFrame(44);

				break;
			case 187:
				target.setFrame(45);

				break;
			case 190:
				target.setFrame(25);

				break;
			case 191:
				target.setFrame(29);

				break;
			case 224:
			case 225:
			case 228:
			case 229:
			case 240:
			case 241:
			case 244:
			case 245:
				target.setFrame(6);

				break;
			case 226:
			case 230:
			case 242:
			case 246:
				target.setFrame(36);

				break;
			case 227:
			case 231:
			case 243:
			case 247:
				target.setFrame(2);

				break;
			case 232:
			case 233:
			case 236:
			case 237:
				target.setFrame(40);

				break;
			case 234:
				target.setFrame(43);

				break;
			case 235:
				target.setFrame(26);

				break;
			case 238:
				target.setFrame(46);

				break;
			case 239:
				target.setFrame(30);

				break;
			case 248:
			case 249:
			case 252:
			case 253:
				target.setFrame(9);

				break;
			case 250:
				target.setFrame(27);

				break;
			case 251:
				target.setFrame(32);

				break;
			case 254:
				target.setFrame(31);

				break;
			case 255:
				target.setFrame(0);

				break;
		}
		// Runs after the switch for every mask, so whatever frame was chosen above is the one
		// drawn at (x, y).
		owner.draw(x, y);
	}

	public final boolean isLinkedUp()
	{
		// Tests bit 2. isLinkedRight, isLinkedDown and isLinkedLeft test 8, 0x20 (32) and 0x80
		// (128). All four bits are below the int sign bit, so the masked value is positive exactly
		// when the bit is set.
		if ((this.flags & 2) > 0)
			return true;
		return false;
	}

	public final boolean isLinkedRight()
	{
		if ((this.flags & 8) > 0)
			return true;
		return false;
	}

	public final boolean isLinkedDown()
	{
		if ((this.flags & 0x20) > 0)
			return true;
		return false;
	}

	public final boolean isLinkedLeft()
	{
		if ((this.flags & 0x80) > 0)
			return true;
		return false;
	}

	/**
	 * Pops the most recently recycled instance when the pool holds any, otherwise allocates a new
	 * one. Either way the cell comes back with flags 0, index -1 and the given owner.
	 */
	public static PlotCell obtain(Image2 image)
	{
		if (pool != null && poolSize != 0)
		{
			poolSize--;
			PlotCell instance;
			(instance = pool[poolSize]).reset(image);
			return instance;
		}
		return new PlotCell(image);
	}

	/**
	 * Pushes onto the pool stack, which is made with 32 slots and doubles when full (32, 64,
	 * 128...). Nothing stops the same instance being pushed twice, and then two later obtain calls
	 * hand out one object. A recycled cell may be reset and returned to another caller, so it must
	 * not be used after this call.
	 */
	public static void recycle(PlotCell instance)
	{
		if (pool == null)
		{
			pool = new PlotCell[32];
		}
		else if (poolSize == pool.length)
		{
			int length;
			int newLength;
			PlotCell[] grown = new PlotCell[newLength = (length = pool.length) << 1];
			System.arraycopy(pool, 0, grown, 0, length);
			pool = grown;
		}
		pool[poolSize] = instance;
		poolSize++;
	}

	/**
	 * Writes flags, then index, as two ints. readFrom reads them back in that same order, so the
	 * two methods must change together.
	 */
	public final DataStream writeTo(DataStream stream)
	{
		stream.writeInt(flags);
		stream.writeInt(index);
		return stream;
	}

	/**
	 * kind and owner are not part of the stream, so the cell keeps its current kind and owner.
	 */
	public final DataStream readFrom(DataStream stream)
	{
		this.flags = stream.readInt();
		this.index = stream.readInt();
		return stream;
	}

	/**
	 * Neighbour mask. updateFrame's switch and the isLinked tests use only bits 1 to 128.
	 */
	private int flags;
	private byte kind;
	/**
	 * -1 after reset, otherwise the value last stored by setIndex or readFrom.
	 */
	private int index;
	private Image2 owner;
	/**
	 * 3x3 table whose eight outer entries are the eight single bits 1 to 128 used in flags, with 0
	 * at the centre.
	 */
	public static final short[][] sizeTable = new short[][] { new short[] { 16, 8, 4 }, new short[] { 32, 0, 2 }, new short[] { 64, 128, 1 } };
	/**
	 * Stack shared by obtain and recycle. It stays null until the first recycle, and poolSize
	 * counts the filled slots from index 0.
	 */
	private static PlotCell[] pool = null;
	private static int poolSize = 0;
}
