package app;

import java.util.TimerTask;

/**
 * Runs on the Timer's own thread; each tick sets the step size, then replays the stored key.
 */
final class KeyRepeatTask extends TimerTask {
	private final MainCanvas canvas;

	KeyRepeatTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		// Step size is 6 on the intraday chart (displayMode 131072), otherwise 3; the stored repeat
		// key is then replayed through the chart key handler.
		if (canvas.displayMode == 131072) canvas.stepSize = 6;
		else canvas.stepSize = 3;
		canvas.handleChartKey(canvas.repeatKey);
	}
}
