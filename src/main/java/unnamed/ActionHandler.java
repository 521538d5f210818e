/*
 * Keeps shared static drawing and action state and dispatches on integer codes. init loads two
 * images and registers them as nine-slice entries. setPosition, setWorld, setItem, setEvent and
 * setMode fill the static fields that drawOp later reads, so they must be set before drawOp runs
 * any code that uses them. handleAction reacts to a unit's timer state by its kind: it swaps
 * abilities, unlocks missions and passes units to the world's handler. drawOp runs one effect or
 * draw per opcode using the current item, event and screen origin, and it prints and swallows any
 * exception.
 */
package unnamed;

public final class ActionHandler {
    /**
     * Number font fetched from ClipState on first need, either in setWorld or in draw codes 137
     * and 136 when it is still null.
     */
    private static NumberFont renderer;
    private static Image2 backLayer;
    private static int backLayerId;
    private static Image2 overlayLayer;
    private static int overlayId;
    private static int originX;
    private static int originY;
    /**
     * Image drawn by opcode 102 at the origin given to setPosition.
     */
    private static Image2 slotLayer;
    /**
     * When this equals 133, opcode 102 draws the slot image half a HUD height higher.
     */
    private static int mode;
    /**
     * Last code passed to drawOp, stored here and then switched on.
     */
    private static int opcode;
    private static GameWorld world;
    private static GameUnit currentItem;
    private static TimerState currentEvent;

    public static void init() {
        backLayer = FontRenderer.loadImage(65600, true);
        // The back image takes the second-to-last nine-slice slot and the overlay below takes the
        // last slot, so each keeps its own index for paintScaledSlice.
        backLayerId = HudLayout.registerNineSlice(backLayer, false, true, HudLayout.getSliceSlotCount() - 2);
        overlayLayer = FontRenderer.loadImage(65703, true);
        overlayId = HudLayout.registerNineSlice(overlayLayer, false, true, HudLayout.getSliceSlotCount() - 1);
    }

    public static void updateLayers(int layer) {
        // Both layers move to the same frame, so back and overlay stay in step.
        backLayer.setFrame(layer);
        overlayLayer.setFrame(layer);
    }

    public static void setPosition(int x, int y, Image2 slot) {
        originX = x;
        originY = y;
        slotLayer = slot;
    }

    public static void setWorld(GameWorld value) {
        world = value;
        if (renderer == null) renderer = ClipState.getNumberFont();
    }

    public static void setItem(GameUnit value) { currentItem = value; }
    public static void setEvent(TimerState value) { currentEvent = value; }
    public static void setMode(int value) { mode = value; }

    /**
     * Returns true when the state's kind was handled; returns false for unlisted kinds or when a
     * case's unit conditions fail.
     */
    public static boolean handleAction(GameUnit unit, TimerState state) {
        switch (state.getKind()) {
            default:
                break;
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
                {
                    GameUnit target = unit;
                    // Removes the ability whose kind mapIconId derives from the target id. For
                    // example, target id 19 removes 118, and an unlisted id removes 113. drawOp
                    // code 108 adds that same kind back.
                    unit.removeAbility(mapIconId(unit));

                    PlotGrid.beginSearch(target, false);
                    // The count from this search feeds the mission checks, the effect amount and
                    // the unit's defense.
                    int count = PlotGrid.computeTotal(1, false);

                    // Each branch needs a positive count. Because the tests use >=, a count equal
                    // to a mission's cost unlocks it: if getCost(19) returned 5, a count of 5
                    // would unlock 19.
                    if (target.getTargetId() == 17 && count > 0) {
                        MissionManager.tryUnlock(28);
                        if (count >= MissionManager.getCost(18)) MissionManager.tryUnlock(18);
                        if (count >= MissionManager.getCost(19)) MissionManager.tryUnlock(19);
                        if (count >= MissionManager.getCost(20)) MissionManager.tryUnlock(20);
                    } else if (target.getTargetId() == 18 && count > 0) {
                        MissionManager.tryUnlock(29);
                        if (count >= MissionManager.getCost(21)) MissionManager.tryUnlock(21);
                    } else if (target.getTargetId() == 22 && count > 0) {
                        if (count >= MissionManager.getCost(22)) MissionManager.tryUnlock(22);
                    }

                    SpriteTable.resetSprite(1, unit);
                    // The effect amount is the unit's value times count, so a count of 0 gives an
                    // amount of 0.
                    ToolBox.addEffectTo(target, target.getValue() * count, 137);
                    target.setDefense(count);
                    world.addToHandler(1001, target);
                    return true;
                }

            case 138:
                // Handled only when the unit is not channeling, is busy and its behavior is not 3.
                // While the tutorial is unfinished, only state 19 shows the sprite and marks
                // completion; every other tutorial state still returns true without drawing.
                if (!unit.isChanneling() && unit.isBusy() && unit.getBehavior() != 3) {
                    if (Tutorial.isFinished()) ToolBox.showSprite(unit, false);
                    else if (Tutorial.getState() == 19) {
                        ToolBox.showSprite(unit, false);
                        Tutorial.markCompletedC();
                    }
                    return true;
                }
                break;

            case 139:
                if (!unit.isChanneling() && unit.isBusy()) {
                    SpriteTable.resetSprite(1, unit);
                    ToolBox.addEffectTo(unit, ContractPanel.getRewardAmount(unit), 137);
                    world.addToHandler(1000, unit);
                    state.setEndSound(-1);

                    // Swaps ability 139 for buff 138, so the unit's next state goes through case
                    // 138. findBuff returns null until BuffManager has built its table.
                    unit.removeAbility(139);
                    unit.addAbility(BuffManager.findBuff(138));

                    // Short-circuit evaluation tries missions 30, 31 and 32 in order and stops at
                    // the first that returns true. Mission 33 is tried only when all three fail.
                    if (!MissionManager.tryUnlock(30) && !MissionManager.tryUnlock(31) && !MissionManager.tryUnlock(32)) {
                        MissionManager.tryUnlock(33);
                    }

                    ToolBox.refreshIfNeeded();
                    Tutorial.resetStage();
                    return true;
                }
                break;

            case 140:
                if (!unit.isChanneling() && unit.isBusy()) {
                    // Swaps ability 140 for buff 138, like case 139 but with no reward or mission
                    // step.
                    unit.removeAbility(140);
                    unit.addAbility(BuffManager.findBuff(138));
                    return true;
                }
        }
        // Reached by unlisted kinds and by cases 138–140 when their unit conditions fail.
        return false;
    }

    /**
     * Uses currentItem and currentEvent as set by setItem and setEvent. A case that dereferences
     * one of them while it is null throws a NullPointerException, which the catch below prints.
     */
    public static void drawOp(int op) {
        try {
        opcode = op;
        TimerState event = currentEvent;
        GameUnit item = currentItem;
        TimerState evt = event;

        switch (opcode) {
            default:
                return;

            case 100:
                item.addAbility(evt);
                return;

            case 101:
                item.removeAbility(evt.getKind());
                return;

            case 104:
                item.setTint(-7303168);
                return;

            case 105:
                item.setTint(-8355712);
                return;

            case 102:
                // The slot image's time follows the event's elapsed value before each draw.
                slotLayer.setTime(evt.getElapsed());
                if (mode == 133) {
                    // In mode 133 the image is raised by half the HUD height. For example, a
                    // height of 40 draws at originY - 20.
                    slotLayer.draw(originX, originY - (HudLayout.getHudHeight() >> 1));
                } else {
                    slotLayer.draw(originX, originY);
                }
                return;

            case 103:
                {
                    Renderer canvas = Screen.getCanvas();
                    // The title is drawn only while the item is channeling. Canvas state is
                    // pushed, resized to 1024 by 1024 and popped around the paint, so the size
                    // change does not outlive the call.
                    if (item.isChanneling()) {
                        canvas.pushState();
                        canvas.setSize(1024, 1024);
                        HudLayout.paintTitle(canvas.getGraphics(), originX, originY, renderer, item.getChannelTime());
                        canvas.popState();
                        return;
                    }
                    return;
                }

            case 135:
                {
                    Renderer canvas = Screen.getCanvas();
                    canvas.pushState();
                    canvas.setSize(1024, 1024);
                    // Subtracting half the HUD width and height centres the text on the origin.
                    HudLayout.paintHudText(canvas.getGraphics(), originX - (HudLayout.getHudWidth() >> 1), originY - (HudLayout.getHudHeight() >> 1));
                    canvas.popState();
                    return;
                }

            case 106:
                {
                    return;
                }

            case 137:
                // The number is drawn only while elapsed is positive. Its upward offset comes from
                // lerp between 0 and 50 using elapsed and limit. The term tileY << 4 >> 1 is half
                // the item's height at 16 pixels per tile: tileY 3 gives 24.
                if (evt.getElapsed() > 0) {
                    int soundId = evt.getSoundAlt();
                    TimerState buff = evt;
                    int sid = soundId;
                    if (renderer == null) renderer = ClipState.getNumberFont();
                    int offset = ImageCache.lerp(0, 50, buff.getElapsed(), buff.getLimit());
                    renderer.layoutCountLocalized(sid, originX, originY - offset - (currentItem.getTileY() << 4 >> 1), 33, true);
                    return;
                }
                return;

            case 108:
                {
                    // Re-adds the per-target buff that handleAction removes for kinds 113–122.
                    item.addAbility(BuffManager.findBuff(mapIconId(item)));
                    return;
                }

            case 111:
                {
                    TimerState buff = item.addAbility(BuffManager.findBuff(139));
                    // The limit is the larger of the event's limit and the timeout. For example,
                    // 3000 and 5000 give 5000. Before the tutorial finishes the limit is forced to
                    // -1.
                    int max = Math.max(evt.getLimit(), ToolBox.getTimeoutMs());
                    if (!Tutorial.isFinished()) max = -1;
                    buff.setLimit(max);
                    return;
                }

            case 113:
                {
                    TimerState buff = item.addAbility(BuffManager.findBuff(108));
                    // Buff 108's limit is taken from the item's count.
                    buff.setLimit(item.getCount());
                    return;
                }

            case 112:
                {
                    // Elapsed is reset first. Then each axis of the item's position is clamped
                    // into the camera's bounds independently, so an item past maxX and below minY
                    // is moved on both axes.
                    evt.setElapsed(0);
                    Camera cam = world.getCamera();
                    float minX = cam.getMinX();
                    float maxX = cam.getMaxX();
                    float minY = cam.getMinY();
                    float maxY = cam.getMaxY();

                    if (item.getPosX() < minX) item.setPosX(minX);
                    else if (item.getPosX() > maxX) item.setPosX(maxX);

                    if (item.getPosY() < minY) item.setPosY(minY);
                    else if (item.getPosY() > maxY) item.setPosY(maxY);
                    return;
                }

            case 141:
                {
                    Camera cam = world.getCamera();
                    int ux = (int) item.getPosX();
                    int uy = (int) item.getPosY();
                    int angle = FixedMath.atan2((int) cam.getX() - ux, (int) cam.getY() - uy);
                    // Folds the angle into 60-degree sectors after a 120-degree shift. Angle 0
                    // gives (120 % 360) / 60 = 2, so dir 5. Angle 300 gives 420 % 360 = 60, then
                    // sector 1, so dir 4. Sector 5, or any value outside 0–4, falls to dir 2.
                    int sector = ((angle + 120) % 360) / 60;
                    int dir;
                    switch (sector) {
                        default: dir = 2; break;
                        case 0: dir = 3; break;
                        case 1: dir = 4; break;
                        case 2: dir = 5; break;
                        case 3: dir = 0; break;
                        case 4: dir = 1; break;
                    }

                    Renderer canvas = Screen.getCanvas();
                    // The directional frame is skipped entirely in tutorial states 17, 9, 8, 22,
                    // 21, 6, 13 and 1.
                    if (Tutorial.getState() != 17 && Tutorial.getState() != 9 && Tutorial.getState() != 8 &&
                            Tutorial.getState() != 22 && Tutorial.getState() != 21 &&
                            Tutorial.getState() != 6 && Tutorial.getState() != 13 &&
                            Tutorial.getState() != 1) {
                        Image2 frame = Tutorial.getLayers()[dir];
                        int off;
                        // The distance along the angle depends on tutorial state: 24 in state 4,
                        // 20 in state 11, 16 in state 25, else 8. It is converted to fixed point
                        // so it can scale the fixed cos and sin into dx and dy.
                        if (Tutorial.getState() == 4) off = FixedMath.toFixed(24);
                        else if (Tutorial.getState() == 11) off = FixedMath.toFixed(20);
                        else if (Tutorial.getState() == 25) off = FixedMath.toFixed(16);
                        else off = FixedMath.toFixed(8);
                        int dx = FixedMath.toInt(FixedMath.mulFixed(FixedMath.cos(angle), off));
                        int dy = FixedMath.toInt(FixedMath.mulFixed(FixedMath.sin(angle), off));
                        frame.draw(canvas.getGraphics(), originX + dx, originY + dy);
                    }
                    return;
                }

            case 131:
                {
                    GameUnit unit = item;
                    int range;
                    // The overlay is drawn only for a positive extra range, grown by range tiles
                    // on every side. For example, range 2 and tileX 3 give left = posX - 32 and
                    // width = (3 + 4) * 16 = 112.
                    if ((range = item.getExtra()) > 0) {
                        Camera cam = world.getCamera();
                        float left = unit.getPosX() - range * 16.0f;
                        float top = unit.getPosY() - range * 16.0f;
                        float width = (unit.getTileX() + (range << 1)) * 16.0f;
                        float height = (unit.getTileY() + (range << 1)) * 16.0f;
                        Renderer canvas = Screen.getCanvas();
                        canvas.pushState();
                        canvas.setSize(1024, 1024);
                        HudLayout.paintScaledSlice(canvas, overlayLayer, false, overlayId,
                                cam.toScreenX(left), cam.toScreenY(top),
                                Camera.floatToInt(width), Camera.floatToIntAlt(height));
                        canvas.popState();
                    }
                    // The item is drawn whether or not the overlay was, and after it, so the
                    // overlay sits beneath the item.
                    item.draw(Screen.getCanvas());
                    return;
                }

            case 125:
                {
                    GameUnit unit = item;
                        Camera cam = world.getCamera();
                        float w = unit.getTileX() * 16.0f;
                        float h = unit.getTileY() * 16.0f;
                        Renderer canvas = Screen.getCanvas();
                        canvas.pushState();
                        canvas.setSize(1024, 1024);
                        // The back slice frames the item's tile footprint with an 8-pixel margin.
                        // It starts 8 pixels up and left and is 16 pixels wider and taller.
                        HudLayout.paintScaledSlice(canvas, backLayer, false, backLayerId,
                                cam.toScreenX(unit.getPosX()) - 8, cam.toScreenY(unit.getPosY()) - 8,
                                Camera.floatToInt(w) + 8 + 8, Camera.floatToIntAlt(h) + 8 + 8);
                        canvas.popState();
                    return;
                }

            case 139:
                {
                    item.addAbility(BuffManager.findBuff(140));
                    // The completed flag makes the help request fire only on the first call that
                    // finds the rules incomplete.
                    if (!Rules.isCompleted()) {
                        Rules.setCompleted(true);
                        CityScreen.setHelpRequest();
                    }
                    return;
                }

            case 136:
                if (evt.getElapsed() > 0) {
                    // This changes the shared origin, so originY stays 25 lower for later draws
                    // until setPosition is called again.
                    originY -= 25;
                    int soundId = evt.getSoundAlt();
                    TimerState buff = evt;
                    int sid = soundId;
                    if (renderer == null) renderer = ClipState.getNumberFont();
                    int offset = ImageCache.lerp(0, 50, buff.getElapsed(), buff.getLimit());
                    Renderer canvas = Screen.getCanvas();
                    canvas.pushState();
                    canvas.setSize(1024, 1024);
                    renderer.layoutWithUnit(sid, originX, originY - offset - (currentItem.getTileY() << 4 >> 1), 33);
                    canvas.popState();
                    return;
                }
        }
        } catch (Exception e) {
            // Any exception from a case ends the call here, so drawOp itself never throws.
            e.printStackTrace();
        }
    }

    /**
     * Target ids 18–26 map to kinds 114–122 in a fixed non-sequential order. Every other id,
     * including 17, maps to 113. All results fall in handleAction's 113–122 case range.
     */
    private static int mapIconId(GameUnit unit) {
        switch (unit.getTargetId()) {
            case 18: return 114;
            case 19: return 118;
            case 20: return 116;
            case 21: return 120;
            case 22: return 122;
            case 23: return 121;
            case 24: return 115;
            case 25: return 119;
            case 26: return 117;
            default: return 113;
        }
    }
}
