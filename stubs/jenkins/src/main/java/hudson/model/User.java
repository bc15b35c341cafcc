// Stand-in for Jenkins core's hudson.model.User.
package hudson.model;

public class User {
  private final String id;

  private User(String id) {
    this.id = id;
  }

  public static User getById(String id, boolean create) {
    // Ignores create, so any non-null id yields a user.
    return id == null ? null : new User(id);
  }

  public String getFullName() {
    return id;
  }
}
