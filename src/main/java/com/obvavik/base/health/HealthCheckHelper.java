/*
 * Registry that runs health checks by ID, resolving each check's dependencies depth-first before
 * the check itself. Both execute methods start a fresh results map and pass it through
 * executeAction, which stores one result per action ID. So a check reached both directly and as a
 * dependency runs only once per call. Each stored result is stamped with its action's declared
 * maximum level. Results come back in the map's unspecified iteration order, not in registration
 * or dependency order.
 */
package com.obvavik.base.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HealthCheckHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(HealthCheckHelper.class);

  /**
   * The registered checks.
   */
  private final Map<String, HealthCheckAction> actions = new HashMap<>();

  /**
   * Adds a health check, replacing any check registered with the same ID.
   *
   * @param action  The implementation to add to this helper.
   */
  public void register(HealthCheckAction action) {
    // Keyed by the ID at registration time, so the ID must stay stable for lookups and dependency
    // references to work.
    this.actions.put(action.id(), action);
  }

  /**
   * Perform all registered checks sequentially, and return the results.
   *
   * @param level The level to perform the checks at.
   *
   * @return The list of results from the checks.
   */
  public List<HealthCheck> execute(HealthLevel level) {
    Map<String, HealthCheck> results = new HashMap<>();
    // Iteration order is unspecified, but a dependency always runs before its dependents because
    // executeAction runs it first on demand.
    for (HealthCheckAction action : this.actions.values()) {
      executeAction(action, level, results);
    }
    // The returned list is unmodifiable.
    return results.values().stream().toList();
  }

  /**
   * Perform a specific check (and its dependencies), and return the results.
   *
   * @param id    The ID of the check to run
   * @param level The level to perform the checks at.
   *
   * @return The list of results from the check and its dependencies; empty if no such check.
   */
  public List<HealthCheck> execute(String id, HealthLevel level) {
    Map<String, HealthCheck> results = new HashMap<>();
    // An unknown ID gives an empty list rather than an error.
    var action = this.actions.get(id);
    if (action != null) {
      executeAction(action, level, results);
    }
    return results.values().stream().toList();
  }

  /**
   * Execute a specific action, after checking its minimum level and dependencies.
   *
   * <p>The action is skipped if the level is below its minimum level, or if any of its
   * dependencies did not succeed. Dependencies that are not registered are ignored.
   *
   * <p>The maximum level of the result is set to the maximum level of the action.
   *
   * @param action  The action to perform.
   * @param level   The level at which to perform the action.
   * @param results The results so far, updated as necessary.
   */
  private void executeAction(HealthCheckAction action, HealthLevel level, Map<String, HealthCheck> results) {
    String actionId = action.id();
    // An action already resolved, whether directly or as someone's dependency, is not run again in
    // the same call.
    if (results.containsKey(actionId)) return;

    // Only run if the minimum level has been requested
    var minimum = action.minimumLevel();
    // A below-minimum skip is recorded at the action's minimum level, which tells the reader what
    // level would run it.
    if (level.compareTo(minimum) < 0) {
      results.put(actionId, withMaximumLevel(action,
          action.skip(minimum, "Only checked at "+minimum.name().toLowerCase()+" level or above")));
      return;
    }

    // If any of the dependencies were not successful, skip
    List<String> unsuccessful = new ArrayList<>();
    // Sorting makes dependencies run, and be listed in the skip message, in a stable alphabetical
    // order.
    for (String dependencyId : action.dependencies().stream().sorted().toList()) {
      HealthCheck check = results.get(dependencyId);
      if (check == null) {
        // We haven't yet performed that dependency, so execute it first
        HealthCheckAction dependency = this.actions.get(dependencyId);
        if (dependency != null) {
          executeAction(dependency, level, results);
          // After the recursive call the dependency has a result, whether it ran or was skipped.
          check = results.get(dependencyId);
        } else {
          // An unregistered dependency leaves the check null, so it is logged but does not block
          // this action.
          LOGGER.warn("Dependency '{}' not found for check '{}'", dependencyId, actionId);
        }
      }

      if (check != null && !check.isSuccessful()) {
        // Builds entries such as 'db' (fail). Two failures give a message like: Not checked
        // because the checks it depends on did not succeed: 'a' (fail), 'b' (skip).
        unsuccessful.add("'"+dependencyId+"' ("+check.status().name().toLowerCase()+")");
      }
    }

    // If any of the dependencies failed, then skip this check
    if (!unsuccessful.isEmpty()) {
      results.put(actionId, withMaximumLevel(action,
          action.skip(level, "Not checked because "+(unsuccessful.size() == 1? "the check it depends on" : "the checks it depends on")
              +" did not succeed: "+String.join(", ", unsuccessful))));
      return;
    }

    // Run the check
    LOGGER.debug("Executing check '{}'", actionId);
    // The action is trusted to return a result; whatever it returns is stored, and only the
    // maximum level is adjusted.
    results.put(actionId, withMaximumLevel(action, action.execute(level)));
  }

  private static HealthCheck withMaximumLevel(HealthCheckAction action, HealthCheck check) {
    HealthLevel maximum = action.maximumLevel();
    // Returns the same record when the maximum level already matches, avoiding a needless copy.
    return check.maximumLevel() == maximum ? check : check.withMaximumLevel(maximum);
  }

}
