/*
 * Drives a MIDP game. The MIDlet lifecycle callbacks start, pause, resume and end a frame loop,
 * and run() performs one frame per call, then queues itself again with Display.callSerially so
 * every frame runs on the event thread. A ring of eight recent frame durations gives a smoothed
 * frame time for update(), while the latest raw duration goes to Game's frame timer. The scheduled
 * flag, guarded by synchronizing on this, keeps startApp from queuing a second run() while one is
 * already in the chain. Subclasses supply painting, updating, key handling and onStateChange,
 * which receives 2 on first start, 1 on resume, 0 on pause and 3 on destruction.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	private long lastTime;
	private int frameIndex;
	private int[] frameTimes;
	private int totalTime;
	private boolean started;
	private boolean initialized;
	protected boolean destroyed;
	private boolean unconditional;
	private boolean paused;
	private boolean resumePending;
	private boolean scheduled;
	/**
	 * Set by the constructor so the static helpers below can reach the running MIDlet.
	 */
	private static GameMidlet instance;
	private static boolean skipTiming;

	protected GameMidlet() {
		instance = this;
		Game.attach(this);
	}

	public static GameMidlet getInstance() {
		return instance;
	}
	
	public void run() {
		try {
			// On the first call only, the timing ring is allocated and Game.initialize runs on the
			// event thread before any frame is updated.
			if (!initialized) {
				frameTimes = new int[8];
				resetTiming();
				
				Game.initialize();
				onStateChange(2);
							
				initialized = true;
			}

			// Set by startApp on resume, and handled here so the resume notifications and repaint
			// happen on the event thread before the next frame.
			if (resumePending) {
				onStateChange(1);
				Game.notifyState(1);
				paused = false;
				resumePending = false;
				Game.repaint();
			}
			
			if(!paused && !destroyed) {
				int frameTime = averageFrameTime();
				
				// Pass the last frame time on, unless requestSkipTiming() asked to skip it once
				if (!skipTiming) {
					// averageFrameTime has already advanced frameIndex, so the slot before it
					// (wrapping 0 to 7) holds the raw, uncapped duration just measured.
					Game.getFrameTimer().addFrameTime(frameTimes[(frameIndex - 1) < 0 ? 7 : (frameIndex - 1)]);
				}
				skipTiming = false;
				
				Game.beginFrame();
				
				update(frameTime);
				
				Game.notifyState(2);
				Game.repaint();			
			}
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The loop is queued again only while running; otherwise scheduled is cleared so a
			// later startApp can restart the chain.
			if (!destroyed && !paused) {
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized(this) {					
					scheduled = false;
				}
			}
		}
		
		// For a conditional destroy, the shutdown finishes here on the event thread; an
		// unconditional one already reported state 3 in destroyApp.
		if (destroyed && !unconditional) {
			Game.stop();
			Game.release();
			onStateChange(3);
			notifyDestroyed();
		}
	}
	
	protected void destroyApp(boolean unconditional) {
		Game.stop();
		Game.release();
		this.unconditional = unconditional;
		destroyed = true;
		if (unconditional) {	
			onStateChange(3);
		} 
	}
	
	protected void pauseApp() {
		if (!paused) {
			Game.onPause();
			Game.stop();
			onStateChange(0);
			Game.notifyState(0);
			paused = true;
		}
	}
	
	protected void startApp() {
		if (started && paused) {
			// Restarts the clock so the time spent paused is not measured as one long frame.
			lastTime = System.currentTimeMillis();
			resumePending = true;
			synchronized(this) {
				if (paused && !scheduled) {
					scheduled = true;
					Display.getDisplay(this).callSerially(this);
				}			
			}
		} else if (!started) {
			Game.start(true);
			synchronized(this) {
				if (!scheduled) {
					scheduled = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
			started = true;			
		}		
	}
	
	public abstract void paint(Graphics g);
	public abstract void update(int time);
	public abstract void handleKey(int key, int state);
	public abstract void onStateChange(int state);

	public final void resetTiming() {
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		for(int i = 0; i < 8; i++) {
			frameTimes[i] = 0;
		}
		totalTime = 0;
	}
	
	/**
	 * Keeps a running sum of the last eight durations, each capped at 500 ms, by replacing the
	 * oldest slot; shifting right by 3 divides by 8. After resetTiming, a 40 ms frame gives
	 * totalTime 40 and returns 5, and a 900 ms frame adds only 500.
	 */
	protected int averageFrameTime() {
		long time = System.currentTimeMillis();
		int freq = (int)(time - lastTime);
		lastTime = time;

		totalTime -= Math.min(frameTimes[frameIndex], 500);
		totalTime += Math.min(freq, 500);

		frameTimes[frameIndex] = freq;
		frameIndex = (frameIndex + 1) & (8 - 1);

		return totalTime >> 3;
	}
	
	public void renderOverlay(Graphics g) {
		
	}
	

	public static void showDisplayable(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	/**
	 * Returns false only when platformRequest throws. If it returns true, meaning the MIDlet must
	 * exit for the request to proceed, destroyApp(false) sets destroyed so the run loop ends the
	 * app.
	 */
	public static boolean openUrl(String url) {
		boolean success = true;
		try {
			boolean retVal = instance.platformRequest(url);
			if (retVal) {
				instance.destroyApp(false); 
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}
	
	public static void requestSkipTiming() {
		skipTiming = true;
	}
}
