// Stand-in for Jenkins core's hudson.model.Descriptor, with settings saved as <root>/<getId()>.xml by XStream.
package hudson.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import hudson.util.Secret;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import jenkins.model.Jenkins;

public abstract class Descriptor<T> {
  private static final XStream XSTREAM = new XStream();

  static {
    XSTREAM.allowTypeHierarchy(Descriptor.class);
    XSTREAM.allowTypes(new Class<?>[] {Secret.class});
    // Secrets are written encrypted and read back through Secret.fromString.
    XSTREAM.registerConverter(new AbstractSingleValueConverter() {
      @Override
      public boolean canConvert(Class type) {
        return type == Secret.class;
      }

      @Override
      public String toString(Object obj) {
        return ((Secret) obj).getEncryptedValue();
      }

      @Override
      public Object fromString(String str) {
        return Secret.fromString(str);
      }
    });
  }

  /** The described class: the enclosing class of a nested descriptor, else the descriptor itself. */
  public final transient Class<?> clazz;

  protected Descriptor() {
    Class<?> enclosing = getClass().getEnclosingClass();
    // Falls back to the descriptor's own class, where Jenkins fails with an error for a descriptor
    // that is not nested.
    clazz = enclosing != null ? enclosing : getClass();
  }

  public String getId() {
    return clazz.getName();
  }

  public String getDisplayName() {
    return clazz.getSimpleName();
  }

  private File getConfigFile() {
    return new File(Jenkins.get().getRootDir(), getId() + ".xml");
  }

  public synchronized void load() {
    File file = getConfigFile();
    if (file.exists()) {
      XSTREAM.fromXML(file, this);
    }
  }

  public synchronized void save() {
    try {
      Files.writeString(getConfigFile().toPath(), XSTREAM.toXML(this), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Throws on a write failure, where Jenkins only logs a warning.
      throw new IllegalStateException("Failed to save " + getConfigFile(), e);
    }
  }
}
