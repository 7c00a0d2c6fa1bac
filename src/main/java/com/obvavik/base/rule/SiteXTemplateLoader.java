package com.obvavik.base.rule;

import com.obvavik.base.web.XTemplateException;
import com.obvavik.base.web.XTemplateLoader;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class loads templates for the XTemplate system based on the site specific style for a particular URI.
 */
public final class SiteXTemplateLoader extends XTemplateLoader {

  // for finding style based on uri
  private Database _db;

  private URI _uri = null;
  private String style_owner = null;
  private String style_format = null;
  private boolean html_check = false;
  private boolean html_found = false;
  private String perspective = null;

  // --- constructors ----------------------------------------------------------------------------

  /**
   * Create a SiteXTemplateLoader instance.
   * The output content type is determined automatically.
   *
   * @param req The HTTP servlet request object associated with this document caller.
   * @param res The HTTP servlet response object associated with this document caller.
   */
  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Defaults to "text/html; charset=utf-8" unless xformat asks for XML.
    super(req, res, toOutputWriter(req, res));
  }

  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String contentType) throws IOException {
    super(req, res, toOutputWriter(req, res, contentType));
  }

  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, String owner, String format) throws IOException {
    super(req, res, toOutputWriter(req, res));
    this.style_owner = owner;
    this.style_format = format;
  }

  public SiteXTemplateLoader(HttpServletRequest req, HttpServletResponse res, Database db, URI uri) throws IOException {
    super(req, res, toOutputWriter(req, res));
    this._db = db;
    this._uri = uri;
  }

  /**
   * Create a SiteXTemplateLoader instance writing directly to the given output.
   *
   * @param out The PrintWriter object to use for output.
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out) {
    super(out);
  }

  /**
   * Create a SiteXTemplateLoader instance writing directly to the given output.
   *
   * @param out       The PrintWriter object to use for output.
   * @param check     whether to check for -html templates
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out, boolean check) {
    super(out);
    this.html_check = check;
  }

  public SiteXTemplateLoader(PrintWriter out, String owner, String format) {
    super(out);
    this.style_owner = owner;
    this.style_format = format;
  }

  /**
   * Create a SiteXTemplateLoader instance writing directly to the given output.
   *
   * @param out       The PrintWriter object to use for output.
   * @param owner     The style owner group to use when retrieving a template.
   * @param format    The style format for retrieving a template.
   * @param check     Whether to check for -html templates
   */
  @Deprecated
  public SiteXTemplateLoader(PrintWriter out, String owner, String format, boolean check) {
    super(out);
    this.style_owner = owner;
    this.style_format = format;
    this.html_check = check;
  }

  /**
   * @deprecated Please use the constructors using the HttpServletRequest and HttpServletResponse
   *             to make sure the correct output content type is set.
   */
  @Deprecated
  public SiteXTemplateLoader(HttpServletRequest req, PrintWriter out, String owner, String format) {
    // With a null response, no content type is set by this loader.
    super(req, null, out);
    this.style_owner = owner;
    this.style_format = format;
  }

  public SiteXTemplateLoader(PrintWriter out, Database db, URI uri) {
    super(out);
    this._db = db;
    this._uri = uri;
  }

  @Deprecated
  public SiteXTemplateLoader(HttpServletRequest req, PrintWriter out, Database db, URI uri) {
    super(req, null, out);
    this._db = db;
    this._uri = uri;
  }

  // --- Getters and Setters ---------------------------------------------------------------------
  public void setPerspective(String perspective) {
    this.perspective = perspective;
  }

  // --- Main methods ----------------------------------------------------------------------------

  /**
   * Returns whether -html stylesheet was actually found.
   * This method may be useful to set XHTML metadata if -html stylesheet was used.
   *
   * @return <code>true</code> if -html stylesheet was used, otherwise <code>false</code>
   */
  public boolean getHtmlFound() {
    return this.html_found;
  }

  /**
   * Returns an absolute path for the given template name string, or throws an exception if not found.
   *
   * @param name the name of the template to retrieve, in form file.xsl
   *
   * @return the path that corresponds to the template name, <code>null</code> if raw XML output was requested
   *
   * @throws XTemplateException  If there was an error while retrieving the template.
   */
  // called when we know the value must be found
  @Override
  public String getTemplatePath(String name) throws XTemplateException {
    // no template when the request asks for raw XML
    if (this.checkXformatXdata(name)) {
      return null;
    }

    // Unlike tryTemplatePath, a missing template is an error here, while null still means raw XML
    // was requested.
    String path = this.loadTemplatePath(name);
    if (path == null) {
      throw new XTemplateException("Template not found: owner=[" + this.style_owner + (this.perspective != null ? '.' + this.perspective : "") + "], format=[" + this.style_format + "], name=[" + name + "]");
    }
    return path;
  }

  /**
   * Try to find the template and if can't be found returning null rather than throwing an exception.
   * Method used to check for -html templates
   *
   * @param name the name of the template to retrieve, in form file.xsl
   *
   * @return the path that corresponds to the template name, <code>null</code> if it can't be found.
   *
   * @throws XTemplateException  If there was an error while retrieving the template.
   */
  // called when we may not know whether the value exists or not
  public String tryTemplatePath(String name) throws XTemplateException {
    if (this.checkXformatXdata(name)) {
      return null;
    }

    // Null here means either that raw XML was requested or that no template exists.
    return this.loadTemplatePath(name);
  }

  private String loadTemplatePath(String name) throws XTemplateException {
    String path = null;

    // check for -html custom template
    if (this.html_check && name.indexOf("-html") == -1) {
      int i = name.lastIndexOf('.');

      if (i != -1) {
        String html_name = name.substring(0, i) + "-html" + name.substring(i);
        String html_path = this.tryTemplatePath(html_name);

        if (html_path != null) {
          // Only ever set to true, never reset, so it stays true for later lookups on this
          // instance.
          this.html_found = true;
          return html_path;
        }
      }
    }

    // find template in order of specificity
    name = name.replace('/', File.separatorChar);
    String tdir = Settings.getContextPath() + "WEB-INF" + File.separator + "template" + File.separator;
    String custom_folder = TemplateConstants.get("customFolder");
    HttpServletRequest req = this.getRequest();
    // The perspective is resolved once and then kept on the instance. A value from setPerspective
    // wins, then the request parameter, then the request attribute. An empty parameter counts as
    // unset.
    if (req != null && this.perspective == null) {
      // check the parameter and the request attribute
      this.perspective = req.getParameter("ps-perspective");
      if ("".equals(this.perspective)) {
        this.perspective = null;
      }
      if (this.perspective == null && req.getAttribute("com.obvavik.layout.ps-perspective") != null) {
        this.perspective = req.getAttribute("com.obvavik.layout.ps-perspective").toString();
      }
    }
    // Both "" and "default" mean no perspective, so the ".perspective" folders are skipped.
    if ("".equals(this.perspective) || "default".equals(this.perspective)) {
      this.perspective = null;
    }

    // A URI overrides any owner or format given to the constructor. The format is the behavior
    // text before the first '-': "pdf-x" gives "pdf". A behavior without '-' or starting with '-'
    // leaves the format unchanged, and the owner changes only if a group is found.
    if (this._uri != null) {
      String behavior = this._uri.getBehavior();
      if (behavior != null) {
        int i = behavior.indexOf('-');
        if (i > 0) {
          this.style_format = behavior.substring(0, i);
        }
      }

      Group grp;
      try {
        grp = URIRule.getGroupForURI(this._db, this._uri.getId());
      } catch (DatabaseException ex) {
        throw new XTemplateException("Unable to get group", ex);
      }
      if (grp != null) {
        this.style_owner = grp.getOwnerDirectory();
      }
    }

    // The owner may be supplied by the request parameter
    if (this.style_owner == null && req != null) {
      String req_owner = req.getParameter("styleOwner");
      if (!"".equals(req_owner)) {
        this.style_owner = req_owner;
      }
    }

    if (this.style_owner != null && this.perspective != null && this.style_format != null) {
      path = tdir + this.style_owner + '.' + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    // Each fallback runs only while no candidate has matched. The order goes from owner with
    // perspective, to owner, custom folder with perspective, custom folder, default with
    // perspective, and default, first under "format-<format>" and then without it. For example,
    // with owner "grp", perspective "print", format "pdf" and name "doc.xsl", the first try is
    // tdir + "grp.print/format-pdf/doc.xsl".
    if ((path == null || !isTemplateFile(tdir, path)) && this.style_owner != null && this.style_format != null) {
      path = tdir + this.style_owner + File.separator + "format-" + this.style_format + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && custom_folder != null && this.perspective != null && this.style_format != null) {
      path = tdir + custom_folder + '.' + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && custom_folder != null && this.style_format != null) {
      path = tdir + custom_folder + File.separator + "format-" + this.style_format + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && this.perspective != null && this.style_format != null) {
      path = tdir + "default." + this.perspective + File.separator + "format-" + this.style_format + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && this.style_format != null) {
      path = tdir + "default" + File.separator + "format-" + this.style_format + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && this.style_owner != null && this.perspective != null) {
      path = tdir + this.style_owner + '.' + this.perspective + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && this.style_owner != null) {
      path = tdir + this.style_owner + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && custom_folder != null && this.perspective != null) {
      path = tdir + custom_folder + '.' + this.perspective + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && custom_folder != null) {
      path = tdir + custom_folder + File.separator + name;
    }

    if ((path == null || !isTemplateFile(tdir, path)) && this.perspective != null) {
      path = tdir + "default." + this.perspective + File.separator + name;
    }

    if (path == null || !isTemplateFile(tdir, path)) {
      path = tdir + "default" + File.separator + name;
    }

    // last chance, we can bail
    if (!isTemplateFile(tdir, path)) {
      path = null;
    }
    return path;
  }

  /**
   * A candidate counts only if the file exists and its normalized absolute path lies under the
   * template directory, so a name such as "../x.xsl" that resolves outside it is treated as not
   * found and the search moves on.
   */
  private static boolean isTemplateFile(String tdir, String path) {
    File file = new File(path);
    if (!file.exists()) return false;
    Path base = new File(tdir).getAbsoluteFile().toPath().normalize();
    return file.getAbsoluteFile().toPath().normalize().startsWith(base);
  }

  /**
   * Checks whether the request asks for raw XML instead of a transformation with this template.
   *
   * @param name the name of the template
   * @return <code>true</code> if no template should be used
   */
  private boolean checkXformatXdata(String name) {
    String xdata = null;
    String xformat = null;

    HttpServletRequest req = this.getRequest();
    // With ps-transform=true the xdata and xformat parameters are ignored and the template is
    // always applied. Names ending in "Data.xsl" follow xdata, and all others follow xformat.
    if (req != null && !"true".equals(req.getParameter("ps-transform"))) {
      xdata = req.getParameter("xdata");
      xformat = req.getParameter("xformat");
    }
    if (name.endsWith("Data.xsl") && "xml".equalsIgnoreCase(xdata)) {
      return true;
    }
    if (!name.endsWith("Data.xsl") && "xml".equalsIgnoreCase(xformat)) {
      return true;
    }
    return false;
  }

  private static PrintWriter toOutputWriter(HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    return toOutputWriter(req, res, "text/html; charset=utf-8");
  }

  private static PrintWriter toOutputWriter(HttpServletRequest req, HttpServletResponse res, String defaultType)
      throws IOException {
    // Constructors that take a response need it to get the writer, so a null response fails here
    // before anything is written.
    if (res == null) throw new NullPointerException("HTTP response is required to get PrintWriter");
    String xformat = null;
    if (req != null) {
      xformat = req.getParameter("xformat");
    }

    // An xformat of "xml" or "data.xsl" forces XML output whatever the default. A null default
    // leaves the content type untouched. The type must be set before getWriter, since the servlet
    // API ignores a charset set after the writer is obtained.
    if ("xml".equalsIgnoreCase(xformat) || "data.xsl".equalsIgnoreCase(xformat)) {
      res.setContentType("text/xml; charset=utf-8");
    } else if (defaultType != null) {
      res.setContentType(defaultType);
    }
    return res.getWriter();
  }
}
