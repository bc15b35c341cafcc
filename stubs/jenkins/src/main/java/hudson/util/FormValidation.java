// Stand-in for Jenkins core's hudson.util.FormValidation: the answer of a form check or button.
package hudson.util;

import java.io.IOException;

public class FormValidation extends IOException {
  public enum Kind { OK, WARNING, ERROR }

  public final Kind kind;

  private FormValidation(Kind kind, String message) {
    super(message);
    this.kind = kind;
  }

  public static FormValidation ok() {
    return new FormValidation(Kind.OK, null);
  }

  public static FormValidation ok(String message) {
    return new FormValidation(Kind.OK, message);
  }

  public static FormValidation warning(String message) {
    return new FormValidation(Kind.WARNING, message);
  }

  /**
   * Jenkins escapes the message as HTML in warning and error; this stub keeps it as given.
   */
  public static FormValidation error(String message) {
    return new FormValidation(Kind.ERROR, message);
  }

  @Override
  public String toString() {
    return kind + (getMessage() == null ? "" : ": " + getMessage());
  }
}
