// Stand-in for Jenkins core's jenkins.model.Jenkins: the home folder, root URL, extensions, computers, queue and jobs.
package jenkins.model;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.init.Initializer;
import hudson.init.Terminator;
import hudson.model.Computer;
import hudson.model.Queue;
import hudson.security.Permission;
import hudson.model.PeriodicWork;
import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import jenkins.util.Timer;
import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public class Jenkins {
  public static final Permission ADMINISTER = new Permission();
  private static volatile Jenkins instance;

  private final File root;
  private final String rootUrl;
  private final List<Class<?>> extensionClasses = new ArrayList<>();
  private final Map<Class<?>, Object> extensions = new HashMap<>();
  private final List<Computer> computers = new CopyOnWriteArrayList<>();
  private final List<Object> items = new CopyOnWriteArrayList<>();
  private final Queue queue = new Queue();

  /**
   * Starts Jenkins on its home folder: finds the @Extension classes that the class path indexes,
   * then runs the plugins' @Initializer methods in milestone order and schedules the periodic work. Extensions are made on first lookup.
   */
  public Jenkins(File root, String rootUrl) throws Exception {
    this.root = root;
    this.rootUrl = rootUrl;
    root.mkdirs();
    instance = this;
    ClassLoader loader = Jenkins.class.getClassLoader();
    for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, loader)) {
      // Only class-level @Extension entries are kept; Jenkins also registers annotated fields and
      // methods.
      if (item.kind() == ElementType.TYPE) {
        extensionClasses.add(Class.forName(item.className(), false, loader));
      }
    }
    List<Method> initializers = pluginMethods(Initializer.class);
    // Only after() orders the initializers; before() and requires() are not read, unlike in
    // Jenkins's reactor.
    initializers.sort(Comparator.comparing(m -> m.getAnnotation(Initializer.class).after()));
    for (Method m : initializers) {
      // Called with no arguments, so an initializer taking a parameter fails here, though Jenkins
      // supplies such arguments.
      m.invoke(null);
    }
    PeriodicWork.init();
  }

  /** The static methods with that annotation in the plugins: the class path roots that index extensions. */
  private static List<Method> pluginMethods(Class<? extends Annotation> annotation) throws Exception {
    List<Method> found = new ArrayList<>();
    ClassLoader loader = Jenkins.class.getClassLoader();
    for (URL index : Collections.list(loader.getResources("META-INF/annotations/hudson.Extension"))) {
      List<String> classFiles = new ArrayList<>();
      if (index.getProtocol().equals("jar")) {
        String jar = index.getPath().substring("file:".length(), index.getPath().indexOf("!/"));
        try (JarFile file = new JarFile(URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
          file.stream().map(JarEntry::getName).forEach(classFiles::add);
        }
      } else {
        Path root = Paths.get(index.toURI()).getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
          files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(classFiles::add);
        }
      }
      for (String name : classFiles) {
        if (name.endsWith(".class")) {
          for (Method m : Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader).getDeclaredMethods()) {
            if (m.isAnnotationPresent(annotation) && Modifier.isStatic(m.getModifiers())) {
              found.add(m);
            }
          }
        }
      }
    }
    return found;
  }

  public static Jenkins get() {
    Jenkins j = instance;
    if (j == null) {
      throw new IllegalStateException("Jenkins.instance is missing");
    }
    return j;
  }

  /** The registered extensions of a type, made once each. */
  public <T> ExtensionList<T> getExtensionList(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Class<?> c : extensionClasses) {
      if (type.isAssignableFrom(c)) {
        found.add(type.cast(extension(c)));
      }
    }
    // No @Extension ordinal sorting: entries keep index order, where Jenkins sorts by ordinal.
    return new ExtensionList<>(found);
  }

  private synchronized Object extension(Class<?> c) {
    Object o = extensions.get(c);
    if (o == null) {
      try {
        o = c.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Failed to instantiate extension " + c.getName(), e);
      }
      extensions.put(c, o);
    }
    return o;
  }

  /** Runs the @Terminator methods, then stops the timer. */
  public void cleanUp() throws Exception {
    // Terminators run in scan order; their milestones are not read.
    for (Method m : pluginMethods(Terminator.class)) {
      m.invoke(null);
    }
    Timer.shutdown();
  }

  public File getRootDir() {
    return root;
  }

  /** Null when no root URL is configured. */
  public String getRootUrl() {
    return rootUrl;
  }

  /** No security realm here: every caller is an administrator. */
  public void checkPermission(Permission permission) {}

  public Computer[] getComputers() {
    return computers.toArray(new Computer[0]);
  }

  public void addComputer(Computer computer) {
    computers.add(computer);
  }

  public Queue getQueue() {
    return queue;
  }

  public void putItem(Object item) {
    items.add(item);
  }

  /**
   * A flat scan of putItem objects, with no folder recursion or READ permission filter as in
   * Jenkins.
   */
  public <T> List<T> getAllItems(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Object item : items) {
      if (type.isInstance(item)) {
        found.add(type.cast(item));
      }
    }
    return found;
  }
}
