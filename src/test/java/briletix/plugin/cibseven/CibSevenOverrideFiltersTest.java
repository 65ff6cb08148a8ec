/*
 * Runs each of the three override filters, all built for the /workflow application path, against
 * GET requests and tells a request it serves from one it passes on. A filter that answers itself
 * never calls the chain and writes the resource's bytes, while a passed-on request reaches the
 * chain and leaves the body empty. Each filter gets one request it must serve, under a /shop
 * context path, and three near misses without a context path.
 */
package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.filter.OncePerRequestFilter;

/** Which paths each override filter serves itself and which it passes on. */
class CibSevenOverrideFiltersTest {

  static Stream<Arguments> requests() {
    // One resource is shared by all filters, and its text "served" is what a served response must
    // carry.
    ByteArrayResource file = new ByteArrayResource("served".getBytes());
    // Keys are the path suffix each filter answers. The locale filter is given its file only for
    // the cockpit app.
    Map<String, OncePerRequestFilter> filtersBySuffix = Map.of(
        "/styles/user-styles.css", new CibSevenUserStylesOverrideFilter("/workflow", file),
        "/scripts/config.js", new CibSevenWebappConfigOverrideFilter("/workflow", file),
        "/locales/pt-BR.json", new CibSevenLocaleOverrideFilter("/workflow", Map.of("cockpit", file)));
    // The served case shows the context path being stripped before matching. The misses are an
    // extra segment after the app name, an app not listed, and an empty app segment, since
    // "/workflow/app/" plus "/styles/user-styles.css" gives
    // "/workflow/app//styles/user-styles.css".
    return filtersBySuffix.entrySet().stream().flatMap(entry -> Stream.of(
        Arguments.of(entry.getValue(), "/shop", "/shop/workflow/app/cockpit" + entry.getKey(), true),
        Arguments.of(entry.getValue(), "", "/workflow/app/cockpit/extra" + entry.getKey(), false),
        Arguments.of(entry.getValue(), "", "/workflow/app/other" + entry.getKey(), false),
        Arguments.of(entry.getValue(), "", "/workflow/app/" + entry.getKey(), false)));
  }

  @ParameterizedTest
  @MethodSource("requests")
  void servesOnlyTheListedAppsOwnPath(OncePerRequestFilter filter, String contextPath, String uri, boolean served)
      throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
    request.setContextPath(contextPath);
    MockHttpServletResponse response = new MockHttpServletResponse();
    MockFilterChain chain = new MockFilterChain();

    filter.doFilter(request, response, chain);

    // MockFilterChain records a request only when doFilter reaches it, so a null request means the
    // filter answered itself.
    assertThat(chain.getRequest() == null).isEqualTo(served);
    assertThat(response.getContentAsString()).isEqualTo(served ? "served" : "");
  }
}
