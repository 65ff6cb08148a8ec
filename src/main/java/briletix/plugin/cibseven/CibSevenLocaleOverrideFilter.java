/*
 * Serves packaged pt-BR locale JSON files in place of the webapp's own for the welcome, admin,
 * cockpit and tasklist apps. At construction, one classpath Resource per app is looked up under
 * META-INF/customize/locales/<app>/pt-BR.json and kept in an immutable map. On each request,
 * resolveLocaleApp strips the context path and matches the URI against
 * <webappPath>/app/<app>/locales/pt-BR.json. A match writes that resource as UTF-8 JSON with
 * status 200 and ends the chain; any other request passes on unchanged.
 */
package briletix.plugin.cibseven;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class CibSevenLocaleOverrideFilter extends OncePerRequestFilter {

  private static final Set<String> CIBSEVEN_APPS =
      Set.of("welcome", "admin", "cockpit", "tasklist");
  private static final String LOCALE_SUFFIX = "/locales/pt-BR.json";
  private static final String LOCALE_RESOURCE_PATH_PREFIX =
      "classpath:/META-INF/customize/locales/";
  private static final String LOCALE_RESOURCE_FILENAME = "pt-BR.json";

  private final String webappPath;
  private final Map<String, Resource> localeResourcesByApp;

  public CibSevenLocaleOverrideFilter(String webappPath, ResourceLoader resourceLoader) {
    this(webappPath, loadLocales(resourceLoader));
  }

  /**
   * Package-visible constructor taking the app-to-resource map directly; Map.copyOf rejects null
   * keys or values and freezes the map.
   */
  CibSevenLocaleOverrideFilter(String webappPath, Map<String, Resource> localeResourcesByApp) {
    this.webappPath = webappPath;
    this.localeResourcesByApp = Map.copyOf(localeResourcesByApp);
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {
    String appName = resolveLocaleApp(request);
    if (appName != null) {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      response.setContentType(MediaType.APPLICATION_JSON_VALUE);

      // resolveLocaleApp only returns names in CIBSEVEN_APPS, and loadLocales puts an entry for
      // each of them, so this lookup finds a resource.
      Resource resource = localeResourcesByApp.get(appName);
      // The resource is opened anew on every request and closed by try-with-resources; no content
      // is cached.
      try (InputStream inputStream = resource.getInputStream()) {
        StreamUtils.copy(inputStream, response.getOutputStream());
      }
      return;
    }

    filterChain.doFilter(request, response);
  }

  private String resolveLocaleApp(HttpServletRequest request) {
    String path = request.getRequestURI();
    String contextPath = request.getContextPath();
    // The context path is removed first so webappPath is matched relative to the servlet context,
    // e.g. /ctx/workflow/app/admin/locales/pt-BR.json with context /ctx becomes
    // /workflow/app/admin/locales/pt-BR.json.
    if (contextPath != null && !contextPath.isBlank() && path.startsWith(contextPath)) {
      path = path.substring(contextPath.length());
    }

    String prefix = webappPath + "/app/";
    if (!path.startsWith(prefix) || !path.endsWith(LOCALE_SUFFIX)) {
      return null;
    }

    String appAndTail = path.substring(prefix.length());
    int separator = appAndTail.indexOf('/');
    // A separator of 0 means an empty app segment (/app//...), and -1 means no slash follows the
    // app name.
    if (separator <= 0) {
      return null;
    }

    String appName = appAndTail.substring(0, separator);
    String tail = appAndTail.substring(separator);
    // The tail must equal the suffix exactly. For /app/admin/x/locales/pt-BR.json, the endsWith
    // check passes, but here appName is admin and tail is /x/locales/pt-BR.json, so null is
    // returned.
    if (!CIBSEVEN_APPS.contains(appName) || !LOCALE_SUFFIX.equals(tail)) {
      return null;
    }

    return appName;
  }

  private static Map<String, Resource> loadLocales(ResourceLoader resourceLoader) {
    Map<String, Resource> locales = new HashMap<>();
    for (String appName : CIBSEVEN_APPS) {
      String path = LOCALE_RESOURCE_PATH_PREFIX + appName + "/" + LOCALE_RESOURCE_FILENAME;
      locales.put(appName, resourceLoader.getResource(path));
    }
    return Map.copyOf(locales);
  }
}
