/*
 * Servlet filter that answers requests for a web app's user-styles.css with CSS read from a Spring
 * Resource, instead of letting the request reach the normal handlers. The constructor reads the
 * whole resource into memory once, so an unreadable resource fails construction with
 * IllegalStateException rather than failing a later request. A request path, after its context
 * path is stripped, matches only when it is webappPath + '/app/' + one of four app names +
 * '/styles/user-styles.css'. Any other request passes down the chain unchanged.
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

public class CibSevenUserStylesOverrideFilter extends OncePerRequestFilter {

	private static final Set<String> CIBSEVEN_APPS = Set.of("welcome", "admin", "cockpit", "tasklist");
	private static final String USER_STYLES_SUFFIX = "/styles/user-styles.css";

	private final String webappPath;
	private final byte[] cssBytes;

	public CibSevenUserStylesOverrideFilter(String webappPath, Resource cssResource) {
		this.webappPath = webappPath;
		this.cssBytes = readCss(cssResource);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// The response is written directly and the chain is not called, so later filters and
		// handlers never see a matching request.
		if (isUserStylesRequest(request)) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			response.setContentType("text/css");
			response.getOutputStream().write(cssBytes);
			return;
		}
		filterChain.doFilter(request, response);
	}

	private boolean isUserStylesRequest(HttpServletRequest request) {
		String path = request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath != null && !contextPath.isBlank() && path.startsWith(contextPath)) {
			path = path.substring(contextPath.length());
		}

		// Example with webappPath '/web' and context '/ctx':
		// '/ctx/web/app/cockpit/styles/user-styles.css' gives app 'cockpit' with tail
		// '/styles/user-styles.css' and matches. '/web/app/cockpit/x/styles/user-styles.css'
		// passes the suffix test, but its tail '/x/styles/user-styles.css' fails.
		String prefix = webappPath + "/app/";
		if (!path.startsWith(prefix) || !path.endsWith(USER_STYLES_SUFFIX)) {
			return false;
		}

		String appAndTail = path.substring(prefix.length());
		int separator = appAndTail.indexOf('/');
		// Index 0 means an empty app name, and -1 means there is no slash after the app name.
		if (separator <= 0) {
			return false;
		}
		String appName = appAndTail.substring(0, separator);
		String tail = appAndTail.substring(separator);
		return CIBSEVEN_APPS.contains(appName) && USER_STYLES_SUFFIX.equals(tail);
	}

	private byte[] readCss(Resource cssResource) {
		try (InputStream inputStream = cssResource.getInputStream()) {
			return StreamUtils.copyToByteArray(inputStream);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load CIB seven user-styles override resource.", e);
		}
	}
}
