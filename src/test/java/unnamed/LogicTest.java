package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the city's jobs rest on: money and levels, the rent contracts, where buildings may stand. */
public class LogicTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
		ResourceCache.initialize(0);
	}

	@Test
	public void moneyIsSpentOnlyWhenItIsThereAndEachLevelIsAnnouncedOnce() {
		final int[] levelUps = new int[1];
		// Only event 1002 is counted, once per level gained.
		GameWorld world = new GameWorld((event, unit) -> {
			if (event == 1002) {
				levelUps[0]++;
			}
		});
		Rules.init();
		// Rules.init() sets the money to 10000 before it is checked.
		world.attachSprite(Rules.getPlayer());
		assertEquals(10000, Rules.getMoney());
		// A spend above the money held is refused and takes nothing. canAfford() only checks.
		assertFalse(Rules.trySpend(10001));
		assertEquals(10000, Rules.getMoney());
		assertTrue(Rules.canAfford(10000));
		assertEquals(10000, Rules.getMoney());
		assertTrue(Rules.trySpend(1000));
		Rules.addMoney(-500);
		// 10000 - 1000 - 500 = 8500.
		assertEquals(8500, Rules.getMoney());

		Rules.addXp(99);
		assertEquals(1, Rules.getLevel());
		assertEquals(0, levelUps[0]);
		// The 100th xp reaches level 2.
		Rules.addXp(1);
		assertEquals(2, Rules.getLevel());
		assertEquals(1, levelUps[0]);
		// 600 xp in all reaches level 4. Each level crossed is announced on its own, so there are
		// three events in all.
		Rules.addXp(500);
		assertEquals(4, Rules.getLevel());
		assertEquals(3, levelUps[0]);
		assertEquals(600, Rules.getLevelXp());
		assertTrue(Rules.getNextLevelXp() > Rules.getXp());
	}

	@Test
	public void aContractsPriceDurationAndRewardsFollowItsRank() {
		GameUnit house = GameUnit.obtain((byte)5);
		house.setOwner(100);
		house.setXp(10);
		// 1000 means 10.00 %. For example, a price of 300 gives a rent of 600 + 60 = 660.
		house.setBonusPercent(1000, false);
		int lastPrice = 0;
		for (int rank = 0; rank < 4; rank++) {
			house.setTeam(rank);
			int price = ContractPanel.computeTime(rank, house.getOwner());
			assertTrue(price > lastPrice);
			lastPrice = price;
			assertEquals(ContractPanel.getDurationMs(rank), ContractPanel.getDuration(house));
			// the rent is twice the price, and the house's bonus (10.00 %) on top
			assertEquals(2 * price + 2 * price / 10, ContractPanel.getRewardAmount(house));
			assertEquals(10 * (rank + 1), ContractPanel.getSlotCount(house));
			assertEquals(rank + 1, ContractPanel.getLevelCount(house));
		}
		assertTrue(ContractPanel.getDurationMs(3) > ContractPanel.getDurationMs(0));
	}

	@Test
	public void buildingsNeedOwnedPlotsWithoutRoadAndRoadsJoinTheHq() {
		for (int stage = 0; stage < 7; stage++) {
			PlotGrid.setupStage(stage);
		}
		GameUnit hq = building(5, 4, 2, 43, 28);
		PlotGrid.placePiece(hq, false);
		PlotGrid.rebuildPieces(hq);
		// the map's road runs from under the HQ down to (46, 34)
		assertTrue(PlotGrid.getCells()[46][34].getIndex() > -1);
		PlotGrid.placePlot(40, 37);
		// A road laid apart from the HQ's road stays unjoined, with index -1.
		assertEquals(-1, PlotGrid.getCells()[40][37].getIndex());

		GameUnit house = building(1, 1, 2, 48, 32);
		// The house needs both of its cells marked before it fits. A road laid on one of them
		// makes it fail again.
		assertFalse(PlotGrid.canPlacePiece(house));
		PlotGrid.markCell(48, 32);
		assertFalse(PlotGrid.canPlacePiece(house));
		PlotGrid.markCell(48, 33);
		assertTrue(PlotGrid.canPlacePiece(house));
		PlotGrid.placePlot(48, 33);
		assertFalse(PlotGrid.canPlacePiece(house));
		// a road laid next to the HQ's road joins it
		PlotGrid.placePlot(47, 34);
		assertTrue(PlotGrid.getCells()[47][34].getIndex() > -1);
		// a building on the road works; demolished, its unit comes back as a new building that is not joined
		GameUnit joined = building(1, 1, 1, 47, 35);
		assertTrue(joined.tryOrder(PlotGrid.getCells()[47][34]));
		assertTrue(joined.isBusy());
		GameUnit.recycle(joined);
		// obtain() hands back the recycled unit with its order cleared.
		assertFalse(GameUnit.obtain((byte)5).isBusy());

		GameUnit decoration = building(3, 1, 1, 40, 31);
		assertTrue(PlotGrid.canPlacePiece(decoration));
		decoration.setPosition(46 * 16, 31 * 16);
		assertFalse(PlotGrid.canPlacePiece(decoration));
		// land not bought yet takes nothing
		decoration.setPosition(20 * 16, 20 * 16);
		assertFalse(PlotGrid.canPlacePiece(decoration));
	}

	/**
	 * Sizes are in tiles and positions in tile coordinates; a tile is 16 pixels.
	 */
	private static GameUnit building(int mode, int width, int height, int x, int y) {
		GameUnit unit = GameUnit.obtain((byte)5);
		unit.setMode(mode);
		unit.setTileX(width);
		unit.setTileY(height);
		unit.setPosition(x * 16, y * 16);
		return unit;
	}
}
