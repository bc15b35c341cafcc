// Stand-in for Jenkins core's hudson.security.Permission.
package hudson.security;

public final class Permission {}
