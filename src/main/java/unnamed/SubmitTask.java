/*
 * A TimerTask that, when its timer fires, passes the held dialog to InputCodeDialog.submit.
 */
package unnamed;

import java.util.TimerTask;

final class SubmitTask extends TimerTask {
  private final InputCodeDialog screen;

  SubmitTask(final InputCodeDialog screen) {
    this.screen = screen;
  }

  public final void run() {
    InputCodeDialog.submit(screen);
  }
}
