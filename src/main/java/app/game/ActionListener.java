package app.game;

/** Receives the events of the widgets, lists and input forms it listens to. */
public interface ActionListener {
	void onItemEvent(Object source, int code);
}
