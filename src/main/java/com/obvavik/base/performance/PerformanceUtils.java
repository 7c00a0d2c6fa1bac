/*
 * Records per-request timing figures in a map kept as a request attribute, and prints them either
 * as a script block or as XML. Callers store named times with setPerformanceTime and its wrappers,
 * which never overwrite: a repeated name gets a numeric suffix. setStartTime must run before
 * setFinalTimes, which removes the start mark and adds Format, Data, Other and Total summaries by
 * summing the keys that share a prefix or match a pattern. A separate request attribute holds the
 * current data process name, which setDataProcessPerformanceTime uses as a key prefix.
 */
package com.obvavik.base.performance;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.xmlwriter.XML;

public final class PerformanceUtils {
	private PerformanceUtils() {}

	private static final String PERFORMANCE_ATTRIBUTE = "com.obvavik.performance";
	private static final String START_TIME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".starttime";
	private static final String DATA_PROCESS_NAME_ATTRIBUTE = PERFORMANCE_ATTRIBUTE + ".dataprocessname";

	/**
	 * Creates the map on first use and stores it on the request, so every later call for the same
	 * request reads and changes that same map. A null request throws NullPointerException.
	 */
	public static Map<String, Long> getPerformanceTimes(HttpServletRequest req) {
		checkHasRequest(req);
		Map<String,Long> times = (Map<String,Long>) req.getAttribute(PERFORMANCE_ATTRIBUTE);
		if (times == null) {
			times = new HashMap<>();
			req.setAttribute(PERFORMANCE_ATTRIBUTE, times);
		}
		return times;
	}

	public static void setFormatTransformTime(String id, long time, HttpServletRequest req) {
		if (id == null) return;
		setPerformanceTime("Format "+ id+" Transform", time, req);
	}

	public static void setPerformanceTime(String id, long time, HttpServletRequest req) {
		if (id == null) return;
		Map<String, Long> performanceTimes = getPerformanceTimes(req);
		// A repeated name gets the first free numeric suffix, starting at 2: if "Load" and "Load2"
		// already exist, the new time is stored as "Load3".
		if (performanceTimes.containsKey(id)) {
			int i = 2;
			while (performanceTimes.containsKey(id+ i)) {
				i++;
			}
			id += i;
		}
		getPerformanceTimes(req).put(id, time);
	}

	@Deprecated
	public static long getPerformanceTime(String id, HttpServletRequest req) {
		// Returns -1 both for a null id and for one never recorded. Only the exact key is looked
		// up, so suffixed duplicates are not returned.
		if (id == null) return -1;
		Long time = getPerformanceTimes(req).get(id);
		if (time == null) return -1;
		return time;
	}

	public static void setStartTime(HttpServletRequest req) {
		checkHasRequest(req);
		req.setAttribute(START_TIME_ATTRIBUTE, System.currentTimeMillis());
	}

	public static void setFinalTimes(HttpServletRequest req) {
		checkHasRequest(req);
		Long start = (Long) req.getAttribute(START_TIME_ATTRIBUTE);
		// Throws if setStartTime was not called for this request. The mark is removed afterwards,
		// so a second call without a new start also throws.
		if (start == null) throw new IllegalStateException("Start time has not been set!");
		req.removeAttribute(START_TIME_ATTRIBUTE);
		long total = System.currentTimeMillis() - start;
		long formatTime = addAllFormatTimes(req);
		long dataTime = addAllDataTimes(req);
		// Other is what remains of the wall time after format and data work, e.g. total 500,
		// format 120 and data 300 gives 80. It is negative when the recorded parts add up to more
		// than the total.
		long otherTime = total - formatTime - dataTime;
		// The summary keys have no trailing space and no second word, so "Format" and "Data" are
		// not counted by addAllFormatTimes or addAllDataTimes on a later pass.
		setPerformanceTime("Format", formatTime, req);
		setPerformanceTime("Data", dataTime, req);
		setPerformanceTime("Other", otherTime, req);
		setPerformanceTime("Total", total, req);
	}

	public static void setFinalDataTime(String id, String defName, long time, HttpServletRequest req) {
		String key = "Data " + id + " " + defName;
		setPerformanceTime(key, time, req);
		// Sums the sub-steps recorded under this key plus a space. If any exist, the unaccounted
		// remainder is stored, e.g. time 100 with sub-steps 30 and 50 gives an Other of 20.
		long alreadyComputed = addAllTimesStartingWith(req, key + " ");
		if (alreadyComputed > 0)
			setPerformanceTime(key + " Other", time - alreadyComputed, req);
	}

	public static long addAllTimesRegex(HttpServletRequest req, String regex) {
		long total = 0;
		Map<String, Long> performanceTimes = getPerformanceTimes(req);
		for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
			String processId = entry.getKey();
			// String.matches needs the whole key to match the pattern, not just a part of it.
			if (processId.matches(regex))
				total += entry.getValue();
		}
		return total;
	}

	public static long addAllTimesStartingWith(HttpServletRequest req, String timePrefix) {
		long total = 0;
		Map<String, Long> performanceTimes = getPerformanceTimes(req);
		for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
			String processId = entry.getKey();
			if (processId.startsWith(timePrefix))
				total += entry.getValue();
		}
		return total;
	}

	public static long addAllFormatTimes(HttpServletRequest req) {
		return addAllTimesStartingWith(req, "Format ");
	}

	public static long addAllDataTimes(HttpServletRequest req) {
		// Matches only keys with exactly two space-free words after "Data", as written by
		// setFinalDataTime, so sub-step keys and their Other entries are left out. A suffixed
		// duplicate such as "Data a b2" still matches.
		return addAllTimesRegex(req, "^Data ([^ ]*?) ([^ ]*?)$");
	}

	public static void outputPerformanceTimes(HttpServletRequest req, PrintWriter out, boolean xml) {
		if (xml)
			outputPerformanceTimesXML(req, out);
		else
			outputPerformanceTimesHTML(req, out);
	}

	/** @param name A new process name
	 * @param req Request object to keep track
	 */
	public static void setDataProcessName(HttpServletRequest req, String name) {
		checkHasRequest(req);
		req.setAttribute(DATA_PROCESS_NAME_ATTRIBUTE, name);
	}

	/** @param req Request object to keep track
	 * @return The current process name
	 */
	public static String getDataProcessName(HttpServletRequest req) {
		checkHasRequest(req);
		return (String) req.getAttribute(DATA_PROCESS_NAME_ATTRIBUTE);
	}

	public static void setDataProcessPerformanceTime(HttpServletRequest req, String key, long time) {
		String dataProcessName = getDataProcessName(req);
		// Without a current process name set by setDataProcessName, the time is dropped silently.
		if (dataProcessName == null)
			return;
		setPerformanceTime(dataProcessName + " " + key, time, req);
	}

	private static void checkHasRequest(HttpServletRequest req) {
		if (req == null) throw new NullPointerException("Request object cannot be null");
	}

	private static void outputPerformanceTimesHTML(HttpServletRequest req, PrintWriter out) {
		out.println("<script type=\"text/javascript\">");
		out.println("OBVAVIK.Performance = {data : []};");
		Map<String, Long> performanceTimes = getPerformanceTimes(req);
		for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
			String processId = entry.getKey();
			// Backslashes are escaped before quotes so the added escape characters are not
			// doubled, which keeps each key a valid single-quoted JavaScript string.
			out.println("OBVAVIK.Performance.data.push(['" + processId.replace("\\", "\\\\").replace("'", "\\'") + "', " + entry.getValue() + "]);");
		}
		out.println("</script>");
	}

	private static void outputPerformanceTimesXML(HttpServletRequest req, PrintWriter out) {
		out.println("<performance>");
		Map<String, Long> performanceTimes = getPerformanceTimes(req);
		for (Map.Entry<String, Long> entry : performanceTimes.entrySet()) {
			String processId = entry.getKey();
			// Unless the request parameter ps-transform is "true", every key starting with Format
			// is left out, including the Format summary itself.
			if (!("true".equals(req.getParameter("ps-transform"))) && processId.startsWith("Format")) {
				continue;
			}
			out.println("  <process id=\"" + XML.escapeAttr(processId) + "\" time=\"" + entry.getValue()+"\" />");
		}
		out.println("</performance>");
	}

}
