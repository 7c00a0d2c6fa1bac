/*
 * Scans an Ant build file and every build file reachable from it through top-level
 * `import`/`include` and `ant` elements. It works breadth-first: a queue of canonical files is fed
 * by the SAX handler while each file is parsed. Elements that run commands, Java, inline scripts
 * or classpath-loaded task definitions become findings. Files that cannot be read, parsed or
 * resolved, and `subant` calls, become problems. A visited set ensures each canonical file is
 * parsed at most once, even when build files reference each other in a cycle.
 */
package com.obvavik.base.security.health;

import com.obvavik.base.util.XMLHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/// Scan an ant build script, and the other build files it connects to, for elements
/// that execute commands or arbitrary code (`exec`, `apply`, `script`, `java`...).
///
/// The scanner follows `import`, `include` and `ant` elements so that the chain of
/// build files is inspected, and reports `subant` elements it cannot follow.
///
final class AntScriptScanner {

  /// An element of a build file that executes a command or code.
  record Finding(String file, int line, String task, String description) {

    /// The finding as shown to the user.
    String label() {
      return this.description + " (" + this.task + ", " + this.file + " line " + this.line + ")";
    }
  }

  /// The result of a scan: the findings, and the files that could not be inspected.
  record Result(List<Finding> findings, List<String> problems) {

    /// Indicate whether everything was inspected and no risk is present.
    boolean isClean() {
      // Problems count against the result, because an uninspected file may hide a finding.
      return this.findings.isEmpty() && this.problems.isEmpty();
    }
  }

  /// Ant elements that execute commands, with what they execute.
  private static final Map<String, String> COMMAND_TASKS = Map.of(
      "exec", "runs a system command",
      "apply", "runs a system command on files",
      "shellscript", "runs a shell script",
      "sshexec", "runs a command on a remote server",
      "sshsession", "runs tasks on a remote server",
      "rexec", "runs a command on a remote server",
      "telnet", "runs a command on a remote server");

  /// Ant elements that execute script code written inline.
  private static final Set<String> SCRIPT_TASKS = Set.of("script", "scriptdef", "groovy");

  /// Ant elements that define tasks loaded from a classpath.
  private static final Set<String> DEFINITION_TASKS = Set.of("taskdef", "typedef", "componentdef");

  /// Scan a script and all the build files it connects to.
  ///
  /// @param script  The entry point ant build script.
  ///
  /// @return The findings, and the files that could not be inspected.
  ///
  Result scan(File script) {
    // Both lists are shared with every Handler, so findings and problems accumulate across all
    // files in the order they are met.
    List<Finding> findings = new ArrayList<>();
    List<String> problems = new ArrayList<>();
    Set<File> visited = new HashSet<>();
    Deque<File> queue = new ArrayDeque<>();
    // The queue only ever holds canonical files, so the visited set compares equal paths for the
    // same file.
    queue.add(canonical(script));
    // Messages name files relative to this folder.
    File base = canonical(script).getParentFile();
    while (!queue.isEmpty()) {
      File file = queue.poll();
      // A file already seen is skipped, which stops import cycles and repeated references.
      if (!visited.add(file)) continue;
      String name = relativize(base, file);
      // A missing non-optional reference arrives here, because the handler queues targets without
      // checking that they exist.
      if (!file.isFile()) {
        // A chained build file that does not exist means part of the build has not
        // been inspected: report it.
        problems.add("could not inspect " + name + ": file not found");
        continue;
      }
      try {
        // The handler appends newly referenced files to this same queue during the parse, so they
        // are processed after the files already waiting.
        Handler handler = new Handler(file, name, findings, problems, queue);
        SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
        // Namespace awareness makes the parser fill localName, which the handler prefers to qName.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, handler);
      } catch (SAXException | ParserConfigurationException | IOException ex) {
        // A parse error stops only this file, and findings already added from it are kept.
        problems.add("could not inspect " + name + ": " + ex.getMessage());
      }
    }
    return new Result(findings, problems);
  }

  /// The canonical form of a file, absolute and with resolved links.
  ///
  /// Two paths to the same file must not be inspected twice, and a file must not be
  /// reported under two different names (`build/../other.xml` is the same file as
  /// `other.xml`).
  ///
  private static File canonical(File file) {
    // Tries the real path first, then the canonical file, then the plain absolute path. It never
    // throws, so a file that cannot be resolved is still queued and later reported.
    try {
      return file.toPath().toRealPath().toFile();
    } catch (IOException | SecurityException ex) {
      try {
        return file.getCanonicalFile();
      } catch (IOException ex2) {
        return file.getAbsoluteFile();
      }
    }
  }

  /// The path of a file relative to the folder of the entry point of the build,
  /// for more readable messages.
  private static String relativize(@Nullable File base, File file) {
    // With base /srv/app, /srv/app/lib/x.xml gives "lib/x.xml". A file outside the base keeps its
    // full path, and separators become '/'.
    if (base == null) return file.getPath();
    String b = base.getPath() + File.separator;
    String f = file.getPath();
    return (f.startsWith(b) ? f.substring(b.length()) : f).replace(File.separatorChar, '/');
  }

  /// The SAX handler reporting the executing tasks of one build file, and adding the
  /// other build files it connects to to the list of files left to be inspected.
  private static final class Handler extends DefaultHandler {
    private final File file;
    private final String name;
    private final List<Finding> findings;
    private final List<String> problems;
    private final Deque<File> queue;
    /**
     * Remains null if the parser gives no locator, in which case line numbers are reported as 0.
     */
    private @Nullable Locator locator;
    /// The number of currently open elements: `import` and `include` are only
    /// followed when they are direct children of the document root.
    private int depth = 0;

    Handler(File file, String name, List<Finding> findings, List<String> problems, Deque<File> queue) {
      this.file = file;
      this.name = name;
      this.findings = findings;
      this.problems = problems;
      this.queue = queue;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
      this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // Incremented before any early return, while endElement always decrements. The root element
      // is therefore depth 1 and its direct children depth 2.
      this.depth++;
      // Falls back to qName when no local name is given.
      String task = localName.isEmpty() ? qName : localName;
      int line = this.locator != null ? this.locator.getLineNumber() : 0;

      String command = COMMAND_TASKS.get(task);
      if (command != null) {
        String executable = atts.getValue("executable");
        // For example, `<exec executable="sh">` gives "runs a system command 'sh'".
        add(line, task, executable != null ? command + " '" + executable + "'" : command);
        return;
      }
      if ("java".equals(task)) {
        // The classname is preferred over the jar when both are present.
        String target = atts.getValue("classname") != null ? atts.getValue("classname") : atts.getValue("jar");
        // "true", "yes" or any jar attribute count as running in a separate process. Other
        // spellings, such as "on", do not.
        boolean fork = "true".equals(atts.getValue("fork")) || "yes".equals(atts.getValue("fork")) || atts.getValue("jar") != null;
        add(line, task, "runs Java code" + (target != null ? " '" + target + "'" : "")
            + (fork ? " in a separate process" : ""));
        return;
      }
      if (SCRIPT_TASKS.contains(task)) {
        String language = atts.getValue("language");
        add(line, task, "runs embedded " + (language != null ? language + " " : "") + "code");
        return;
      }
      // Definitions without a classpath or classpathref are not reported.
      if (DEFINITION_TASKS.contains(task)
          && (atts.getValue("classpath") != null || atts.getValue("classpathref") != null)) {
        add(line, task, "loads custom tasks from an explicit classpath");
        return;
      }
      // Nested import or include elements, at depth 3 or more, are neither followed nor reported.
      if (this.depth == 2 && ("import".equals(task) || "include".equals(task))) {
        boolean optional = "true".equals(atts.getValue("optional"));
        follow(line, task, atts.getValue("file"), null, optional);
        return;
      }
      if ("ant".equals(task)) {
        // build.xml is used when no antfile is given, resolved against dir when set.
        String antfile = atts.getValue("antfile");
        // The target is always required, so a missing file is reported as not found.
        follow(line, task, antfile != null ? antfile : "build.xml", atts.getValue("dir"), false);
        return;
      }
      // No return follows, but this is the last case, so nothing more is checked for the element.
      if ("subant".equals(task)) {
        // The build files called by subant are not followed, which has to be reported.
        this.problems.add("could not inspect the build files called by subant in " + this.name + " line " + line);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      this.depth--;
    }

    private void add(int line, String task, String description) {
      this.findings.add(new Finding(this.name, line, task, description));
    }

    /// Add a build file referenced by a `file`/`dir` pair to the files left to be
    /// inspected, resolving the path relative to `dir` when given, itself relative
    /// to the folder of the file containing the element.
    private void follow(int line, String task, @Nullable String path, @Nullable String dir, boolean optional) {
      // Used only in the message: dir "sub" and file "x.xml" give "sub/x.xml".
      String reference = (dir != null ? dir + "/" : "") + (path != null ? path : "");
      // Any `${` in the path or dir makes the reference unresolvable, as does a missing file
      // attribute.
      if (path == null || path.contains("${") || (dir != null && dir.contains("${"))) {
        // The path depends on a property: it cannot be resolved statically, so the
        // uninspected file has to be reported.
        problems.add("could not inspect " + task + " of '" + reference + "' in "
            + this.name + " line " + line + ": path cannot be resolved");
        return;
      }
      // A relative dir is resolved against the folder of the file holding the element, and a
      // relative path against that dir.
      File folder = this.file.getParentFile();
      if (dir != null) {
        folder = new File(dir).isAbsolute() ? new File(dir) : new File(folder, dir);
      }
      File target = new File(path).isAbsolute() ? new File(path) : new File(folder, path);
      // A missing optional file is skipped silently. A missing required one is queued so that scan
      // reports it as not found.
      if (optional && !target.isFile()) return;
      this.queue.add(canonical(target));
    }
  }

}
