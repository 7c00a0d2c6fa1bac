package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggerAdaptor;

import java.io.IOException;

/**
 * The process log (<code>process/process.xlog</code>), where the start and the status changes of
 * the process threads are logged, one ticket per thread.
 */
public final class ProcessLogger extends XLoggerAdaptor {

  /**
   * Creates the process log.
   *
   * @throws IOException declared for the process manager, which creates it
   */
  public ProcessLogger() throws IOException {
    super("Process");
  }

  /**
   * Logs the start of the specified thread.
   *
   * @param thread the thread being started
   */
  public void startThread(ProcessThread thread) {
    info(thread.getCurrentStatus());
  }

  /**
   * Logs the status of a thread: errors and failures as errors, warnings as warnings.
   *
   * @param status the status of the thread
   */
  public void threadStatus(ProcessStage status) {
    switch (status.getStatus()) {
      case ERROR, FAILED -> error(status);
      case WARNING -> warn(status);
      default -> info(status);
    }
  }
}
