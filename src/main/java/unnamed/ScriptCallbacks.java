/*
 * Declares the callbacks a menu and script engine needs from the game. They paint areas, overlays,
 * nodes, menus and progress onto a Graphics, and poll updates. They take keys and commands, and
 * load or release layers step by step. They answer queries on labels, layer sizes and whether
 * items are selectable, blocked or editable. They also build OptionMenu forms through a header, a
 * soft key, several kinds of entries, a style and a placement.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ScriptCallbacks {

	void paintArea(int flags, int param, int screenId, int progress, Graphics graphics);

	void paintOverlay(int flags, int delta, int direction, int progress, Graphics graphics);

	int updateAndPoll(int event, int delta);

	void onEnter(int event, int formId, OptionMenu form);

	boolean isBlocked(int itemId);

	void runCommand(int commandId);

	void paintNode(int event, Graphics graphics);

	void paintMenu(int event, Graphics graphics, OptionMenu form);

	void onKey(int event, int param, int pressed);

	String getLabel(int commandId, int state, int slot);

	boolean isSelectable(int id, int formId);

	int runTask(int label);
	int getLayerHeight(int formId);

	int getLayerDepth(int layerId);

	void setLayerVisible(int screenId, boolean visible);

	/**
	 * The per-layer load steps have a matching releaseNodeType taking the same layer id.
	 */
	void loadNodeStep(int layerId, int flags);

	void loadExtraStep(int screenId, int formId);

	void releaseNodeType(int layerId);

	boolean showsSoftKeys(int id);

	void destroy();

	void skipNextUpdate();

	void addEntry(int tabId, OptionMenu tab, int mode);

	boolean isEditable(int row);

	void initMenu(OptionMenu form, int layout, int count, int alignment);

	/**
	 * Differs from setMenuHeader only in taking an Image2 in place of a plain Image.
	 */
	void setMenuHeaderSprite(OptionMenu form, String text, Image2 anim, int align);

	void setMenuHeader(OptionMenu form, String text, Image img, int align);

	void setMenuSoftkey(OptionMenu form, int code, int slot);

	/**
	 * The entry builders each pair an Image2 with an Image array, and the complex entry adds a
	 * second pair for its value.
	 */
	void addAnimatedEntry(int formId, OptionMenu form, int entryId, int x, String text, Image2 anim, Image[] images, int selected);

	void addComplexEntry(int formId, OptionMenu form, int entryId, String text, Image2 anim, Image[] images, String[] texts, Image2 valueIcon, Image[] valueImages, int columnLayout);

	void addFieldEntry(OptionMenu form, int entryId, int x, String text, String value, Image2 anim, Image[] images, int flags, int selected);

	void setMenuStyle(OptionMenu form, int state);

	void placeMenu(OptionMenu form);

	void paintProgress(Graphics graphics, int percent);
}
