package com.dranedex.participantbatcher.process;

/**
 * Thread superclass.  A single variable stop will be set by
 * another object.  This process should exit as soon as possible,
 * including during any thread sleeps.
 */
public class PbThread extends Thread {
  // Class properties
  private volatile boolean stop = false;

  public PbThread() {
  }

  /**
   * This method should be called by another object, eg. main Scheduler to
   * tell this this thread / process to finish.  It will set the stop
   * flag which should be tested as often as possible.
   */
  public void requestStop() {
    // Volatile field, so the running thread sees this write.
    this.stop = true;
  }

  /**
   * Return the current state of the stop flag, if true exit the thread
   * as soon as possible.
   * @return boolean
   */
  public boolean getStop() {
    return this.stop;
  }

  /**
   * Partial sleep function - sleeps in steps of at most a second
   * and returns early once the stop flag is set.
   * @param partSleep
   */
  public void partSleep(long partSleep) {
    long sleeper = 0;
    // Stop is checked only between steps, so a stop request takes effect within about a second. An
    // interrupt only cuts the current step short.
    do {
      // Example: 2500 sleeps 1000, 1000, then 500.
      if (partSleep > 1000) sleeper = 1000;
      else sleeper = partSleep;
      partSleep -= sleeper;
      try {
        Thread.sleep(sleeper);
      }
      catch (Exception ex) {
        // do nothing
      }
    } while (!this.stop && partSleep > 0);
  }
}
