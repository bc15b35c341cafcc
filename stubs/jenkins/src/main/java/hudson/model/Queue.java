// Stand-in for Jenkins core's hudson.model.Queue: the items waiting to be built.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Queue {
  private final List<Item> items = new CopyOnWriteArrayList<>();

  /** Something that can be queued, such as a job. */
  public interface Task {
    String getFullDisplayName();
  }

  /** What an executor runs, such as a build. */
  public interface Executable {}

  public static class Item {
    public final long id;
    public final Task task;
    private final long inQueueSince;
    private final String why;

    public Item(long id, Task task, long inQueueSince, String why) {
      this.id = id;
      this.task = task;
      this.inQueueSince = inQueueSince;
      this.why = why;
    }

    public long getInQueueSince() {
      return inQueueSince;
    }

    public String getWhy() {
      return why;
    }
  }

  public Item[] getItems() {
    return items.toArray(new Item[0]);
  }

  /** Puts an item in the queue, as scheduling a build does. */
  public void add(Item item) {
    items.add(item);
  }
}
