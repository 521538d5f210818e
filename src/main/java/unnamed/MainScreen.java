/*
 * Runs a selection screen over the game world. Each update ticks the selected unit. When the
 * shared consumed flag is set while that unit stands on the tutorial's home tile, the tutorial
 * target is notified and the selection is dropped. openMenu builds and selects a new unit copied
 * from a prepared item.
 */
package unnamed;

public final class MainScreen extends SelectionHandler {
    private TileMenu selectionMenu;

    public MainScreen(GameWorld w) {
        super(w);
        selectionMenu = new TileMenu(getCellWidth(), getCellHeight());
    }

    public final int update(int i) {
        GameUnit u;
        if ((u = getSelected()) == null) {
            return 0;
        }

        u.addTicks(i);
        // The flag is cleared whether or not the unit is home, so each raise is checked once. 1 is
        // returned only when the home tile matched.
        if (SelectionHandler.consumed) {
            SelectionHandler.consumed = false;
            int match;
            if ((match = u.getCellX() == Tutorial.getHomeTileX() && u.getCellY() == Tutorial.getHomeTileY()
                    ? 1 : 0) != 0) {
                Tutorial.onUnitEvent(Tutorial.getTarget());
                Tutorial.getTarget().refreshScreenPos(getWorld().getCamera());
                setSelected((GameUnit) null);
                return 1;
            }

            return 0;
        } else {
            return 0;
        }
    }

    protected final boolean isMovable() {
        GameUnit u = getSelected();
        if (u.getCellX() == Tutorial.getHomeTileX() && u.getCellY() == Tutorial.getHomeTileY()) {
            return true;
        }

        return false;
    }

    public final void openMenu() {
        GameUnit source;
        if ((source = BuffManager.prepareItem(37)) != null) {
            GameUnit unit = GameUnit.obtain((byte) 5);
            setSelected(unit);
            GameUnit.copyFrom(source, unit);
            unit.startConstruct();
            unit.setWorld(getWorld());
        }

    }

    protected final TileMenu getNavigator() {
        return selectionMenu;
    }
}
