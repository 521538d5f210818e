/*
 * Spawns effect units on map cells using four timers that init fetches from BuffManager. Each
 * spawned unit is centred on its 16-pixel cell and given the timer as an ability, with the same
 * timer instance shared by every unit spawned from it. init must run before any draw method.
 */
package unnamed;

public final class SpriteTable {
    private static final short[] TILE_IDS = {126, 128, 127, 132};
    private static TimerState[] sprites;
    private static int[][] patterns;
    private static GameWorld stage;

    public static void init(GameWorld world) {
        stage = world;
        sprites = new TimerState[4];

        for (int i = 0; i < TILE_IDS.length; i++) {
            sprites[i] = BuffManager.findBuff(TILE_IDS[i]);
        }

        patterns = new int[][]{{65731}};
    }

    public static void resetSprite(int i, GameUnit unit) {
        // The limit is taken from the id of the timer's target image.
        sprites[i].setLimit(sprites[i].getTarget().getId());
        unit.addAbility(sprites[i]);
    }

    public static void drawTile(int i, int x, int y) {
        spawnEffect(x, y, sprites[0]);
    }

    public static void drawWall(int x, int y) {
        spawnEffect(x, y, sprites[2]);
    }

    public static void drawArea(GameUnit unit) {
        if (unit != null) {
            int tileW = unit.getTileX();
            int tileH = unit.getTileY();
            int cellX = (int) (unit.getPosX() / 16.0F);
            int cellY = (int) (unit.getPosY() / 16.0F);

            // Covers the unit's footprint of tileX by tileY cells, starting from the cell that
            // holds its position.
            for (int x = 0; x < tileW; x++) {
                for (int y = 0; y < tileH; y++) {
                    spawnEffect(cellX + x, cellY + y, sprites[2]);
                }
            }
        }

    }

    private static void spawnEffect(int x, int y, TimerState state) {
        GameUnit unit;
        (unit = stage.getUnits().createObject((byte) 3, patterns,
                stage, true)).setTimer(state.getTarget().getId());
        // Converts a cell to its pixel centre: x 3 gives (3 << 4) + 8 = 56.
        unit.setPosition((float) ((x << 4) + 8), (float) ((y << 4) + 8));
        unit.setActive(true);
        unit.addAbility(state);
    }
}
