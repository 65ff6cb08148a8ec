/*
 * Loads the plug-in's auto-configuration together with Spring Security's in a web context runner,
 * then reads the URL patterns of the container-based authentication filter's registration for
 * three path settings. The cases fix the normalising: "workflow/" gains a leading slash and loses
 * the trailing one, an empty value falls back to /workflow, and /camunda stays as it is.
 */
package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;

class CibSevenPluginAutoConfigurationTest {

  private final WebApplicationContextRunner contextRunner = new WebApplicationContextRunner()
      .withConfiguration(AutoConfigurations.of(SecurityAutoConfiguration.class, CibSevenPluginAutoConfiguration.class));

  @ParameterizedTest
  @CsvSource({ "workflow/, /workflow", "'', /workflow", "/camunda, /camunda" })
  void registersTheFiltersUnderTheNormalisedPath(String applicationPath, String expected) {
    contextRunner.withPropertyValues(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY + "=" + applicationPath)
        .run(context -> assertThat(context.getBean("cibsevenContainerBasedAuthenticationFilter", FilterRegistrationBean.class)
            .getUrlPatterns()).containsExactly(expected + "/app/*", expected + "/api/*"));
  }
}
