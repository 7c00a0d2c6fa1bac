/*
 * Finds the dated archives of a log folder, orders them for chronological reading and opens them
 * whatever their compression state. Listings merge an archive and its .gz twin into one entry and
 * sort by READING_ORDER. open falls back to the .gz when the plain file disappears after listing,
 * and it wraps gzip streams so that a truncated one simply ends. ROLLOVERS, filled by rolledOver,
 * lets the other methods tell whether a pair of plain and .gz files is a compression still running
 * or one that was interrupted.
 */
package com.obvavik.base.logback;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers to locate the log archives of a folder, and to read log files transparently even in
 * the middle of their compression, whether they used to be compressed or not.
 *
 * <p>An archive can be found in any of these states while it is being read:</p>
 * <ul>
 * <li>uncompressed;</li>
 * <li>compressed as <code>name.gz</code>;</li>
 * <li>under compression: both <code>name</code> and <code>name.gz</code> exist at the same time,
 *   and <code>name.gz</code> may not yet hold a complete gzip stream.</li>
 * </ul>
 *
 * <p>To read an archive, the compression state of which is not known, see {@link #open(File)}.</p>
 *
 * <p><b>Listing.</b> When the archives of a folder are listed, the two files of an archive under
 * compression are taken as a single entry, under the uncompressed name.</p>
 */
public final class LogArchives {

  /** The logger for the log archives. */
  private static final Logger LOGGER = LoggerFactory.getLogger(LogArchives.class);

  /**
   * The extension used for compressed log archives.
   */
  public static final String GZIP_EXTENSION = ".gz";

  /**
   * The names of uncompressed archives.
   */
  private static final Pattern UNCOMPRESSED_ARCHIVE = Pattern.compile("[^-]+-\\d{4}-\\d{2}-\\d{2}\\.\\d+\\.x?log");

  /**
   * The buffer size used while unzipping.
   */
  private static final int BUFFER_SIZE =  64 * 1024;

  /**
   * The time after a roll-over during which its compression is considered still running, in
   * milliseconds.
   */
  public static final long COMPRESSION_TIMEOUT_MS = 5 * 60 * 1000;

  /**
   * The time of the last roll-over in the process, per folder.
   */
  private static final Map<String, Long> ROLLOVERS = new ConcurrentHashMap<>();

  private LogArchives() {
  }


  /**
   * Tells whether a file is one of the log files of a given log.
   *
   * @param name      The name of the file
   * @param extension The extension of the log, for instance <code>.log</code>
   *
   * @return <code>true</code> if the name ends with the extension, optionally followed by
   *         <code>.gz</code>.
   */
  public static boolean isLogFile(String name, String extension) {
    // Example: with the extension .log, both the plain and the .gz archive of a day match, and so
    // does the current general.log; a name ending in .xlog does not.
    return name.endsWith(extension) || name.endsWith(extension + GZIP_EXTENSION);
  }

  /**
   * Provides the log files of the specified folder, to fetch events from.
   *
   * <p>The files are in reading order so that their events can be fetched chronologically, and
   * archives under compression are not listed twice.</p>
   *
   * @param directory   The directory of the log
   * @param date        Fetch the logs for this date
   * @param extension  The extension of the logs, for instance <code>.log</code>
   *
   * @return The log files to load, in reading order, to fetch events chronologically.
   *
   * @throws IllegalStateException The files of the directory cannot be listed
   */
  public static List<File> getFiles(File directory, Date date, String extension) {
    // The filter is built from the date and the extension; its result is then deduplicated and
    // sorted by inReadingOrder.
    File[] files = directory.listFiles(new DailyLogFileFilter(date, extension));
    // listFiles yields null when the path is not a directory that can be read.
    if (files == null)
      throw new IllegalStateException("Unable to list files in log directory " + directory.getName());
    return inReadingOrder(files);
  }

  /**
   * @param files    List of log files.
   * @return the log files in the order they shall be read to fetch log records chronologically.
   */
  public static List<File> inReadingOrder(File[] files) {
    // All names are gathered first, so each .gz can be checked against the whole listing, whatever
    // order the files came in.
    Set<String> names = new HashSet<>();
    for (File file : files) {
      names.add(file.getName());
    }
    List<File> ordered = new ArrayList<>(files.length);
    for (File file : files) {
      // Example: given x-YYYY-MM-DD.0.log and x-YYYY-MM-DD.0.log.gz, only the first is kept; a .gz
      // without its plain twin is kept as it is.
      String name = file.getName();
      // An archive under compression is taken only by its uncompressed name
      if (!isCompressed(file) || !names.contains(name.substring(0, name.length() - GZIP_EXTENSION.length())))
        ordered.add(file);
    }
    // Sorting is done on the new filtered list, so the input array keeps its own order.
    ordered.sort(READING_ORDER);
    return ordered;
  }

  /**
   * Tells whether a given day has archives for a log, compressed or not, including an archive
   * under compression.
   *
   * @param directory   The directory of the log
   * @param logFileName The name of the log, e.g. general.log, access.xlog
   * @param date        The day, formatted as <code>yyyy-MM-dd</code>
   *
   * @return <code>true</code> if at least one archive exists for this day.
   */
  public static boolean hasArchives(File directory, String logFileName, String date) {
    // The name must contain a dot, or substring(0, -1) throws. The part before the first dot is
    // the prefix and the rest is the extension, so access.xlog looks for names that start with
    // access-, then the date and a dot, and that end in .xlog or .xlog.gz.
    int dot = logFileName.indexOf('.');
    String prefix = logFileName.substring(0, dot) + "-" + date + ".";
    String extension = logFileName.substring(dot);
    String[] names = directory.list((dir, name) -> name.startsWith(prefix) && isLogFile(name, extension));
    // directory.list returns null when the folder cannot be listed, and that counts as having no
    // archives.
    return names != null && names.length > 0;
  }

  /**
   * Records the time at which a folder has just rolled over.
   *
   * @param directory The folder of the log that just rolled over
   */
  public static void rolledOver(File directory) {
    // The time is kept only in memory, so after a restart no folder counts as recently rolled
    // over.
    ROLLOVERS.put(directory.getAbsolutePath(), System.currentTimeMillis());
  }

  /**
   * @param directory The folder of a log
   *
   * @return the uncompressed archives of the log.
   */
  public static Set<File> getUncompressedArchives(File directory) {
    // Only names shaped like prefix-yyyy-MM-dd.N followed by .log or .xlog are returned, so the
    // current log and .gz files never match.
    File[] files = directory.listFiles((dir, name) -> UNCOMPRESSED_ARCHIVE.matcher(name).matches());
    return files != null ? Set.of(files) : Set.of();
  }

  /**
   * @param directory The folder of a log
   *
   * @return <code>true</code> if the folder rolled over less than
   *         {@link #COMPRESSION_TIMEOUT_MS} ago.
   */
  private static boolean isRecentRollover(File directory) {
    Long time = ROLLOVERS.get(directory.getAbsolutePath());
    // Example: a roll-over recorded 4 minutes ago gives true; after 5 minutes, or for a folder
    // never recorded, the result is false.
    return time != null && System.currentTimeMillis() - time < COMPRESSION_TIMEOUT_MS;
  }

  /**
   * @param directory The folder of a log
   *
   * @return The uncompressed archives for which a <code>.gz</code> file also exists.
   */
  public static List<File> getCompressionSources(File directory) {
    // A plain archive that still has a .gz sibling belongs to a compression that is either running
    // or was left unfinished.
    File[] files = directory.listFiles(
        (dir, name) -> UNCOMPRESSED_ARCHIVE.matcher(name).matches()
            && new File(dir, name + GZIP_EXTENSION).exists());
    return files != null ? List.of(files) : List.of();
  }

  /**
   * @param directory The folder of a log
   *
   * @return <code>true</code> if the folder rolled over recently and archives are still being
   *         compressed.
   */
  public static boolean isCompressing(File directory) {
    // Both checks are needed: pairs without a recent roll-over are left over from an interrupted
    // compression, and a recent roll-over without pairs means compression has finished.
    return isRecentRollover(directory) && !getCompressionSources(directory).isEmpty();
  }

  /**
   * Provides the archives the compression of which was interrupted.
   *
   * @param directory The folder of a log
   *
   * @return an empty list if the folder rolled over recently, otherwise the uncompressed
   *         archives for which a <code>.gz</code> file also exists.
   */
  public static List<File> getInterruptedCompressions(File directory) {
    // During the window every pair is taken as a compression still running, so none is reported as
    // interrupted.
    if (isRecentRollover(directory))
      return List.of();
    return getCompressionSources(directory);
  }

  /**
   * Lists the archives of a log by date, compressed or not, including the archives under
   * compression.
   *
   * <p>An archive under compression is reported once (by its uncompressed file) and
   * never for the current log file. The files of each date are in {@link #READING_ORDER}, so that
   * they are read chronologically.</p>
   *
   * @param directory   The directory of the log
   * @param logFileName The name of the log, e.g. general.log, access.xlog
   *
   * @return The archives by date, in chronological order, empty if there is none.
   */
  public static SortedMap<LocalDate, List<File>> getArchivesByDate(File directory, String logFileName) {
    // Example: for general.log the pattern accepts general-yyyy-MM-dd.N.log with an optional .gz
    // and captures the date in group 1; Pattern.quote keeps the dots literal, and the undated
    // current general.log never matches.
    int dot = logFileName.indexOf('.');
    Pattern archive = Pattern.compile(
        Pattern.quote(logFileName.substring(0, dot)) + "-(\\d{4}-\\d{2}-\\d{2})\\.\\d+"
            + Pattern.quote(logFileName.substring(dot)) + "(\\.gz)?");
    SortedMap<LocalDate, List<File>> archives = new TreeMap<>();
    // A folder that cannot be listed yields an empty map rather than an error.
    File[] files = directory.listFiles();
    if (files == null)
      return archives;
    for (File file : files) {
      Matcher m = archive.matcher(file.getName());
      // isFile leaves out directories that happen to have an archive-like name.
      if (m.matches() && file.isFile()) {
        try {
          // The regex also accepts impossible dates, such as a month of 13, which LocalDate.parse
          // rejects; those files are skipped.
          archives.computeIfAbsent(LocalDate.parse(m.group(1)), d -> new ArrayList<>()).add(file);
        } catch (DateTimeParseException ex) {
          LOGGER.debug("Ignoring log file with invalid date {}", file.getName());
        }
      }
    }
    // Each day's files pass through inReadingOrder, which drops the .gz of a pair under
    // compression and sorts the rest by rotation index.
    archives.replaceAll((date, list) -> inReadingOrder(list.toArray(new File[0])));
    return archives;
  }

  /**
   * Provides the InputStream of a log file, the compression state of which is not known.
   *
   * <p>Depending on the state of the file at the moment of the call, this is:</p>
   * <ul>
   * <li>the uncompressed content of <code>file.gz</code> if the file is compressed;</li>
   * <li>the content of <code>file</code> while it is still uncompressed, or the content of
   *   <code>file.gz</code> if its compression just finished, if the file is uncompressed.</li>
   * </ul>
   *
   * <p>An empty stream is returned, should the compressed file be empty. The caller must
   * close the stream.</p>
   *
   * @param file The log file to read, one of its archives, may be in states other than
   *             the file that was listed.
   *
   * @return The events of the file.
   *
   * @throws IOException While opening or reading the file.
   */
  public static InputStream open(File file) throws IOException {
    // Only the name decides the branch: a file listed without .gz is first tried as a plain file.
    if (!isCompressed(file)) {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException ex) {
        // The archive may have been compressed after the folder was listed
        File compressed = new File(file.getPath() + GZIP_EXTENSION);
        // The fallback applies only when the plain file is really gone and a regular .gz exists;
        // otherwise the original FileNotFoundException is rethrown.
        if (file.exists() || !compressed.isFile())
          throw ex;
        LOGGER.debug("Log archive {} was compressed after it was listed, reading {}",
            file.getName(), compressed.getName());
        // The recursion stops after one step, since the .gz name takes the compressed branch.
        return open(compressed);
      }
    }
    InputStream in = new FileInputStream(file);
    try {
      // The GZIPInputStream constructor reads the gzip header, so a .gz that is empty or still
      // lacks its header fails here with an EOFException.
      return new IncompleteArchiveInputStream(new GZIPInputStream(in, BUFFER_SIZE), file.getName());
    } catch (EOFException ex) {
      // Under compression, the gzip header may not be written yet
      in.close();
      LOGGER.debug("Log archive {} is empty, it may still be compressing", file.getName());
      // Callers then read an empty log instead of getting an error.
      return InputStream.nullInputStream();
    } catch (IOException ex) {
      // Invalid gzip stream
      in.close();
      // A ZipException raised by a malformed header is an IOException and ends up here, so a
      // corrupt archive fails instead of reading as empty.
      throw ex;
    }
  }

  /**
   * Provides the BufferedReader of a log file, the compression state of which is not known.
   *
   * @param file The log file to read, one of its archives, may be in states other than
   *             the file that was listed.
   *
   * @return The events of the file.
   *
   * @throws IOException While opening or reading the file.
   */
  public static BufferedReader newReader(File file) throws IOException {
    // Decoded as UTF-8; closing the reader also closes the stream returned by open.
    return new BufferedReader(new InputStreamReader(open(file), StandardCharsets.UTF_8));
  }

  /**
   * @param file A file, uncompressed, or taken under its <code>.gz</code> name
   *
   * @return <code>true</code> if the file is taken under its <code>.gz</code> name
   */
  private static boolean isCompressed(File file) {
    // Only the name is checked, never the content.
    return file.getName().endsWith(GZIP_EXTENSION);
  }

  /**
   * Extracts the date from a log file name. Some examples:
   * <ul>
   * <li>general-2024-07-18.0.log: 2024-07-18</li>
   * <li>access-2024-07-18.0.xlog: 2024-07-18</li>
   * <li>sec-2024-07-18.0.log: 2024-07-18</li>
   * <li>sec-2024-11-10.1.log.gz: 2024-11-10</li>
   * <li>sec-2024-07-18.log.gz: 2024-07-18</li>
   * <li>sec-2024-07-18.log: 2024-07-18</li>
   * <li>general.log: null</li>
   * <li>access.log: null</li>
   * </ul>
   *
   * @param name Name of a file expected to be a log file.
   *
   * @return The date of a log file, if it is one of a dated file.
   */
  static @Nullable String getDate(String name) {
    // Example: in sec-YYYY-MM-DD.1.log.gz the first dash is at index 3 and the next dot at 14,
    // giving substring(4, 14), the ten-character date.
    int dash = name.indexOf('-');
    if (dash < 0)
      return null;
    // We start searching after the dash
    int dot = name.indexOf('.', dash);
    // When no dot follows the dash, indexOf gives -1 and the rest of the name is taken as the
    // date.
    return dot > dash ? name.substring(dash+1, dot) : name.substring(dash+1);
  }

  /**
   * Extracts the rotation index of a log file, expected to be dated. Some examples:
   * <ul>
   * <li>general-2024-07-18.0.log: 0</li>
   * <li>access-2024-07-18.0.xlog: 0</li>
   * <li>sec-2024-07-18.0.log: 0</li>
   * <li>sec-2024-11-10.1.log.gz: 1</li>
   * <li>sec-2024-07-18.log.gz: {@link Integer#MAX_VALUE}</li>
   * <li>sec-2024-07-18.log: {@link Integer#MAX_VALUE}</li>
   * <li>general.log: <code>0</code></li>
   * <li>access.log: <code>0</code></li>
   * </ul>
   *
   * @param name Name of a file expected to be a log file.
   *
   * @return The index in the date of the file.
   */
  static int getIndex(String name) {
    int dash = name.indexOf('-');
    if (dash < 0)
      return 0;
    int dot = name.indexOf('.', dash);
    // Without a dot after the date there is no rotation index, so the file sorts after the indexed
    // files of its day.
    if (dot < 0)
      return Integer.MAX_VALUE;
    int next = name.indexOf('.', dot+1);
    try {
      // Example: sec-YYYY-MM-DD.1.log.gz parses the 1 between the dots at 14 and 16, while
      // sec-YYYY-MM-DD.log.gz tries log, which fails and gives Integer.MAX_VALUE.
      return Integer.parseInt(next > dot
          ? name.substring(dot+1, next) : name.substring(dot+1));
    } catch (NumberFormatException ex) {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * The order to use when reading log files, in order to have all their events in reading order.
   */
  public static final Comparator<File> READING_ORDER =
      Comparator.comparing((File f) -> LogArchives.getDate(f.getName()), Comparator.nullsLast(Comparator.naturalOrder()))
          .thenComparingInt(f -> LogArchives.getIndex(f.getName()))
          .thenComparing(File::getName);

  /**
   * An InputStream for a compressed log file, which may be truncated because the file is still
   * under compression. It reports the end of the stream instead of throwing on a truncated file,
   * and never attempts to read from it again once the file is found truncated.
   */
  private static final class IncompleteArchiveInputStream extends FilterInputStream {

    private final String name;

    /**
     * Set on the first truncation or corruption error and never cleared, so the underlying stream
     * is not read again.
     */
    private boolean incomplete = false;

    IncompleteArchiveInputStream(InputStream in, String name) {
      super(in);
      this.name = name;
    }

    @Override
    public int read() throws IOException {
      if (this.incomplete)
        return -1;
      try {
        return super.read();
      } catch (EOFException | ZipException ex) {
        return end(ex);
      }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // FilterInputStream.read(byte[]) delegates to this method, so bulk reads get the same
      // handling.
      if (this.incomplete)
        return -1;
      try {
        return super.read(b, off, len);
      } catch (EOFException | ZipException ex) {
        return end(ex);
      }
    }

    private int end(IOException ex) {
      this.incomplete = true;
      // The warning appears once per stream, because later reads return -1 before reaching the
      // underlying stream.
      LOGGER.warn("Log archive {} is incomplete, it may still be compressing: {}", this.name, ex.getMessage());
      return -1;
    }

  }

}
