/*
 * Plays a binary menu script: load parses a table of nodes (menu pages, then link nodes, then
 * branch nodes) and a table mapping command codes to nodes, and buildPage later turns each page's
 * bytes into an OptionMenu through ScriptCallbacks. Navigation goes through jump, which sets the
 * static pendingNode and keeps a history stack for going back; update sees the pending node and
 * calls enterNode, which resolves branch nodes and plans the loading steps. process then moves the
 * static mode through timed phases 1, 2, 4 and 5 and the step-driven loading phase 3, skipping any
 * phase with nothing to do, and returns to 0, where keys and menu input are handled. paint,
 * paintState and getProgress read the same mode and step counters, and the static pendingNode,
 * currentNode, mode and image cache are shared by every instance.
 */
package unnamed;

import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptPlayer {
    /**
     * Node to move to, or -1 when none; update starts a transition when it is set in mode 0, and
     * process resets it to -1 once the switch is made.
     */
    public static int pendingNode = -1;
    /**
     * Node on screen; stays -1 until the first transition reaches phase 4.
     */
    private static int currentNode = -1;
    /**
     * Transition phase: 0 is idle and interactive, 1 to 5 are the phases process steps through;
     * static, so every instance shares it.
     */
    private static int mode;
    /**
     * Images and sprite sets keyed by image id, filled by readImages; buildPage creates it lazily,
     * and it is set to null when a node switch completes and when refresh releases every page.
     */
    private static Hashtable imageCache;
    private static final int[] EMPTY_INTS = new int[0];
    private ScriptCallbacks callbacks;
    private byte[] data;
    /**
     * Maps a command code to a target node; an entry of -1 means the code only runs a command
     * through the callbacks.
     */
    private short[] jumpTable;
    private int pageCount;
    /**
     * Index of the first link node; equal to pageCount because links are numbered right after the
     * pages.
     */
    private int pageBase;
    private int linkCount;
    /**
     * Index of the first branch node, which is pageCount + linkCount.
     */
    private int branchBase;
    private int branchCount;
    private byte[] nodeTypes;
    private short[] nodeOffsets;
    private OptionMenu currentPage;
    /**
     * Targets of the link node being shown; jump(-2) follows links[0].
     */
    private int[] links;
    /**
     * The two targets of the branch being resolved: enterNode follows [0] when the callbacks
     * report the branch blocked, [1] otherwise.
     */
    private int[] branchTargets;
    private OptionMenu[] pages;
    /**
     * Per page, flat pairs of soft key kind and target node, matched against soft key presses in
     * update; null when the page has none.
     */
    private short[][] pageConditions;
    private int[][] pageArgs;
    private int[][] branchTable;
    /**
     * Stack of nodes to return to, with historyTop as its size; sized to the node count.
     */
    private short[] history;
    private int historyTop;
    /**
     * Last selected item per page stored as a byte; it is read back with & 0xFF, so indices up to
     * 255 round-trip.
     */
    private byte[] savedStates;
    /**
     * Per node type, whether that type's resources were loaded; refresh clears entries when
     * switching to a type that cannot share them.
     */
    private boolean[] visited;
    /**
     * Pages to build during loading, one step each, after the type and layer steps.
     */
    private short[] candidates;
    private int pendingIndex;
    /**
     * Set by pause so the first update after the rebuild restores pendingIndex as the page
     * selection.
     */
    private boolean resumePending;
    /**
     * True after a forward jump so the target page opens at item 0; false after going back so its
     * saved selection is restored.
     */
    private boolean jumped;
    /**
     * Whether leaving the current node pushes it onto history; taken from showsSoftKeys on entry
     * and cleared for branch nodes.
     */
    private boolean refreshNeeded;
    /**
     * Flags passed to the paint callbacks: bit 1 is set when the transition has loading steps, bit
     * 0 on the phase-5 animation; phase 2 uses 3 and phase 4 uses 2.
     */
    private int pickState;
    private int prevNode;
    private int selectedNode;
    /**
     * extraSteps, stepOffset and stepTotal split the loading steps into ranges, and stepIndex
     * counts through them; see update.
     */
    private int extraSteps;
    private int stepOffset;
    private int stepTotal;
    /**
     * Share of the 100-point progress reserved for draining the image queue, taken from
     * getLayerDepth.
     */
    private int stepDuration;
    private int stepIndex;
    /**
     * True in the second loading stage, when steps load queued images instead of building pages.
     */
    private boolean stepping;
    /**
     * holding and holdStart keep phase 3 on screen for 150 ms after all steps finish.
     */
    private boolean holding;
    private long holdStart;
    private int modeTicks;
    private int modeDuration;
    /**
     * Forces every page and the image cache to be released and rebuilt on the next transition;
     * pause sets it.
     */
    private boolean dirty;
    /**
     * Sprites captured from entries 2 and 5 of a page and reused by entries 6, 7 and 9; they
     * persist across pages.
     */
    private Image2 leftIcon;
    private Image2 rightIcon;

    /**
     * A truncated script ends load with EOFException, which is dropped here, so only the fields
     * set before that point are filled.
     */
    public ScriptPlayer(int scriptId, ScriptCallbacks callbacks) {
        try {
            this.load(scriptId, callbacks);
        } catch (EOFException e) {
        }
    }

    public static int getCurrentNode() {
        return currentNode;
    }

    /**
     * Advances one frame: outside mode 0 it runs the current phase and returns, except that phase
     * 5 also falls through to the input handling below; in mode 0 a pending node starts a
     * transition instead.
     */
    public final void update(int deltaTime) {
        int count;
        if (mode != 0) {
            GameMidlet.requestSkipTiming();
            if (mode == 3) {
                long startTime;
                if (this.stepIndex < this.stepTotal) {
                    startTime = System.currentTimeMillis();
                    // run loading steps for at most about 50 ms per call
                    do {
                        // Step ranges: [0, stepOffset) loads the node type, the next extraSteps
                        // steps load the layer, the rest build candidate pages. With stepOffset 2,
                        // extraSteps 3 and 4 candidates, stepTotal is 9 and step 6 gives count 4,
                        // offset 1, building candidates[1].
                        if (this.stepping) {
                            ImageCache.loadNextQueued();
                        } else if (this.stepIndex < this.stepOffset) {
                            byte type = this.nodeTypes[pendingNode];
                            this.callbacks.loadNodeStep(type, this.stepIndex);
                        } else if ((count = this.stepIndex - this.stepOffset) < this.extraSteps) {
                            this.callbacks.loadExtraStep(pendingNode, count);
                        } else {
                            int offset = count - this.extraSteps;
                            short node = this.candidates[offset];
                            // A page cut short by the end of the data is left partly built; the
                            // step still counts as done.
                            try {
                                this.buildPage(node);
                            }
                            catch (EOFException e) {}
                        }
                        ++this.stepIndex;
                    } while (this.stepIndex < this.stepTotal && (count = (int)(System.currentTimeMillis() - startTime)) < 50);
                    return;
                }
                // When the planned steps are done, images queued during them become a second run
                // of steps, reusing stepIndex and stepTotal with stepping set so getProgress uses
                // the reserved share.
                if (!this.stepping && (count = ImageCache.queueSizeOf()) > 0) {
                    this.stepIndex = 0;
                    this.stepTotal = count;
                    this.stepping = true;
                    return;
                }
                // count is reused as a flag: 0 until 150 ms have passed since the hold began, then
                // 1, which ends the hold and moves to the next phase.
                startTime = System.currentTimeMillis();
                if (!this.holding) {
                    this.holding = true;
                    this.holdStart = startTime;
                }
                count = (int)(startTime - this.holdStart) < 150 ? 0 : 1;
                if (count != 0) {
                    this.holding = false;
                }
                if (count != 0) {
                    this.process();
                    return;
                }
                return;
            }
            // Phases 1, 2, 4 and 5 are timed: ticks are clamped to modeDuration when it runs out
            // and process picks the next phase.
            this.modeTicks += deltaTime;
            if (this.modeTicks < this.modeDuration) {
                // Phase 5 falls through so the new node is polled and its menu updated while the
                // phase runs.
                if (mode != 5) return;
            } else if (this.modeTicks >= this.modeDuration) {
                this.modeTicks = this.modeDuration;
                this.process();
                return;
            }
        } else if (pendingNode != -1) {
            GameMidlet.requestSkipTiming();
            this.enterNode();
            return;
        }
        // The callbacks return a jump code for the frame; -1 makes jump do nothing.
        count = this.callbacks.updateAndPoll(currentNode, deltaTime);
        this.jump(count);
        if (this.currentPage != null) {
            // The first frame after pause restores the selection and skips menu input.
            if (this.resumePending) {
                this.resumePending = false;
                this.currentPage.selectItem(this.pendingIndex);
                return;
            }
            int[] cell = this.currentPage.update(deltaTime);
            // The selection is saved every frame so returning to the page restores it.
            this.savedStates[currentNode] = (byte)this.currentPage.getSelectedIndex();
            if (cell != null) {
                // A cell with kind 1 carries a jump code; kind 0 carries a soft key kind.
                if (cell[0] == 1) {
                    this.jump(cell[1]);
                    return;
                }
                if (cell[0] == 0) {
                    int action = 0;
                    short[] cond;
                    // cond holds (kind, target) pairs, so i advances twice per iteration; every
                    // matching pair calls jump, the last one setting pendingNode.
                    if ((cond = this.pageConditions[currentNode]) != null) {
                        for (int i = 0; i < cond.length; ++i) {
                            short kind = cond[i++];
                            short dest = cond[i];
                            if (kind == cell[1]) {
                                action = 1;
                                this.jump(dest);
                            }
                        }
                    }
                    // With no matching pair, a soft key of kind 2 goes back one step in history.
                    if (action == 0 && cell[1] != -1 && Screen.getSoftKeyKind(cell[1]) == 2) {
                        this.jump(-3);
                    }
                }
            }
        }
    }

    /**
     * Reads one page record at nodeOffsets[node] and builds its OptionMenu. Layout: entry count,
     * two bytes passed to initMenu, a style byte, the title label offset, one image record, the
     * title position, two soft keys as (kind, target) bytes, then one record per entry chosen by
     * its type byte. Entry positions count from 0 and include skipped records.
     */
    private void buildPage(short node) throws EOFException {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        int nodeOffset = this.nodeOffsets[node];
        DataStream stream = DataStream.wrap(this.data, nodeOffset, this.data.length - nodeOffset);
        int labelCount = stream.readUnsignedByte();
        Vector pairs = new Vector();
        Image[][] images = new Image[1][];
        Image2[] sprites = new Image2[1];
        int side = stream.readUnsignedByte();
        int spriteType = stream.readUnsignedByte();
        OptionMenu menu = new OptionMenu();
        // The menu goes to the callbacks with stage 0 before it is filled, stage 1 after all
        // entries, and stages 2 and 3 around flush when process shows it.
        this.callbacks.addEntry(node, menu, 0);
        this.callbacks.initMenu(menu, side, labelCount, spriteType);
        int state = stream.readUnsignedByte();
        this.callbacks.setMenuStyle(menu, state);
        int titleOffset = stream.readInt();
        String title = this.callbacks.getLabel(node, titleOffset, -1);
        // images and sprites are one-element out-parameters, overwritten by every readImages call,
        // so each result is copied out before the next read.
        readImages(stream, 1, images, sprites);
        Image titleImage = images[0] == null ? null : images[0][0];
        Image2 titleSprite = sprites[0];
        int titlePos = stream.readUnsignedByte();
        if (title != null || titleSprite != null || titleImage != null) {
            if (titleSprite != null) this.callbacks.setMenuHeaderSprite(menu, title, titleSprite, titlePos);
            else {
                this.callbacks.setMenuHeader(menu, title, titleImage, titlePos);
            }
        }
        byte kind = stream.readByte();
        int n = stream.readUnsignedByte();
        // A target byte of 0xFF means the soft key leads nowhere, so it gets no condition pair;
        // the kind is still passed to setMenuSoftkey.
        if (n != 0xFF) {
            pairs.addElement(new Integer(kind));
            pairs.addElement(new Integer(n));
        }
        this.callbacks.setMenuSoftkey(menu, kind, 0);
        kind = stream.readByte();
        n = stream.readUnsignedByte();
        if (n != 0xFF) {
            pairs.addElement(new Integer(kind));
            pairs.addElement(new Integer(n));
        }
        this.callbacks.setMenuSoftkey(menu, kind, 1);
        n = 0;
        while (n < labelCount) {
            int entryType;
            // An unknown entry type reads no payload beyond its type byte.
            switch (entryType = stream.readUnsignedByte()) {
                case 0: {
                    int labelOffset = stream.readInt();
                    String label = this.callbacks.getLabel(node, labelOffset, n);
                    readImages(stream, 3, images, sprites);
                    Image[] imgA = images[0];
                    Image2 imgSpriteA = sprites[0];
                    // Entries 2 and 5 capture their sprites for later entries; entries 6, 7 and 9
                    // take fixed labels and reuse those sprites, which are null if no page has set
                    // them yet; entries 7 and 8 pick their label by PlayerData.level.
                    if (n == 2) {
                        this.leftIcon = imgSpriteA;
                    } else if (n == 5) {
                        this.rightIcon = imgSpriteA;
                    } else if (n == 6) {
                        label = "更多游戏";
                        imgSpriteA = this.leftIcon;
                    } else if (n == 7) {
                        label = PlayerData.level >= 2 ? "游戏圈圈" : "精品推荐";
                        imgSpriteA = this.rightIcon;
                    } else if (n == 8) {
                        if (PlayerData.level >= 2) {
                            label = "精品推荐";
                        }
                    } else if (n == 9) {
                        label = "游戏介绍";
                        imgSpriteA = this.rightIcon;
                    }
                    int target = readIndex(stream);
                    this.callbacks.addAnimatedEntry(node, menu, n, entryType, label, imgSpriteA, imgA, target);
                    break;
                }
                case 1: {
                    int labelOffset = stream.readInt();
                    String label = this.callbacks.getLabel(node, labelOffset, n);
                    readImages(stream, 4, images, sprites);
                    Image[] imgA2 = images[0];
                    Image2 imgSpriteA2 = sprites[0];
                    int optionCount = stream.readUnsignedByte();
                    // The entry is followed by its option count, one label offset per option and
                    // then one image record per option.
                    String[] rs = new String[optionCount];
                    for (int i = 0; i < optionCount; ++i) {
                        int optionOffset = stream.readInt();
                        rs[i] = this.callbacks.getLabel(node, optionOffset, n);
                    }
                    readImages(stream, optionCount, images, sprites);
                    Image[] imgB = images[0];
                    Image2 imgSpriteB = sprites[0];
                    int target = readIndex(stream);
                    this.callbacks.addComplexEntry(node, menu, n, label, imgSpriteA2, imgA2, rs, imgSpriteB, imgB, target);
                    break;
                }
                case 2: {
                    // Entries of type 2 are skipped over as 27 bytes.
                    stream.skip(0x1B);
                    break;
                }
                case 3: {
                    int value = stream.readUnsignedByte();
                    int labelOffset = stream.readInt();
                    String label = this.callbacks.getLabel(node, labelOffset, n);
                    int textOffset = stream.readInt();
                    String text = this.callbacks.getLabel(node, textOffset, n);
                    readImages(stream, 3, images, sprites);
                    Image[] imgC = images[0];
                    Image2 imgSpriteC = sprites[0];
                    int style = stream.readUnsignedByte();
                    int target = readIndex(stream);
                    this.callbacks.addFieldEntry(menu, n, value, label, text, imgSpriteC, imgC, style, target);
                    break;
                }
                case 4: {
                    int labelOffset = stream.readInt();
                    String label = this.callbacks.getLabel(node, labelOffset, n);
                    readImages(stream, 1, images, sprites);
                    Image[] imgD = images[0];
                    Image2 imgSpriteD = sprites[0];
                    // Type 4 reuses the animated entry with type 1 and no target.
                    this.callbacks.addAnimatedEntry(node, menu, n, 1, label, imgSpriteD, imgD, -1);
                    break;
                }
                default:
                    break;
            }
            ++n;
        }
        // Conditions are stored only when at least one soft key has a target, so pageConditions
        // stays null otherwise.
        this.callbacks.addEntry(node, menu, 1);
        this.callbacks.placeMenu(menu);
        menu.selectItem(0);
        this.pages[node] = menu;
        if (pairs.size() > 0) {
            short[] conds = new short[pairs.size()];
            for (int i = 0; i < pairs.size(); ++i) {
                conds[i] = (short)((Integer)pairs.elementAt(i)).intValue();
            }
            this.pageConditions[node] = conds;
        }
    }

    /**
     * Phases 1 and 5 draw through paintArea and phases 2 and 4 through paintOverlay; phase 3 and
     * idle draw nothing here.
     */
    public final void paintState(Graphics g) {
        if (mode == 5 || mode == 1) {
            this.callbacks.paintArea(this.pickState, this.prevNode, this.selectedNode, this.modeTicks, g);
            return;
        }
        if (mode == 2 || mode == 4) {
            this.callbacks.paintOverlay(this.pickState, this.prevNode, this.selectedNode, this.modeTicks, g);
        }
    }

    public final void paint(Graphics g) {
        // During phases 2 to 4 only the progress display is drawn; node 2 draws nothing at all.
        if (isTransitioning()) {
            this.callbacks.paintProgress(g, this.getProgress());
            return;
        }
        if (currentNode == 2) return;
        this.callbacks.paintNode(currentNode, g);
        if (this.currentPage != null) {
            this.callbacks.paintMenu(currentNode, g, this.currentPage);
        }
    }

    /**
     * Keys are taken only while idle or during phase 5, and go to the menu before the callbacks.
     */
    public final void handleKey(int keyCode, int state) {
        if (!(mode == 0 || mode == 5)) return;
        if (this.currentPage != null) {
            this.currentPage.handleKey(keyCode, state);
        }
        if (this.callbacks != null) {
            this.callbacks.onKey(currentNode, keyCode, state);
        }
    }

    private static boolean isTransitioning() {
        if (mode < 2 || mode > 4) return false;
        return true;
    }

    /**
     * Inside phases 2 to 4 the transition restarts from phase 1 with dirty set so every page and
     * image is rebuilt, targeting the pending node or the current one; node 3 also keeps its
     * selection for resumePending. Outside those phases menu scrolling stops and the callbacks'
     * destroy runs.
     */
    public final void pause() {
        if (isTransitioning()) {
            this.dirty = true;
            if (pendingNode == -1) {
                pendingNode = currentNode;
            }
            if (currentNode == 3) {
                if (this.currentPage != null) {
                    this.resumePending = true;
                    this.pendingIndex = this.currentPage.getSelectedIndex();
                }
                // refresh clears dirty after releasing all pages, so it is set again for
                // enterNode, which then treats the current node's type as unloaded.
                this.refresh();
                this.dirty = true;
                mode = 1;
                this.enterNode();
            } else if (mode != 0) {
                mode = 1;
                this.enterNode();
            }
            if (currentNode == 2) {
                BuffManager.reset();
            }
        } else {
            if (this.currentPage != null) {
                this.currentPage.stopScroll();
            }
            this.callbacks.destroy();
        }
    }

    public final void release() {
        this.callbacks.skipNextUpdate();
    }

    /**
     * Header layout: jump count, an ignored byte, the jump table as shorts, node type count, page,
     * link and branch counts, one type byte and one short offset per node, then the start node.
     * Link records are a count plus target bytes; branch records are two target bytes, and 0xFF
     * reads as -1.
     */
    private void load(int scriptId, ScriptCallbacks callbacks) throws EOFException {
        DataStream stream;
        int jumpCount;
        int branchTotal;
        int nodeTotal;
        int jumpIndex;
        this.callbacks = callbacks;
        this.data = Screen.loadData(scriptId);
        stream = DataStream.wrap(this.data, 0, this.data.length);
        jumpCount = stream.readUnsignedByte();
        stream.readUnsignedByte();
        this.jumpTable = new short[jumpCount];
        for (jumpIndex = 0; jumpIndex < jumpCount; ++jumpIndex) {
            this.jumpTable[jumpIndex] = stream.readShort();
        }
        this.visited = new boolean[stream.readUnsignedByte()];
        this.pageCount = stream.readUnsignedByte();
        this.pageBase = this.pageCount;
        this.linkCount = stream.readUnsignedByte();
        this.branchBase = this.pageBase + this.linkCount;
        branchTotal = stream.readUnsignedByte();
        nodeTotal = this.pageCount + this.linkCount + branchTotal;
        this.nodeTypes = new byte[nodeTotal];
        for (jumpIndex = 0; jumpIndex < nodeTotal; ++jumpIndex) {
            this.nodeTypes[jumpIndex] = stream.readByte();
        }
        this.nodeOffsets = new short[nodeTotal];
        for (jumpIndex = 0; jumpIndex < nodeTotal; ++jumpIndex) {
            this.nodeOffsets[jumpIndex] = stream.readShort();
        }
        pendingNode = stream.readUnsignedByte();
        this.pages = new OptionMenu[this.pageCount];
        this.pageConditions = new short[this.pageCount][];
        this.pageArgs = new int[this.linkCount][];
        this.branchTable = new int[branchTotal][];
        this.savedStates = new byte[this.pageCount];
        // link nodes follow the pages, branch nodes follow the links
        int node = this.pageCount;
        for (jumpIndex = 0; jumpIndex < this.linkCount; ++jumpIndex) {
            int[] targets = EMPTY_INTS;
            // Because pageBase equals pageCount this index equals node, the link's own node index.
            int nodeOffset = this.nodeOffsets[this.pageCount + (node - this.pageBase)];
            DataStream argStream = DataStream.wrap(this.data, nodeOffset, this.data.length - nodeOffset);
            int count = argStream.readUnsignedByte();
            if (count > 0) {
                targets = new int[count];
                for (int i = 0; i < count; ++i) {
                    targets[i] = ScriptPlayer.readIndex(argStream);
                }
            }
            this.pageArgs[node - this.pageBase] = targets;
            ++node;
        }
        for (jumpIndex = 0; jumpIndex < branchTotal; ++jumpIndex) {
            int branchOffset = this.nodeOffsets[this.pageCount + this.linkCount + (node - this.branchBase)];
            DataStream branchStream = DataStream.wrap(this.data, branchOffset, this.data.length - branchOffset);
            int[] pair = new int[2];
            pair[0] = ScriptPlayer.readIndex(branchStream);
            pair[1] = ScriptPlayer.readIndex(branchStream);
            this.branchTable[node - this.branchBase] = pair;
            ++node;
        }
        this.branchCount = branchTotal;
        // History is sized to the node count, one slot per node.
        this.history = new short[this.pageCount + branchTotal + this.linkCount];
        this.historyTop = 0;
        this.refreshNeeded = false;
    }

    /**
     * Releases what the next node does not need: all pages when dirty; when the node type changes
     * to one the callbacks cannot share, every other visited type and its pages; and a page node
     * with no type (-1) is released so it is rebuilt.
     */
    private void refresh() {
        byte nextType;
        byte curType;
        if (this.dirty) {
            this.dirty = false;
            int pageIdx = this.pageCount;
            while (--pageIdx >= 0) {
                this.releasePage(pageIdx);
            }
            imageCache = null;
            this.currentPage = null;
        }
        nextType = this.nodeTypes[pendingNode];
        curType = currentNode != -1 ? this.nodeTypes[currentNode] : (byte)-1;
        if (curType != -1) {
            if (curType != nextType && !this.callbacks.isSelectable(curType, nextType)) {
                int typeIdx = this.visited.length;
                while (--typeIdx >= 0) {
                    // The incoming type keeps its resources; only other loaded types are released.
                    if (!this.visited[typeIdx] || typeIdx == nextType) continue;
                    this.callbacks.releaseNodeType(typeIdx);
                    int nodeIdx = this.nodeTypes.length;
                    while (--nodeIdx >= 0) {
                        if (this.nodeTypes[nodeIdx] != typeIdx || !this.isPage(nodeIdx)) continue;
                        this.releasePage(nodeIdx);
                    }
                    this.visited[typeIdx] = false;
                }
            }
        } else if (this.isPage(currentNode)) {
            this.releasePage(currentNode);
        }
        this.links = null;
        this.branchTargets = null;
        this.currentPage = null;
        // Link, branch and page references are cleared on every call, so process case 4 must set
        // them again for the new node.
        Screen.clearCache();
    }

    private void setMode(int newMode) {
        this.modeTicks = 0;
        mode = newMode;
    }

    private boolean hasSteps() {
        if (this.stepTotal > 0) return true;
        return false;
    }

    /**
     * Runs the action that ends the current phase, then moves to the next phase that has work:
     * phase 1 refreshes, 4 switches nodes and 5 returns to idle. Timed phases need a node change
     * or loading steps, phases 1 and 2 also need a previous node, 3 needs steps and 4 follows only
     * a phase 3. Example: first entry with no steps skips 1 to 4 and lands in 5.
     */
    private void process() {
        boolean should = false;
        int target = mode;
        do {
            switch (target) {
                case 1: {
                    if (currentNode == -1) break;
                    this.refresh();
                    break;
                }
                case 4: {
                    byte pendingType = this.nodeTypes[pendingNode];
                    if (pendingType != -1) {
                        this.visited[pendingType] = true;
                    }
                    imageCache = null;
                    this.callbacks.setLayerVisible(pendingNode, false);
                    int previousNode = currentNode;
                    // The switch happens here; a node already in history is treated as a return,
                    // so the stack is cut back to the point where it was pushed.
                    currentNode = pendingNode;
                    pendingNode = -1;
                    int index = this.historyTop;
                    while (--index >= 0) {
                        if (this.history[index] != currentNode) continue;
                        this.historyTop = index;
                        break;
                    }
                    int node = currentNode;
                    if (this.isPage(node)) {
                        this.currentPage = this.pages[node];
                        // A forward jump opens the page at item 0; otherwise the saved selection
                        // is restored.
                        if (this.jumped) {
                            this.currentPage.selectItem(0);
                        } else {
                            this.currentPage.selectItem(this.savedStates[currentNode] & 0xFF);
                        }
                        this.callbacks.addEntry(node, this.currentPage, 2);
                        this.currentPage.flush();
                        this.callbacks.addEntry(node, this.currentPage, 3);
                        this.refreshNeeded = this.callbacks.showsSoftKeys(node);
                    } else {
                        // Nodes past the link range are branches; link nodes expose their targets
                        // for jump(-2).
                        if (node < this.pageBase || node >= this.pageBase + this.linkCount) {
                            this.selectBranch(node);
                        } else {
                            this.links = this.pageArgs[node - this.pageBase];
                            this.refreshNeeded = this.callbacks.showsSoftKeys(node);
                        }
                    }
                    this.callbacks.onEnter(previousNode, currentNode, this.currentPage);
                    this.callbacks.updateAndPoll(currentNode, 0);
                    break;
                }
                case 5: {
                    this.setMode(0);
                    GameMidlet.getInstance().resetTiming();
                    return;
                }
                default:
            }
            ++target;
            // stop at the first following phase that has work to do
            should = false;
            // A phase that is skipped still has its action run by the next iteration, and reaching
            // 5 without work runs case 5 and returns, so the loop always ends.
            int fromNode = this.prevNode;
            int toNode = this.selectedNode;
            if (target == 3) {
                if (this.hasSteps()) {
                    should = true;
                }
            } else if (fromNode != toNode || this.hasSteps()) {
                switch (target) {
                    case 1: {
                        if (fromNode != -1) {
                            this.pickState = 0;
                            if (this.hasSteps()) {
                                this.pickState |= 2;
                            }
                            this.modeDuration = 400;
                            should = this.modeDuration > 0;
                        }
                        break;
                    }
                    case 2: {
                        if (fromNode != -1 && this.hasSteps()) {
                            this.pickState = 3;
                            this.modeDuration = 400;
                            should = this.modeDuration > 0;
                        }
                        break;
                    }
                    case 4: {
                        if (mode == 3) {
                            this.pickState = 2;
                            this.modeDuration = 400;
                            should = this.modeDuration > 0;
                        }
                        break;
                    }
                    case 5: {
                        this.pickState = 1;
                        if (this.hasSteps()) {
                            this.pickState |= 2;
                        }
                        this.modeDuration = 400;
                        should = this.modeDuration > 0;
                        break;
                    }
                    default:
                }
            }
        } while (!should);
        // Entering phase 3 makes the pending node's layer visible and restarts the step counter at
        // the first range.
        switch (target) {
            case 3: {
                this.callbacks.setLayerVisible(pendingNode, true);
                this.stepIndex = 0;
                this.stepping = false;
                Screen.clearCache();
            }
        }
        this.setMode(target);
    }

    /**
     * Plans a transition to pendingNode: fixed redirects for some node numbers, branch resolution,
     * then the step ranges that update runs in phase 3, and finally process picks the first phase.
     */
    private void enterNode() {
        byte type1;
        byte type2;
        if (pendingNode == 33 && currentNode == 24) {
            pendingNode = 0;
        }
        if (pendingNode == 34) {
            if (MenuController.state == -1) {
                MenuController.setPage(10);
                pendingNode = currentNode;
            } else {
                MenuController.setPage(-1);
            }
        }
        this.prevNode = currentNode;
        // resolve branch nodes until a page or link node is reached
        while (pendingNode >= this.pageBase + this.linkCount && pendingNode < this.pageBase + this.linkCount + this.branchCount) {
            // currentNode is set to the branch so jump saves no menu selection, and selectBranch
            // cleared refreshNeeded so no history entry is pushed; it is restored after the loop.
            currentNode = pendingNode;
            this.selectBranch(pendingNode);
            if (this.callbacks.isBlocked(pendingNode)) {
                this.jump(this.branchTargets[0]);
                continue;
            }
            this.jump(this.branchTargets[1]);
        }
        currentNode = this.prevNode;
        this.selectedNode = pendingNode;
        this.stepOffset = 0;
        type1 = this.nodeTypes[pendingNode];
        type2 = -1;
        // When dirty, the current type counts as unloaded, so the type steps and the page list are
        // planned as for a new type.
        if (!this.dirty && currentNode != -1) {
            type2 = this.nodeTypes[currentNode];
        }
        // A new type builds every page of that type that the callbacks allow and that is not yet
        // built, or every one when dirty; the same type builds only the target page if it is
        // missing.
        if (type1 != -1 && type1 != type2) {
            if (!this.callbacks.isSelectable(type1, type2)) {
                this.stepOffset = this.callbacks.runTask(type1);
            }
            Vector nodes = new Vector();
            for (int i = 0; i < this.nodeTypes.length; ++i) {
                if (this.nodeTypes[i] != type1 || !this.isPage(i) || this.pages[i] != null && !this.dirty || !this.callbacks.isEditable(i)) continue;
                nodes.addElement(new Short((short)i));
            }
            int count = nodes.size();
            this.candidates = new short[count];
            for (int i = 0; i < count; ++i) {
                this.candidates[i] = (Short)nodes.elementAt(i);
            }
        } else if (this.isPage(pendingNode) && this.pages[pendingNode] == null) {
            this.candidates = new short[]{(short)pendingNode};
        } else {
            this.candidates = new short[0];
        }
        this.extraSteps = this.callbacks.getLayerHeight(pendingNode);
        // Example: 2 type steps, 3 layer steps and 4 pages give stepTotal 9; with 0 steps, process
        // skips phases 2 to 4.
        this.stepTotal = this.stepOffset + this.extraSteps + this.candidates.length;
        this.stepDuration = this.callbacks.getLayerDepth(pendingNode);
        this.process();
    }

    private boolean isPage(int node) {
        return node < this.pageCount;
    }

    private void selectBranch(int node) {
        this.branchTargets = this.branchTable[node - this.branchBase];
        this.refreshNeeded = false;
    }

    /**
     * Reads count image records (int id, type byte). Nothing is returned when every id is -1; if
     * any record has type 2 or 3, all ids load as sprite sets wrapped in one Image2, otherwise as
     * an Image array where type 0 and 1 use different loaders and other types give null. Loaded
     * entries are cached by id in imageCache, which must exist.
     */
    private static void readImages(DataStream stream, int count, Image[][] outImages, Image2[] outSprites) {
        outImages[0] = null;
        outSprites[0] = null;
        boolean hasSprite = false;
        boolean hasId = false;
        int[] ids = new int[count];
        byte[] types = new byte[count];
        for (int i = 0; i < count; ++i) {
            ids[i] = stream.readInt();
            types[i] = stream.readByte();
            if (types[i] == 2 || types[i] == 3) {
                hasSprite = true;
            }
            if (ids[i] == -1) continue;
            hasId = true;
        }
        if (!hasId) return;
        if (hasSprite) {
            SpriteSet[] sets = new SpriteSet[count];
            for (int i = 0; i < count; ++i) {
                int id = ids[i];
                Integer key = new Integer(id);
                SpriteSet set = (SpriteSet)imageCache.get(key);
                if (set == null) {
                    set = ImageCache.loadSprite(id);
                    imageCache.put(key, set);
                }
                sets[i] = set;
            }
            outSprites[0] = new Image2(sets);
            return;
        }
        outImages[0] = new Image[count];
        for (int i = 0; i < count; ++i) {
            int id = ids[i];
            Integer key = new Integer(id);
            Image img = (Image)imageCache.get(key);
            if (img == null) {
                if (types[i] == 0) {
                    img = Screen.loadImage(id);
                } else if (types[i] == 1) {
                    img = ImageCache.getImage(id);
                }
                if (img != null) {
                    imageCache.put(key, img);
                }
            }
            outImages[0][i] = img;
        }
    }

    /**
     * Turns 0xFF into -1, meaning no target.
     */
    private static int readIndex(DataStream stream) {
        int idx = stream.readUnsignedByte();
        if (idx != 0xFF) return idx;
        return -1;
    }

    /**
     * Codes: -1 does nothing, -2 follows the first link, -3 goes back to the top of history, other
     * negatives are ignored, and 0 and up map through jumpTable. Some codes run fixed actions and
     * only run a command; 49 takes 41's table entry.
     */
    private void jump(int code) {
        int returnTarget = -1;
        if (code == -1) return;
        if (this.historyTop > 0) {
            returnTarget = this.history[this.historyTop - 1];
        }
        if (code == -2) {
            if (this.links == null || this.links.length <= 0) return;
            this.jump(this.links[0]);
            return;
        }
        if (code == -3) {
            this.jumped = false;
            // With empty history the back target is -1, so nothing is pending.
            pendingNode = returnTarget;
            if (this.historyTop > 0) --this.historyTop;
            return;
        }
        if (code < 0) return;
        int mapped = this.jumpTable[code];
        if (code == 14) {
            MenuController.openUrl(MenuController.url, false);
            mapped = -1;
        } else if (code == 48) {
            if (PlayerData.level >= 2) {
                if (NetworkClient.pendingCount > 0) {
                    MenuController.openGame();
                } else {
                    MenuController.setPage(0);
                }
            } else if (currentNode == 0) {
                if (NetworkClient.pendingCount > 0) {
                    MenuController.openGameList();
                } else {
                    MenuController.setPage(0);
                }
            }
            mapped = -1;
        } else if (code == 41) {
            if (PlayerData.level >= 2 && currentNode == 0) {
                if (NetworkClient.pendingCount > 0) {
                    MenuController.openGameList();
                } else {
                    MenuController.setPage(0);
                }
                mapped = -1;
            }
        } else if (code == 49) {
            code = 41;
            mapped = this.jumpTable[code];
        }
        if (mapped == -1) {
            this.callbacks.runCommand(code);
            return;
        }
        // Jumping to the node on top of history counts as going back: the entry is popped and the
        // saved selection is restored. Otherwise the current node is pushed only when
        // refreshNeeded is set.
        this.jumped = true;
        pendingNode = mapped;
        if (this.isPage(currentNode)) {
            this.savedStates[currentNode] = (byte)this.currentPage.getSelectedIndex();
        }
        if (returnTarget == mapped) {
            this.jumped = false;
            --this.historyTop;
        } else if (this.refreshNeeded) {
            this.history[this.historyTop++] = (short)currentNode;
        }
        this.callbacks.runCommand(code);
    }

    private void releasePage(int index) {
        if (this.pages[index] != null) {
            this.pages[index].release();
            this.pages[index] = null;
        }
    }

    /**
     * Returns 0 in phase 2, 100 in phase 4 and while holding, -1 outside phases 2 to 4. In phase 3
     * the planned steps fill 0 to 100 - stepDuration and the image queue the rest: stepDuration
     * 20, 5 of 10 steps gives 5*80/10 = 40; 2 of 4 queued images gives 80 + 2*20/4 = 90.
     */
    public final int getProgress() {
        int remaining = -1;
        if (mode == 2) {
            return 0;
        }
        if (mode == 4) {
            return 100;
        }
        if (mode == 3) {
            if (this.holding) {
                return 100;
            }
            remaining = 100 - this.stepDuration;
            if (this.stepping) {
                remaining = remaining + this.stepIndex * this.stepDuration / this.stepTotal;
            } else {
                remaining = this.stepIndex * remaining / this.stepTotal;
            }
        }
        return remaining;
    }

}
