// Stand-in for the host application's security manager: grants every permission.
package net.sourceforge.processdash.security;

import java.security.Permission;

public class DashboardSecurityManager extends SecurityManager {

    public void checkPermission(Permission perm) {}
}
