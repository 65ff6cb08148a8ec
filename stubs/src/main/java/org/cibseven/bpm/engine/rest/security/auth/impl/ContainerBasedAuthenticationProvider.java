// Stand-in for the class of CIB seven's REST module, which no registry serves:
// gives the user that the servlet container authenticated for a request.
package org.cibseven.bpm.engine.rest.security.auth.impl;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

public class ContainerBasedAuthenticationProvider {

  /** The container's user name for the request, or null when it has none. */
  public String getAuthenticatedUserId(HttpServletRequest request) {
    Principal principal = request.getUserPrincipal();
    return principal == null ? null : principal.getName();
  }
}
