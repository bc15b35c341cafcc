// Stand-in for Jenkins core's hudson.security.Permission.
package hudson.security;

public final class Permission {
  public final String name;

  public Permission(String name) {
    this.name = name;
  }
}
