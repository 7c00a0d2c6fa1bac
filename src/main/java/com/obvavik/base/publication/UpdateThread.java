package com.obvavik.base.publication;

/**
 * A background process that updates the publications that are affected by a
 * changed document.
 */
public class UpdateThread implements Runnable {

  @Override
  public void run() {
    try {
      // At least one update is processed before the interrupt check. Thread.interrupted() clears
      // the flag, and an interrupt while waiting ends the loop through the catch.
      do {
        UpdateQueue.Update update = UpdateQueue.singleton().delayedUpdate();
        PublicationManager.singleton().addTreeUpdates(update);
      } while (!Thread.interrupted());
    } catch (InterruptedException ex) {
    } // Ignore this exception, and finish execution of this thread
  }

}
