/*
 * Keeps rules current by watching the policy file and, when present, the policy directory. start
 * creates one watcher per location, all reporting to this object. fileChanged then asks the
 * RuleWatcher to reload on create, modify and delete events. stop halts and forgets the watchers,
 * so a later start begins with a fresh set.
 */
package valvirel.core.policy;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.policy.util.DirWatcher;
import valvirel.core.policy.util.FileEventListener;
import valvirel.core.policy.util.SingleFileWatcher;
import valvirel.core.policy.util.WatchedFileEvent;
import valvirel.core.policy.util.Watcher;

/**
 * PolicyUpdaterService watches a policy file and automatically reloads it.
 */
public class PolicyUpdaterService implements FileEventListener {

  private final RuleWatcher   ruleWatcher;
  private final Set<Watcher>  watchers = new HashSet<Watcher>();
  /**
   * Passed unchanged as the sleep time of every watcher created in start.
   */
  private final int           defaultSleepTimeSec;

  public PolicyUpdaterService(
          RuleWatcher   ruleWatcher,
          int           defaultSleepTimeSec) {

    this.ruleWatcher = ruleWatcher;
    this.defaultSleepTimeSec = defaultSleepTimeSec;
  }

  @Override
  public void fileChanged(File file, WatchedFileEvent event) {
    // Any other event kind is ignored.
    if (event == WatchedFileEvent.CREATED || event == WatchedFileEvent.MODIFIED || event == WatchedFileEvent.DELETED) {
      refreshRulesSilently();
    }
  }

  public void start() {
    watchers.add(new SingleFileWatcher(new HashSet<FileEventListener>(Arrays.asList(this)),
                                       ruleWatcher.getPolicyFile(),
                                       defaultSleepTimeSec));
    PolicyDir policyDir = ruleWatcher.getPolicyDir();
    // A null PolicyDir means only the single rules file is watched. Otherwise the directory
    // watcher is given DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER.
    if (policyDir != null) {
      watchers.add(new DirWatcher(new HashSet<FileEventListener>(Arrays.asList(this)),
                                  policyDir.getPolicyDir(), DirWatcher.VALID_ARMR_OR_ZIP_FILES_FILTER,
                                  defaultSleepTimeSec));
    }

    for (Watcher watcher : watchers) {
      watcher.startWatching();
    }
  }

  void stop() {
    cleanUpWatchers();
  }

  private void cleanUpWatchers() {
    for (Watcher watcher : watchers) {
      watcher.stopWatching();
    }
    watchers.clear();
  }

  private void refreshRulesSilently() {
    ruleWatcher.refreshRules();
  }

  interface RuleWatcher {

    File getPolicyFile();

    PolicyDir getPolicyDir();

    void refreshRules();

  }

}
