// Stand-in for Jenkins core's hudson.ExtensionList: the registered extensions of one type.
package hudson;

import java.util.AbstractList;
import java.util.List;
import jenkins.model.Jenkins;

public class ExtensionList<T> extends AbstractList<T> {
  private final List<T> extensions;

  public ExtensionList(List<T> extensions) {
    this.extensions = extensions;
  }

  public static <T> ExtensionList<T> lookup(Class<T> type) {
    return Jenkins.get().getExtensionList(type);
  }

  public static <U> U lookupSingleton(Class<U> type) {
    ExtensionList<U> all = lookup(type);
    if (all.size() != 1) {
      throw new IllegalStateException("Expected 1 instance of " + type.getName() + " but got " + all.size());
    }
    return all.get(0);
  }

  /** The first extension that is an instance of the type, or null. */
  public <U extends T> U get(Class<U> type) {
    for (T t : extensions) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  @Override
  public T get(int index) {
    return extensions.get(index);
  }

  @Override
  public int size() {
    return extensions.size();
  }
}
