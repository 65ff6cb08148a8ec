// Stand-in for the class of CIB seven's webapps, which no registry serves: takes the user that
// the container authenticated and makes it the default engine's current authentication.
package org.cibseven.bpm.webapp.impl.security.auth;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.cibseven.bpm.engine.IdentityService;
import org.cibseven.bpm.engine.ProcessEngines;
import org.cibseven.bpm.engine.identity.Group;
import org.cibseven.bpm.engine.identity.Tenant;
import org.cibseven.bpm.engine.rest.security.auth.impl.ContainerBasedAuthenticationProvider;

public class ContainerBasedAuthenticationFilter implements Filter {

  private ContainerBasedAuthenticationProvider provider;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    String className = filterConfig.getInitParameter("authentication-provider");
    try {
      provider = (ContainerBasedAuthenticationProvider) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ServletException("Cannot create authentication provider " + className, e);
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    String userId = provider.getAuthenticatedUserId((HttpServletRequest) request);
    if (userId == null) {
      ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    // This stub always takes the default process engine, unlike CIB seven's filter, which takes
    // the engine named in the request path.
    IdentityService identityService = ProcessEngines.getDefaultProcessEngine().getIdentityService();
    List<String> groupIds = identityService.createGroupQuery().groupMember(userId).list()
        .stream().map(Group::getId).toList();
    List<String> tenantIds = identityService.createTenantQuery().userMember(userId).includingGroupsOfUser(true).list()
        .stream().map(Tenant::getId).toList();
    identityService.setAuthentication(userId, groupIds, tenantIds);
    try {
      chain.doFilter(request, response);
    } finally {
      identityService.clearAuthentication();
    }
  }
}
