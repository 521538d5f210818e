package game.host.api;

/** The host game's callback, handed to GameApp.startGame. */
public interface Sprite {
}
