package app.game;

/**
 * The screen the offline start shows while it loads the recommended games:
 * its left soft key is 下载, which the games' own rows answer, so it opens no
 * menu; its right soft key (返回游戏) goes back to the game.
 */
public final class DownloadMenuScreen extends MenuScreen {
	public final void update() {
		if (GameCanvas.actionCode != 99) {
			super.update();
		}
	}
}
