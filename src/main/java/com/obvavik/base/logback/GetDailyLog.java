package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Daily log generator.
 *
 * <p>Subclasses must implement <code>getLogger()</code>.
 */
@PublicAPI
public abstract class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    // -1 means no groupid parameter was given.
    long groupid = req.getParameter("groupid", -1L);
    // must be system admin if all groups are requested
    if (!"true".equals(req.getParameter(StandardParameters.allgroups))) {
      // use the group of the request, or the one specified by ID
      if (groupid != -1 || req.getGroup() != null) {
        // The group attached to the request takes precedence over the groupid parameter.
        Group gp = req.getGroup();
        if (gp == null && groupid != -1) {
          gp = DatabaseQuery.getGroupById(req.getDatabase(), groupid);
        }
        return new EditURICheck(gp);
      }
    }
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);
    // The time parameter is the hour to restrict to, with -1 for all hours.
    long hour = req.getParameter(StandardParameters.time, -1L);
    XMLWriter xml = res.getXMLWriter();

    DailySummary summary = new DailySummary(this.getLogger());
    // Grouping by hour is on unless the request turns it off.
    summary.setCanGroupByHour(req.getParameter("by-hour", true));
    summary.setRange(from, to);
    summary.setHour((int)hour);
    if (isAccessLogs()) summary.setAccessLogs();
    try {
      // A missing date, or "today", keeps the current date.
      if (date != null && !"today".equals(date)) summary.setDate(date);

      boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
      if (!allgroups) {
        long groupid = req.getGroup() == null? -1 : req.getGroup().getId().longValue();
        // if no group in the request, use the group ID parameter
        if (groupid == -1) groupid = req.getParameter("groupid", -1L);
        if (groupid == -1) {
          if (!allowNoGroup()) {
            res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
            return;
          }
          // The server-wide log is stored under group ID 0.
          summary.forServer();
        } else {
          summary.setGroup(Long.valueOf(groupid));
        }
      }
      summary.build();
      summary.toXML(xml);

    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (XLogException ex) {
      // This error is logged and passed on to the caller.
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }

    xml.flush();
  }

  public abstract XLoggerAdaptor getLogger();

  /**
   * @return <code>false</code> if a group must always be specified for this log; <code>true</code> if a server-wide
   *    events should be allowed.
   */
  public boolean allowNoGroup() {
    return true;
  }

  public boolean isAccessLogs() {
    return false;
  }
}
