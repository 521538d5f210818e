/*
 * Tracks a fixed table of progress entries. Each entry counts events toward a target, becomes
 * claimable when it reaches that target, and is marked completed once the player confirms the
 * reward. Events arrive through onEvent and checkUnlocks, which call tryUnlock to bump counters;
 * when an entry maxes, unlockDependents opens the entries that name it as prerequisite.
 * rebuildQueue sorts entries into claimable, in-progress and waiting lists and lays them into one
 * browsable queue. update, render, setSoftKeys and handleKey then drive a list mode (0) and a
 * reward-confirmation mode (1) over shared static state. initialize must run before the queue,
 * event and drawing methods; save and load persist counters, flags and slot arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MissionManager
{
    public static int getMode()
    {
        return mode;
    }

    /**
     * Entering mode 1 resets the animations of the two icons used by the reward screen; the null
     * checks allow calls before initialize has loaded them. Each change sets needsRefresh so the
     * next update rebuilds the soft keys.
     */
    public static void setMode(int mode)
    {
        if (mode == 1)
        {
            if (hintIcon != null)
            {
                hintIcon.setAnimation(0, -1, false);
            }

            if (cancelIcon != null)
            {
                cancelIcon.setAnimation(0, -1, false);
            }
        }

        MissionManager.mode = mode;
        needsRefresh = true;
    }
    /**
     * 0 shows the entry list and 1 the reward-confirmation screen; any other value leaves update
     * and handleKey idle and makes render draw nothing.
     */
    private static int mode = 0;
    /**
     * Up to five distinct unit ids recorded by addActiveItem, with -1 marking a free slot; saved
     * and loaded alongside the counters.
     */
    private static int[] activeSlots;
    /**
     * Three slots filled by addReservedItem; entry 36 is advanced only once all three hold
     * distinct ids.
     */
    private static int[] reservedSlots;

    public static OptionMenu getPanel()
    {
        return panel;
    }

    /**
     * Drops all tables and progress, including counters and slots, and resets the cursor, so the
     * next initialize starts from zero. ready goes false, so render draws nothing until then.
     * Loaded images are kept and reused.
     */
    public static void reset()
    {
        mode = 0;
        cursor = 0;
        activeSlots = null;
        reservedSlots = null;
        indexById = null;
        items = null;
        ownedIds = null;
        readyIds = null;
        pendingIds = null;
        queue = null;
        counters = null;
        done = null;
        rewarded = null;
        panel = null;
        ready = false;
    }

    /**
     * Builds per-row dialogs and lookup arrays afresh, but allocates counters, the done and
     * rewarded flags and the slot arrays only if they are absent. Progress restored by load before
     * this call therefore survives.
     */
    public static void initialize()
    {
        MessageDialog.loadResources();

        if (activeSlots == null)
        {
            // New slots start at -1, meaning empty; slot arrays allocated by load are instead
            // filled from the stream.
            activeSlots = new int[5];

            for (int i = 0; i < 5; i++)
            {
                activeSlots[i] = -1;
            }
        }

        if (reservedSlots == null)
        {
            reservedSlots = new int[3];

            for (int i = 0; i < 3; i++)
            {
                reservedSlots[i] = -1;
            }
        }

        // Sized one past the row count and grown below for ids at or beyond its length; ids
        // without a row keep the default 0 and so map to row 0.
        indexById = new int[unitTable.length + 1];
        items = new MessageDialog[unitTable.length];
        ownedIds = new int[unitTable.length];
        readyIds = new int[unitTable.length];
        pendingIds = new int[unitTable.length];
        // Three times the row count leaves room for every id, since each row lands in at most one
        // list. This also keeps the cursor's look-ahead at cursor + 1 in range.
        queue = new int[3 * unitTable.length];

        if (counters == null)
        {
            counters = new int[unitTable.length];
        }

        if (done == null)
        {
            done = new boolean[unitTable.length];
        }

        if (rewarded == null)
        {
            rewarded = new boolean[unitTable.length];
        }

        title = HudLayout.getString(209);
        int i;

        for (i = 0; i < unitTable.length; ++i)
        {
            int itemId = unitTable[i][0];

            // Grows to exactly itemId + 1 for each oversized id; for example id 34 grows it from
            // 34 to 35, and id 100 finally to 101.
            if (itemId >= indexById.length)
            {
                int[] newMap = new int[itemId + 1];
                System.arraycopy(indexById, 0, newMap, 0, indexById.length);
                indexById = newMap;
            }

            indexById[itemId] = i;
            items[i] = new MessageDialog(unitTable[i][0], unitTable[i][6], unitTable[i][7], unitTable[i][5], 0, unitTable[i][3], unitTable[i][2], unitTable[i][1]);

            // Root entries whose level requirement is already met start open in state 1; other
            // rows keep the state the constructor gives them.
            if (unitTable[i][1] == -1 && unitTable[i][2] <= Rules.getLevel())
            {
                items[i].setState(1);
            }
        }

        // Second pass, run after all dialogs exist, restores states from the counters. Maxed
        // entries go to state 3 and open their dependents, then rewarded ones move on to state 4,
        // so the order of the two checks matters.
        for (i = 0; i < unitTable.length; ++i)
        {
            MessageDialog dialog = items[i];
            int id = dialog.getItemId();

            if (isMaxed(id))
            {
                unlockDependents(id);
            }

            if (isRewarded(id))
            {
                markCompleted(dialog);
            }
        }

        // Images are loaded once and survive reset.
        if (frame == null)
        {
            frame = HudLayout.getImage(65755);
        }

        if (hintIcon == null)
        {
            hintIcon = HudLayout.getImage(65602);
        }

        if (titleImage == null)
        {
            titleImage = HudLayout.getImage(65698);
        }

        if (cancelIcon == null)
        {
            cancelIcon = HudLayout.getImage(65679);
        }

        caption = HudLayout.getString(213);
        ready = true;
    }

    /**
     * Tests the value against the threshold column of entries 38, 39 and 40 in prerequisite order,
     * so one call can chain. With 10,000,000, entry 38 maxes first, which makes 39 available
     * within the same call, and then 40.
     */
    public static void checkUnlocks(int currentUnlocks)
    {
        if (currentUnlocks >= getCost(38))
        {
            tryUnlock(38);
        }

        if (currentUnlocks >= getCost(39))
        {
            tryUnlock(39);
        }

        if (currentUnlocks >= getCost(40))
        {
            tryUnlock(40);
        }
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Returns early when isMaxed(9) holds or isAvailable(9) fails. Otherwise a unit id not yet
     * present takes the first free of the five slots and tryUnlock(9) is called. If every slot is
     * taken, the id is not stored but tryUnlock(9) still runs; an id already present does nothing.
     */
    private static void addActiveItem(int unitId)
    {
        if (isMaxed(9) || !isAvailable(9))
        {
            return;
        }

        boolean found = false;

        for (int i = 0; i < 5; i++)
        {
            if (activeSlots[i] == unitId)
            {
                found = true;

                break;
            }
        }

        if (!found)
        {
            for (int i = 0; i < 5; i++)
            {
                if (activeSlots[i] == -1)
                {
                    activeSlots[i] = unitId;

                    break;
                }
            }

            tryUnlock(9);
        }
    }

    /**
     * Skipped while entry 36 is maxed or unavailable. Uses the same slot logic with three slots,
     * but calls tryUnlock(36) only when a new id fills the last slot. For example, events for 34,
     * 35 and 36 in any order do this, while repeats of one id are ignored.
     */
    private static void addReservedItem(int unitId)
    {
        if (isMaxed(36) || !isAvailable(36))
        {
            return;
        }

        boolean found = false;

        for (int i = 0; i < 3; i++)
        {
            if (reservedSlots[i] == unitId)
            {
                found = true;

                break;
            }
        }

        if (!found)
        {
            for (int i = 0; i < 3; i++)
            {
                if (reservedSlots[i] == -1)
                {
                    reservedSlots[i] = unitId;

                    break;
                }
            }

            boolean allFull = true;

            for (int i = 0; i < 3; i++)
            {
                if (reservedSlots[i] == -1)
                {
                    allFull = false;

                    break;
                }
            }

            if (allFull)
            {
                tryUnlock(36);
            }
        }
    }

    /**
     * Rebuilds the queue from current states: claimable entries first, then in-progress, then
     * waiting. It then clamps the cursor and the list box to the new length. Needs the arrays
     * allocated by initialize.
     */
    public static void rebuildQueue()
    {
        int count = unitTable.length;
        MessageDialog item;
        int i;

        for (i = 0; i < ownedIds.length; i = i + 1)
        {
            ownedIds[i] = -1;
            readyIds[i] = -1;
            pendingIds[i] = -1;
        }

        for (i = 0; i < queue.length; i = i + 1)
        {
            queue[i] = -1;
        }

        // Reapplies unlockDependents for every maxed entry. This also puts completed entries
        // (state 4) back to state 3, which is why the state 3 branch below skips rewarded ids.
        for (i = 0; i < count; i++)
        {
            item = items[i];

            if (isMaxed(item.getItemId()))
            {
                unlockDependents(item.getItemId());
            }
        }

        int ownedIndex = 0;
        int readyIndex = 0;
        int pendingIndex = 0;

        for (i = 0; i < unitTable.length; i++)
        {
            if (items[i].getState() == 3)
            {
                if (isRewarded(items[i].getItemId()))
                {
                    continue;
                }

                ownedIds[ownedIndex] = items[i].getItemId();
                ownedIndex++;
                continue;
            }

            if (items[i].getState() == 1)
            {
                readyIds[readyIndex] = items[i].getItemId();

                // Syncs the in-progress dialog's displayed page with its counter.
                if (counters != null)
                {
                    items[i].setCurrentPage(counters[i]);
                }

                readyIndex++;
                continue;
            }

            if (items[i].getState() == 2)
            {
                pendingIds[pendingIndex] = items[i].getItemId();
                pendingIndex++;
            }
        }

        // stage counts the lists from the first non-empty one onward: 3 if claimable entries
        // exist, 2 if only in-progress and waiting ones may, 1 if only waiting ones, and 0 if all
        // are empty. For example, none claimable, two in progress and none waiting gives 3 - 1 =
        // 2.
        stage = 3;

        if (ownedIndex == 0)
        {
            stage--;

            if (readyIndex == 0)
            {
                stage--;

                if (pendingIndex == 0)
                {
                    stage--;
                }
            }
        }

        // With nothing left, a completion panel replaces the list. It is created only once and
        // then kept across later rebuilds.
        if (ownedIndex == 0 && readyIndex == 0 && pendingIndex == 0)
        {
            finished = true;

            if (panel == null)
            {
                CityScreen.setDialogType(3);
                panel = CityScreen.createDialog(null, TextAccess.getText(215), null, false, true);
            }
        }
        else
        {
            finished = false;
        }

        // Each branch queues just the lists that can be non-empty at that stage, keeping the
        // claimable, in-progress, waiting order.
        if (stage > 0)
        {
            if (stage == 3)
            {
                queueIds(ownedIds);
                queueIds(readyIds);
                queueIds(pendingIds);
            }
            else if (stage == 2)
            {
                queueIds(readyIds);
                queueIds(pendingIds);
            }
            else if (stage == 1)
            {
                queueIds(pendingIds);
            }
        }

        int queueCount = 0;
        i = 0;

        // Queue entries are packed from the front, so the first -1 ends the count.
        while (i < queue.length && queue[i] != -1)
        {
            queueCount++;
            ++i;
        }

        // Keeps the cursor on the last entry after the queue shrinks; for example, cursor 5 with 3
        // entries becomes 2. An empty queue leaves the cursor unchanged.
        if (cursor > queueCount - 1 && queueCount > 0)
        {
            cursor = queueCount - 1;
        }

        HudLayout.setupTextBox(Screen.getWidth() / 2, Screen.getHeight() / 2, MessageDialog.getPanelWidth(), cursor, queueCount - 1, false, false);
    }

    /**
     * Copies ids from a list up to its first -1, each into the first empty queue slot, so order is
     * preserved.
     */
    private static void queueIds(int[] source)
    {
        for (int i = 0; i < source.length; i = i + 1)
        {
            if (source[i] == -1)
            {
                break;
            }

            MessageDialog item = items[indexById[source[i]]];

            for (int j = 0; j < queue.length; j = j + 1)
            {
                if (queue[j] == -1)
                {
                    queue[j] = item.getItemId();

                    break;
                }
            }
        }
    }

    /**
     * Sets both the done and rewarded flags and state 4. The rewarded flag is what later keeps the
     * entry out of the queue and out of hasPendingUnlock.
     */
    private static void markCompleted(MessageDialog item)
    {
        int id = item.getItemId();
        completedCount += 1;
        done[indexById[id]] = true;
        rewarded[indexById[id]] = true;
        item.setState(4);
    }

    public static void tickPanel()
    {
        if (!finished)
        {
            return;
        }

        if (panel != null)
        {
            panel.resetScroll();
        }
    }

    public static void clearPendingTap()
    {
        pendingTap = false;
    }

    public static void requestRefresh()
    {
        needsRefresh = true;
    }

    /**
     * Per-frame driver. The tap and confirm flags set by handleKey are consumed here, so input
     * takes effect on the next update rather than inside handleKey.
     */
    public static void update(int delta)
    {
        if (needsRefresh)
        {
            setSoftKeys();
            needsRefresh = false;
        }

        if (mode == 0)
        {
            if (finished)
            {
                panel.update(delta);
                return;
            }

            HudLayout.tickBoxes(delta);

            if (!pendingTap)
            {
                return;
            }

            pendingTap = false;
            int id = queue[cursor];
            MessageDialog item = items[indexById[id]];

            // Entries not yet claimable only open a CityScreen dialog with their text: in-progress
            // ones show their icon label, waiting ones their subtitle.
            if (item.getState() == 1 || item.getState() == 2)
            {
                CityScreen.setDialogType(3);

                if (item.getState() == 1)
                {
                    CityScreen.createDialog(item.getText(), item.getIconLabel(), null, false, false);
                }
                else
                {
                    CityScreen.createDialog(item.getText(), item.getSubtitle(), null, false, false);
                }

                CityScreen.requestSoftkeyRefresh();
                return;
            }

            // A claimable entry opens the reward screen. The title sits at the top, the frame
            // image has the wrapped caption beside it, and the reward number is centred on the
            // hint icon below.
            if (item.getState() == 3)
            {
                selected = id;
                int value = item.getMaxLines();
                int screenWidth = Screen.getWidth();
                int screenHeight = Screen.getHeight();
                int lineHeight = DCmDollars.getTitleFont().lineHeight();
                int top = lineHeight + 16;
                message = TextAccess.getText(288);
                textX = 8;
                textY = top;
                int iconHeight = hintIcon.getHeight();
                int iconWidth = hintIcon.getWidth();
                // The caption wraps to the shorter screen side minus 24 pixels of margin and the
                // frame width, so the same layout fits either orientation.
                lines = OptionMenu.wrapText(caption, DCmDollars.getTextFont(), HudLayout.getMinScreenSide() - 24 - frame.getWidth());
                linesX = textX + frame.getWidth() + 8;
                linesY = top;
                int textHeight = lines.length * DCmDollars.getTextFont().lineHeight();
                // Height is top plus the taller of frame and text, plus an 8-pixel gap and the
                // icon. For example, top 36, frame 60, three 14-pixel lines (42) and icon 40 give
                // 36 + 60 + 8 + 40 = 144.
                int panelHeight = frame.getHeight() > textHeight ? top + frame.getHeight() : top + textHeight;
                panelHeight += 8;
                panelHeight += iconHeight;
                // The shown number is the entry's getMaxLines value, the same figure passed to
                // HudLayout.updateProgress when the reward is confirmed.
                dialog = new TextItem(value, 1);
                dialog.setFont(HudLayout.getNumberFont());
                dialogY = linesY + textHeight + 8;
                dialogX = screenWidth / 2 - iconWidth / 2;
                dialog.setAlign(3);
                dialog.setAnchor(dialogX + iconWidth / 2, dialogY + iconHeight / 2);

                // Center the content vertically when it is shorter than the screen
                if (panelHeight < screenHeight)
                {
                    // For example, a 320-pixel screen and a 144-pixel panel shift everything down
                    // by 88. The number's anchor is moved too, because it was set before the
                    // shift.
                    int offset = (screenHeight - panelHeight) / 2;
                    textY += offset;
                    linesY += offset;
                    dialogY += offset;
                    dialog.setAnchorY(dialogY + iconHeight / 2);
                }

                // Clears the list boxes and switches to mode 1, where confirmation arrives through
                // confirmPending.
                HudLayout.clearBoxes();
                needsRefresh = true;
                setMode(1);
            }
        }
        else if (mode == 1)
        {
            if (hintIcon != null)
            {
                hintIcon.update(delta);
            }

            if (cancelIcon != null)
            {
                cancelIcon.update(delta);
            }

            if (!confirmPending)
            {
                return;
            }

            // The entry is marked rewarded before rebuildQueue so it drops out of the queue, and
            // hasPendingUnlock runs afterwards so it sees the new flag.
            confirmPending = false;
            MessageDialog item = items[indexById[selected]];
            HudLayout.updateProgress(item.getMaxLines());
            markCompleted(item);
            rebuildQueue();

            if (!hasPendingUnlock())
            {
                HudLayout.setHighlight(false);
            }

            message = null;
            lines = null;
            dialog = null;
            needsRefresh = true;
            HudLayout.setBoxesActive();
            setMode(0);
            // Progress is saved after each confirmed reward.
            GameFlow.requestSave();
        }
    }

    /**
     * Draws nothing before initialize. Mode 0 shows the entry under the cursor, or the centred
     * completion panel once finished; mode 1 shows the reward layout computed in update.
     */
    public static void render(Renderer screen)
    {
        if (!ready)
        {
            return;
        }

        boolean landscape = CityScreen.isLandscape();

        if (mode == 0)
        {
            Graphics g = screen.getGraphics();
            titleImage.draw(g, Screen.getWidth() / 2, Screen.getHeight() - titleImage.getHeight() / 2);

            if (!landscape)
            {
                // The text title is omitted in landscape.
                DCmDollars.getTitleFont().drawString(g, title, Screen.getWidth() / 2, 8, 17);
            }

            if (!finished)
            {
                int id = queue[cursor];
                MessageDialog item = items[indexById[id]];
                item.paint(screen);
                HudLayout.paintSliders(screen);
            }
            else
            {
                Graphics canvas = g;
                int x = (Screen.getWidth() - panel.getMenuWidth()) / 2;
                int y = (Screen.getHeight() - panel.getMenuHeight()) / 2;
                CityScreen.drawFrame(canvas, x, y, panel.getMenuWidth(), panel.getMenuHeight(), panel.getMenuWidth(), panel.getMenuHeight());
                panel.drawFrame(canvas, x, y);
            }
        }
        else
        {
            if (mode != 1)
            {
                return;
            }

            Renderer canvas = screen;
            Graphics g = screen.getGraphics();
            titleImage.draw(g, Screen.getWidth() / 2, Screen.getHeight() - titleImage.getHeight() / 2);

            if (cancelIcon != null)
            {
                cancelIcon.draw(g, Screen.getWidth() / 2, Screen.getHeight());
            }

            DCmDollars.getTitleFont().drawString(canvas.getGraphics(), message, Screen.getWidth() / 2, 8, 17);
            frame.draw(g, textX, textY);
            FontRenderer font = DCmDollars.getTextFont();
            int x = linesX;
            int y = linesY;

            for (int i = 0; i < lines.length; i++)
            {
                font.drawString(g, lines[i], x, y, 20);
                y += font.lineHeight();
            }

            hintIcon.draw(g, dialogX, dialogY);
            dialog.draw(-1, -1);
        }
    }

    /**
     * Returns without touching the keys while a CityScreen dialog is open; otherwise rebuilds them
     * from the mode and the state of the entry under the cursor. Key 5 goes in slot 3 in each of
     * these cases. Slot 1 holds 48 for in-progress or waiting entries and 46 for claimable ones,
     * and handleKey reads it back to decide whether a select press counts as a tap.
     */
    public static void setSoftKeys()
    {
        if (CityScreen.hasDialog())
        {
            return;
        }

        Screen.clearSoftKeys();

        if (mode == 0)
        {
            if (finished)
            {
                Screen.setSoftKey(5, 3);
                return;
            }

            int id = queue[cursor];
            MessageDialog item = items[indexById[id]];

            switch (item.getState())
            {
                case 1:
                case 2:
                    Screen.setSoftKey(5, 3);
                    Screen.setSoftKey(48, 1);
                    break;

                case 3:
                    Screen.setSoftKey(46, 1);
                    Screen.setSoftKey(5, 3);
                    break;
            }

            return;
        }

        if (mode == 1)
        {
            Screen.setSoftKey(5, 3);
        }
    }

    /**
     * Only records intent: update consumes pendingTap and confirmPending. Cursor moves set
     * needsRefresh so the soft keys follow the new entry.
     */
    public static void handleKey(int command, int key, int type)
    {
        if (mode == 0)
        {
            if (finished)
            {
                panel.handleKey(command, key);
                return;
            }

            if (key == 3)
            {
                if (command == 48 || command == 46)
                {
                    pendingTap = true;
                    return;
                }
            }
            else if (key == 0)
            {
                // Type 53 counts as a tap only while slot 1 holds 48 or 46, that is, while the
                // cursor is on a queued entry.
                if (type == 53 && (Screen.getSoftKey(1) == 48 || Screen.getSoftKey(1) == 46))
                {
                    pendingTap = true;
                    return;
                }

                if (type == 52)
                {
                    if (cursor > 0)
                    {
                        HudLayout.decrementA();
                        cursor = cursor - 1;
                        needsRefresh = true;
                    }
                }
                else if (type == 54 && queue[cursor + 1] != -1)
                {
                    HudLayout.incrementA();
                    cursor = cursor + 1;
                    needsRefresh = true;
                }
            }
        }
        else if (mode == 1)
        {
            if (key == 3 && command == 5)
            {
                confirmPending = true;
            }
        }
    }
    // Each row: id, prerequisite id (-1 if none), required player level, target count,
    // cost threshold, then further values passed to the entry's MessageDialog.
    private static int[][] unitTable =
    {
        {2, -1, 1, 1, 0, 35000, 54, 55},
        {28, 2, 1, 1, 0, 25000, 102, 103},
        {18, 2, 1, 1, 3, 30000, 82, 83},
        {19, 18, 1, 1, 10, 35000, 84, 85},
        {20, 19, 1, 1, 16, 60000, 86, 87},
        {23, -1, 1, 1, 12, 25000, 92, 93},
        {24, 23, 1, 1, 16, 60000, 94, 95},
        {7, -1, 1, 1, 0, 35000, 60, 61},
        {25, 7, 1, 1, 30, 40000, 96, 97},
        {8, -1, 1, 1, 0, 35000, 62, 63},
        {21, 8, 1, 1, 12, 35000, 88, 89},
        {29, 8, 1, 50, 0, 55000, 104, 105},
        {10, -1, 1, 2, 0, 35000, 66, 67},
        {11, -1, 13, 3, 0, 40000, 68, 69},
        {12, -1, 24, 1, 0, 40000, 70, 71},
        {13, -1, 6, 1, 0, 40000, 72, 73},
        {16, -1, 23, 3, 0, 250000, 78, 79},
        {17, -1, 3, 1, 0, 35000, 80, 81},
        {26, -1, 18, 1, 90, 50000, 98, 99},
        {5, -1, 1, 2, 0, 40000, 56, 57},
        {6, 5, 1, 20, 0, 50000, 58, 59},
        {30, -1, 4, 10, 0, 30000, 106, 107},
        {31, 30, 4, 50, 0, 35000, 108, 109},
        {32, 31, 4, 100, 0, 40000, 110, 111},
        {33, 32, 4, 200, 0, 45000, 112, 113},
        {34, -1, 20, 1, 0, 55000, 114, 115},
        {37, -1, 10, 1, 1000000, 35000, 120, 121},
        {35, -1, 10, 1, 10000000, 125000, 116, 117},
        {38, -1, 1, 1, 1000000, 35000, 122, 123},
        {39, 38, 1, 1, 5000000, 55000, 124, 125},
        {40, 39, 1, 1, 10000000, 125000, 126, 127},
        {36, -1, 17, 1, 6, 200000, 118, 119},
        {100, -1, 1, 10, 0, 50000, 128, 129}
    };
    /**
     * Maps an id to its row index. Unset ids read as 0, so tryUnlock compares the row's id before
     * trusting the lookup.
     */
    private static int[] indexById;
    private static MessageDialog[] items;
    /**
     * ownedIds, readyIds and pendingIds hold claimable, in-progress and waiting ids for one
     * rebuild, packed from the front and ended by -1.
     */
    private static int[] ownedIds;
    private static int[] readyIds;
    private static int[] pendingIds;
    /**
     * Display order built by rebuildQueue; cursor indexes into it.
     */
    private static int[] queue;
    /**
     * Per-row event count; an entry is maxed once this reaches the row's target column.
     */
    private static int[] counters;
    private static boolean[] done;
    /**
     * Set on confirmation; keeps an entry out of the queue and out of hasPendingUnlock.
     */
    private static boolean[] rewarded;
    private static boolean ready = false;
    /**
     * Completion panel, created once all three lists are empty.
     */
    private static OptionMenu panel = null;
    /**
     * Id of the entry whose reward screen is open.
     */
    private static int selected;
    private static String title;
    private static int cursor = 0;
    private static int completedCount = 0;
    private static String caption;
    private static String[] lines;
    private static TextItem dialog;
    private static String message;
    private static Image2 frame;
    private static Image2 hintIcon;
    private static Image2 titleImage;
    private static Image2 cancelIcon;
    private static int textX;
    private static int textY;
    private static int linesX;
    private static int linesY;
    private static int dialogX;
    private static int dialogY;
    private static boolean finished;
    private static int stage;
    /**
     * Set by handleKey and consumed by update in mode 0.
     */
    private static boolean pendingTap;
    /**
     * Set in mode 1 and consumed by update to apply the reward.
     */
    private static boolean confirmPending;
    private static boolean needsRefresh;

    /**
     * Adds one to an entry's counter if the id has its own row, is not maxed and is available.
     * Returns true only on the step that reaches the target, after opening its dependents; earlier
     * steps just update the dialog page. For example, entry 30 has target 10, so its tenth call
     * returns true.
     */
    public static final boolean tryUnlock(int unitId)
    {
        if (unitTable[indexById[unitId]][0] == unitId && !isMaxed(unitId) && isAvailable(unitId))
        {
            int index = indexById[unitId];
            counters[index]++;

            if (isMaxed(unitId))
            {
                unlockDependents(unitId);
                return true;
            }

            items[index].setCurrentPage(counters[index]);
        }

        return false;
    }

    /**
     * Counts at or beyond the target both count as maxed.
     */
    private static boolean isMaxed(int id)
    {
        int index = indexById[id];

        if (counters[index] >= unitTable[index][3])
        {
            return true;
        }

        return false;
    }

    /**
     * Root entries need only the level; others also need their prerequisite maxed. A chain such as
     * 30, 31, 32, 33 therefore opens one step at a time.
     */
    private static boolean isAvailable(int id)
    {
        int index = indexById[id];

        if (unitTable[index][1] == -1)
        {

            if (unitTable[index][2] <= Rules.getLevel())
            {
                return true;
            }

            return false;
        }

        if (unitTable[index][2] <= Rules.getLevel())
        {
            if (isMaxed(unitTable[index][1]))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isRewarded(int id)
    {
        int index = indexById[id];
        return rewarded[index];
    }

    /**
     * Puts the parent in state 3, then opens in state 1 each unmaxed row whose level is met and
     * that is either a root or a direct child of this parent. Grandchildren wait for their own
     * parent.
     */
    private static final void unlockDependents(int parentId)
    {
        int index = indexById[parentId];
        items[index].setState(3);

        for (int i = 0; i < unitTable.length; ++i)
        {
            if (isMaxed(unitTable[i][0]))
            {
                continue;
            }

            if (unitTable[i][1] == -1)
            {
                if (unitTable[i][2] <= Rules.getLevel())
                {
                    items[i].setState(1);
                }
            }
            else if (unitTable[i][2] <= Rules.getLevel())
            {
                if (unitTable[i][1] == parentId)
                {
                    items[i].setState(1);
                }
            }
        }
    }

    /**
     * Moves unmaxed root entries from waiting (2) to in progress (1) once their level is met;
     * other states are left as they are.
     */
    public static final void unlockFreeItems()
    {
        for (int i = 0; i < unitTable.length; ++i)
        {
            if (isMaxed(unitTable[i][0]))
            {
                continue;
            }

            if ((unitTable[i][1] == -1) && (unitTable[i][2] <= Rules.getLevel()))
            {
                if (items[i].getState() == 2)
                {
                    items[i].setState(1);
                }
            }
        }
    }

    /**
     * Dispatches on the unit's target id, and several ids can feed one entry; for example ids 27
     * to 29, 31 and 32 all call tryUnlock(10). Ids not listed are ignored.
     */
    public static void onEvent(GameUnit trigger)
    {
        int type = trigger.getTargetId();

        switch (type)
        {
            case 31:
            case 32:
            case 27:
            case 28:
            case 29:
                tryUnlock(10);
                break;

            case 2:
                tryUnlock(7);
                break;

            case 36:
                tryUnlock(17);
                addReservedItem(type);
                break;

            case 34:
                tryUnlock(17);
                addReservedItem(type);
                break;

            case 35:
                tryUnlock(17);
                addReservedItem(type);
                break;

            case 30:
                tryUnlock(11);
                break;

            case 13:
                tryUnlock(16);
                break;

            case 33:
                tryUnlock(12);
                break;

            case 3:
                tryUnlock(13);
                break;

            case 15:
                tryUnlock(15);
                break;

            case 5:
                tryUnlock(14);
                break;

            case 17:
                tryUnlock(2);
                addActiveItem(type);
                break;

            case 18:
                tryUnlock(8);
                addActiveItem(type);
                break;

            case 19:
                addActiveItem(type);
                break;

            case 20:
                addActiveItem(type);
                break;

            case 21:
                addActiveItem(type);
                break;

            case 22:
                addActiveItem(type);
                break;

            case 23:
                addActiveItem(type);
                break;

            case 24:
                addActiveItem(type);
                break;

            case 25:
                addActiveItem(type);
                break;

            case 26:
                addActiveItem(type);
                break;
        }
    }

    /**
     * Layout: the row count, then for each row an int counter and the done and rewarded flags,
     * then five active and three reserved slot ints. Needs initialize or load first so the arrays
     * exist.
     */
    public static DataStream save(DataStream stream)
    {
        stream.writeInt(counters.length);

        for (int i = 0; i < counters.length; ++i)
        {
            stream.writeInt(counters[i]);
            stream.writeBoolean(done[i]);
            stream.writeBoolean(rewarded[i]);
        }

        for (int i = 0; i < 5; i = i + 1)
        {
            stream.writeInt(activeSlots[i]);
        }

        for (int i = 0; i < 3; i = i + 1)
        {
            stream.writeInt(reservedSlots[i]);
        }

        return stream;
    }

    /**
     * Reads the layout written by save, allocating arrays only if missing. The stored count drives
     * the row loop and must not exceed the table's row count. Dialogs are not touched; a following
     * initialize turns the loaded counters and flags into states.
     */
    public static DataStream load(DataStream stream)
    {
        int count = stream.readInt();

        if (counters == null)
        {
            counters = new int[unitTable.length];
        }

        if (done == null)
        {
            done = new boolean[unitTable.length];
        }

        if (rewarded == null)
        {
            rewarded = new boolean[unitTable.length];
        }

        if (activeSlots == null)
        {
            activeSlots = new int[5];
        }

        if (reservedSlots == null)
        {
            reservedSlots = new int[3];
        }

        for (int i = 0; i < count; ++i)
        {
            counters[i] = stream.readInt();
            done[i] = stream.readBoolean();
            rewarded[i] = stream.readBoolean();
        }

        for (int i = 0; i < 5; i = i + 1)
        {
            activeSlots[i] = stream.readInt();
        }

        for (int i = 0; i < 3; i = i + 1)
        {
            reservedSlots[i] = stream.readInt();
        }

        return stream;
    }

    /**
     * Reads the threshold column; the id needs a row of its own, since unset ids map to row 0.
     */
    public static int getCost(int unitId)
    {
        return unitTable[indexById[unitId]][4];
    }

    /**
     * Column 6, which is also the second argument given to the entry's MessageDialog.
     */
    public static int getIconId(int unitId)
    {
        return unitTable[indexById[unitId]][6];
    }

    /**
     * True while any entry has reached its target but its reward is still unconfirmed.
     */
    public static boolean hasPendingUnlock()
    {
        int i;

        for (i = 0; i < unitTable.length; ++i)
        {
            MessageDialog dialog = items[i];
            int unitId = dialog.getItemId();

            if (isMaxed(unitId) && !isRewarded(unitId))
            {
                return true;
            }
        }

        return false;
    }
}
