/*
 * Keeps one static map cursor that moves in 16-pixel steps while a direction key is held, and
 * scrolls by moving the player when a step would leave the screen margin. Key handling and onTick
 * change cursorX and cursorY and mark needsRefresh. updateCamera then snaps the cursor to the
 * camera-aligned grid, publishes it as focusX and focusY, and on refresh updates the HUD edge flag
 * and copies the focus into the active tool cursor. render draws at the focus, so a move shows
 * only after updateCamera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapCursor {
    public static boolean enabled = true;
    private static Image2 cursorSprite;
    private static boolean ready = true;
    private static int cursorX;
    private static int cursorY;
    private static int focusX;
    private static int focusY;
    private static int heldKey = -1;
    private static boolean moving;
    private static boolean firstStep = true;
    private static int stepCounter = 0;
    private static Camera target;
    private static boolean needsRefresh;
    private static boolean atEdge;

    public static boolean isReady() {
        return ready;
    }

    /**
     * Starts the cursor at the player's screen position plus 8, the cell-centre offset used by the
     * 16-pixel grid, and clears ready.
     */
    public static void init(Camera camera) {
        cursorSprite = FontRenderer.loadImage(65774, true);
        GameUnit player = Rules.getPlayer();
        cursorX = camera.toScreenX(player.getPosX()) + 8;
        cursorY = camera.toScreenY(player.getPosY()) + 8;
        target = camera;
        ready = false;
    }

    public static int getFocusX() {
        return focusX;
    }

    public static int getFocusY() {
        return focusY;
    }

    public static void onTick(int elapsed) {
        // Auto-repeat for a held key: the first repeat waits for 270 accumulated units, later ones
        // for 100. With 50-unit ticks the counter reaches 300 after six ticks and the seventh tick
        // moves; two more ticks reach 100 and the tenth moves. The triggering tick's time is not
        // counted.
        if (heldKey != -1) {
            if (moving && heldKey != -1) {
                if (firstStep && stepCounter >= 270 ||
                        !firstStep && stepCounter >= 100) {
                    firstStep = false;
                    stepCounter = 0;
                    moveCursor();
                    return;
                }

                stepCounter += elapsed;
            }
        }
    }

    private static void moveCursor() {
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();

        switch (heldKey) {
            case 50:
                // Key 50 moves up. The cursor stays at least 8 pixels from the top; otherwise the
                // map scrolls instead.
                if (cursorY - 16 >= 8) {
                    cursorY -= 16;
                } else {
                    scrollMap(heldKey);
                }
                break;
            case 52:
                if (cursorX - 16 >= 8) {
                    cursorX -= 16;
                } else {
                    scrollMap(heldKey);
                }
                break;
            case 54:
                boolean atRightEdge = (int) (target.getMaxX() - target.getX()) == 0;
                // Scrolls when the step would come within 16 pixels of the right side while the
                // camera can still move right, or when it would pass screenW - 8. With width 240
                // and cursorX 216, the step to 232 scrolls unless the camera is at its right
                // limit; there the cursor may reach 232.
                if (cursorX + 16 >= screenW - 16 && !atRightEdge || cursorX + 16 > screenW - 8) {
                    scrollMap(heldKey);
                } else {
                    cursorX += 16;
                }
                break;
            case 56:
                boolean atBottomEdge = (int) (target.getMaxY() - target.getY()) == 0;
                if (cursorY + 16 >= screenH - 16 && !atBottomEdge ||
                        cursorY + 16 > screenH - 8) {
                    scrollMap(heldKey);
                } else {
                    cursorY += 16;
                }
        }

        needsRefresh = true;
    }

    private static void scrollMap(int dir) {
        GameUnit player = Rules.getPlayer();
        switch (dir) {
            case 50:
                player.setPosition(player.getPosX(), player.getPosY() - 16.0F);
                break;
            case 52:
                player.setPosition(player.getPosX() - 16.0F, player.getPosY());
                break;
            case 54:
                player.setPosition(player.getPosX() + 16.0F, player.getPosY());
                break;
            case 56:
                player.setPosition(player.getPosX(), player.getPosY() + 16.0F);
        }

    }

    /**
     * Only tool modes 13 and 2 have a cursor to follow: mode 13 uses the HUD, mode 2 the menu.
     */
    public static void syncFocus() {
        int mode;
        if ((mode = ToolBox.getMode()) == 13 ||
                mode == 2) {
            int snapX = focusX;
            int snapY = focusY;

            if (mode == 13) {
                ToolBox.getHud().snapCursorTo(snapX, snapY);
            } else {
                ToolBox.getMenu().snapCursorTo(snapX, snapY);
            }
        }
    }

    public static void updateCamera() {
        if (target == null) {
            return;
        }

        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();
        // Snaps the cursor to 16-pixel cells offset by the camera's top-left remainder. With
        // camera x 205 and width 240, targetX is 85 and offsetX is 5. cursorX 29 then gives tileX
        // 8 + (24 / 16) * 16 = 24, and cursorX stays 29.
        int targetX = (int) target.getX() - screenW / 2;
        int targetY = (int) target.getY() - screenH / 2;
        int offsetX = targetX % 16;
        int offsetY = targetY % 16;
        int tileX = 8 + (cursorX - offsetX) / 16 * 16;
        int tileY = 8 + (cursorY - offsetY) / 16 * 16;
        cursorX = offsetX + tileX;
        cursorY = offsetY + tileY;
        focusX = cursorX;
        focusY = cursorY;
        if (needsRefresh) {
            needsRefresh = false;
            updateEdgeFlag();
            syncFocus();
        }
    }

    public static void onKey(int type, int value) {
        if (!enabled) {
            return;
        }

        // Type 0 is a press: one of the four direction keys starts a held move and steps at once.
        // Type 1 ends it.
        if (type == 0) {
            if (value == 52) {
                heldKey = 52;
                moving = true;
            } else if (value == 54) {
                heldKey = 54;
                moving = true;
            } else if (value == 50) {
                heldKey = 50;
                moving = true;
            } else if (value == 56) {
                heldKey = 56;
                moving = true;
            }

            if (moving) {
                moveCursor();
                return;
            }
        } else if (type == 1) {
            resetInput();
        }

    }

    /**
     * Setting firstStep back makes the next press wait the full 270 again.
     */
    public static void resetInput() {
        moving = false;
        firstStep = true;
        heldKey = -1;
        stepCounter = 0;
    }

    public static void render(Graphics g) {
        if (cursorSprite != null && enabled) {
            cursorSprite.draw(g, focusX, focusY);
        }
    }

    public static boolean isPaused() {
        return false;
    }

    public static boolean isEdgeHit() {
        return atEdge;
    }

    public static void clearEdgeHit() {
        atEdge = false;
        HudLayout.resetSelection();
    }

    public static void updateEdgeFlag() {
        if (ToolBox.getMode() == 0 &&
                Tutorial.isFinished()) {
            boolean wasEdge = atEdge;
            int rightLimit = HudLayout.getRightColumnX();
            int topY = HudLayout.getHeaderY();
            int cellH = HudLayout.getCellHeight();
            int cellW = HudLayout.getSlotX();
            int cellX = HudLayout.getLeftX();
            // atEdge is set while the focus lies in the HUD column range and within 8 pixels above
            // or below the header cell. The selection is reset on each change of state.
            if (focusX >= rightLimit && focusX <= cellW + cellX &&
                    focusY >= topY - 8 && focusY <= topY + cellH + 8) {
                if (focusX >= rightLimit && focusX <= cellW + cellX) {
                    atEdge = true;
                }
            } else {
                atEdge = false;
            }

            if (!wasEdge && atEdge) {
                HudLayout.resetSelection();
            } else if (wasEdge && !atEdge) {
                HudLayout.resetSelection();
            }

        }
    }
}
