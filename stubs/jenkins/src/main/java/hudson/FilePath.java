// Stand-in for Jenkins core's hudson.FilePath, on local files only.
package hudson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FilePath {
  private final File file;

  public FilePath(File file) {
    this.file = file;
  }

  public FilePath child(String relOrAbsolute) {
    return new FilePath(new File(relOrAbsolute).isAbsolute() ? new File(relOrAbsolute) : new File(file, relOrAbsolute));
  }

  public boolean exists() throws IOException, InterruptedException {
    return file.exists();
  }

  /**
   * Always decodes as UTF-8 here, unlike Jenkins, which uses the system encoding.
   */
  public String readToString() throws IOException, InterruptedException {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  @Override
  public String toString() {
    return file.getPath();
  }
}
