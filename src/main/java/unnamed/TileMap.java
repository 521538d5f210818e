package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface TileMap {

	void paintArea(int i, int j, int k, int l, Graphics g);

	void paintOverlay(int i, int j, int k, int l, Graphics g);

	int updateAndPoll(int i, int j);

	void setCellObject(int i, int j, OptionMenu objectId);

	boolean isBlocked(int i);

	void clearCell(int i);

	void paintLayer(int i, Graphics g);

	void drawCellWith(int i, Graphics g, OptionMenu objectId);

	void setCell(int i, int j, int k);

	String getCellLabel(int i, int j, int index);

	boolean isSelectable(int x, int y);

	int runTask(int layerId);
	int getLayerHeight(int layerId);

	int getLayerDepth(int layerId);

	void setLayerVisible(int layerId, boolean flag);

	void moveLayer(int layerId, int width);

	void resizeLayer(int layerId, int newSize);

	void selectLayer(int layerId);

	boolean showsSoftKeys(int layerId);

	void destroy();

	void skipNextUpdate();

	void addEntry(int id, OptionMenu type, int parentId);

	boolean isEditable(int id);

	void drawEntry(OptionMenu type, int slot, int count, int anchor);

	void drawLabeledEntry(OptionMenu type, String label, Image2 pal, int anchor);

	void drawImageEntry(OptionMenu type, String label, Image img, int anchor);

	void placeEntry(OptionMenu type, int x, int y);

	void addAnimatedEntry(int id, OptionMenu type, int w, int h, String anim, Image2 mask, Image[] objectIds, int frames);

	void addComplexEntry(int id, OptionMenu type, int x, String anim1, Image2 mask1, Image[] objectIds1, String[] anims2, Image2 mask2, Image[] objectIds2, int frames);

	void addFieldEntry(OptionMenu type, int x, int y, String anim1, String anim2, Image2 mask1, Image[] objectIds1, int width, int frames2);

	void setEntryState(OptionMenu type, int state);

	void removeEntry(OptionMenu type);

	void paintEntries(Graphics g, int x);
}
