// Stand-in for Jenkins core's hudson.util.RunList: a job's builds, newest first.
package hudson.util;

import java.util.concurrent.CopyOnWriteArrayList;

public class RunList<R> extends CopyOnWriteArrayList<R> {}
