package unnamed;

import java.util.TimerTask;

/**
 * Commits the multi-tap character of a TextInput once the key has rested.
 */
final class CommitTask extends TimerTask {
  private final TextInput owner;

  CommitTask(TextInput owner) {
    this.owner = owner;
  }

  public final void run() {
    // Runs on the Timer thread, not the UI event thread.
    owner.advanceCursor();
  }
}
