/*
 * Extends Logback's size-and-time rollover so that after each rollover it works out which
 * uncompressed archives the rollover created and passes them, with the log directory, to
 * LogArchives and LogArchiveTasks. The directory is the parent of the active log file. When no
 * active file is set, only the plain rollover runs.
 */
package com.obvavik.base.logback;

import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.helper.CompressionMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * A {@link SizeAndTimeBasedRollingPolicy} which keeps track of the archives
 * being compressed and notifies the log archive tasks after each rollover.
 */
public class ObvaVikRollingPolicy<E> extends SizeAndTimeBasedRollingPolicy<E> {

  /**
   * Static, so it is shared by every instance. It grows by one for each rollover that found new
   * uncompressed archives while compression was enabled.
   */
  static final AtomicInteger COMPRESSION_SOURCES_FOUND = new AtomicInteger();

  @Override
  public void rollover() throws RolloverFailure {

    File directory = getDirectory();
    // The snapshot must be taken before super.rollover() so that the set difference below isolates
    // the archives created by this rollover.
    Set<File> before = directory != null ? LogArchives.getUncompressedArchives(directory) : Set.of();

    // Process rollovers
    super.rollover();

    // Logs directory
    if (directory == null)
      return;

    try {

      Set<File> compressing = new HashSet<>();
      if (getCompressionMode() != CompressionMode.NONE) {
        compressing.addAll(LogArchives.getUncompressedArchives(directory));
        // For example, before {a} and after {a, b} leaves {b}, the archive still waiting to be
        // compressed.
        compressing.removeAll(before);
        if (!compressing.isEmpty()) {
          COMPRESSION_SOURCES_FOUND.incrementAndGet();
        }
      }

      LogArchives.rolledOver(directory);
      LogArchiveTasks.afterRollover(directory, compressing);
    } catch (RuntimeException ex) {
      addWarn("Unable to schedule log summaries after rollover", ex);
    }

  }

  private @Nullable File getDirectory() {
    String active = getParentsRawFileProperty();
    return active != null ? new File(active).getAbsoluteFile().getParentFile() : null;
  }

}
