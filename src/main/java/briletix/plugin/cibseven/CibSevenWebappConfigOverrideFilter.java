/*
 * Replaces the CIB seven webapps' config.js with a configured resource. Each request is checked
 * once. A request matches when its path, after the context path, is webappPath +
 * "/app/<app>/scripts/config.js" and <app> is one of four known names. A match gets the resource
 * as a UTF-8 JavaScript 200 response, and the chain stops there. All other requests pass through
 * unchanged.
 */
package briletix.plugin.cibseven;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Serves the given resource in place of the bundled scripts/config.js of the CIB seven webapps.
 */
public class CibSevenWebappConfigOverrideFilter extends OncePerRequestFilter {
  /**
   * Only these app names are overridden; any other name under /app/ falls through to the chain.
   */
  private static final Set<String> CIBSEVEN_APPS = Set.of("welcome", "admin", "cockpit", "tasklist");
  private static final String WEBAPP_CONFIG_SUFFIX = "/scripts/config.js";

  private final String webappPath;
  private final Resource configResource;

  public CibSevenWebappConfigOverrideFilter(String webappPath, Resource configResource) {
    this.webappPath = webappPath;
    this.configResource = configResource;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    if (isWebappConfigRequest(request)) {
      // Status and headers are set before copying, since writing the body can commit the response.
      response.setStatus(HttpServletResponse.SC_OK);
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      response.setContentType("application/javascript");
      try (InputStream inputStream = configResource.getInputStream()) {
        StreamUtils.copy(inputStream, response.getOutputStream());
      }
      // Returning without calling the chain keeps the bundled file from also being served.
      return;
    }
    filterChain.doFilter(request, response);
  }

  private boolean isWebappConfigRequest(HttpServletRequest request) {
    String path = request.getRequestURI();
    String contextPath = request.getContextPath();
    // Stripping the context path lets the prefix match however the application is deployed.
    if (contextPath != null && !contextPath.isBlank() && path.startsWith(contextPath)) {
      path = path.substring(contextPath.length());
    }

    String prefix = webappPath + "/app/";
    if (!path.startsWith(prefix) || !path.endsWith(WEBAPP_CONFIG_SUFFIX)) {
      return false;
    }

    String appAndTail = path.substring(prefix.length());
    int separator = appAndTail.indexOf('/');
    // A value of zero means an empty app segment, as in "/app//scripts/config.js", and -1 means no
    // slash. Either way the request is rejected.
    if (separator <= 0) {
      return false;
    }

    String appName = appAndTail.substring(0, separator);
    String tail = appAndTail.substring(separator);
    // With webappPath "/camunda" and "/camunda/app/cockpit/scripts/config.js", appName is
    // "cockpit" and tail is "/scripts/config.js", so this is true. A deeper path such as
    // ".../cockpit/x/scripts/config.js" fails the tail check.
    return CIBSEVEN_APPS.contains(appName) && WEBAPP_CONFIG_SUFFIX.equals(tail);
  }
}
