package app;

import java.util.TimerTask;

final class ModeSwitchTask extends TimerTask {
	private final MainCanvas canvas;

	ModeSwitchTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		// Step size is 6 only when keyState equals 131072 exactly, otherwise 3; the stored repeat
		// key is then replayed.
		if (canvas.keyState == 131072) canvas.stepSize = 6;
		else canvas.stepSize = 3;
		canvas.handleCallKey(canvas.repeatKey);
	}
}
