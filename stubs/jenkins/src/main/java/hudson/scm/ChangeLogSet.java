// Stand-in for Jenkins core's hudson.scm.ChangeLogSet: the commits that one checkout of a run brought in.
package hudson.scm;

import hudson.model.User;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * In Jenkins, ChangeLogSet and its Entry are abstract and each SCM plugin subclasses them; in this
 * stub both are concrete and only hold the values given to their constructors.
 */
public class ChangeLogSet<T extends ChangeLogSet.Entry> implements Iterable<T> {
  private final List<T> entries;

  public ChangeLogSet(List<T> entries) {
    this.entries = entries;
  }

  @Override
  public Iterator<T> iterator() {
    return entries.iterator();
  }

  public static class Entry {
    private final String commitId;
    private final User author;
    private final String msg;
    private final long timestamp;
    private final Collection<String> affectedPaths;

    public Entry(String commitId, User author, String msg, long timestamp, Collection<String> affectedPaths) {
      this.commitId = commitId;
      this.author = author;
      this.msg = msg;
      this.timestamp = timestamp;
      this.affectedPaths = affectedPaths;
    }

    public String getCommitId() {
      return commitId;
    }

    public User getAuthor() {
      return author;
    }

    public String getMsg() {
      return msg;
    }

    /** Milliseconds since the epoch, or -1 when unknown. */
    public long getTimestamp() {
      return timestamp;
    }

    public Collection<String> getAffectedPaths() {
      return affectedPaths;
    }
  }
}
