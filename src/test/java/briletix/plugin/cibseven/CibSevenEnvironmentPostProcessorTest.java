/*
 * Checks that the environment post-processor keeps what the host sets, first on a MockEnvironment
 * it is handed directly and then in a real Spring Boot start that reads one application.properties
 * from a temporary folder. In both cases the history time-to-live the host gives under one
 * spelling must stay as given. No copy of it may appear under the other spelling, and the
 * application path must stay /camunda. The direct case also expects the index redirect property to
 * come out as false although the host never set it.
 */
package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;

class CibSevenEnvironmentPostProcessorTest {

  @ParameterizedTest
  @CsvSource({
      // Each row names the spelling the host sets and then the other one, so both orders of the
      // plain and the kebab constant are covered.
      CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY + "," + CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB,
      CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB + "," + CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY })
  void keepsWhatTheHostSets(String historyTimeToLiveProperty, String otherSpelling) {
    MockEnvironment environment = new MockEnvironment()
        .withProperty(historyTimeToLiveProperty, "P30D")
        .withProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY, "/camunda");

    // The application argument is null, so this test expects the processor to work from the
    // environment alone.
    new CibSevenEnvironmentPostProcessor().postProcessEnvironment(environment, null);

    assertThat(environment.getProperty(historyTimeToLiveProperty)).isEqualTo("P30D");
    // The processor must not add a value of its own under the second spelling next to the host's.
    assertThat(environment.containsProperty(otherSpelling)).isFalse();
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY)).isEqualTo("/camunda");
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.INDEX_REDIRECT_PROPERTY)).isEqualTo("false");
  }

  @Test
  void keepsWhatTheHostsConfigFileSets(@TempDir Path folder) throws IOException {
    Path file = Files.writeString(folder.resolve("application.properties"),
        CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY + "=/camunda\n"
            + CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB + "=P30D\n");

    // Runs this test class as a Boot application without a web server. Because
    // spring.config.location replaces Boot's default config locations, the temporary file is the
    // only config file read.
    try (ConfigurableApplicationContext context = new SpringApplicationBuilder(CibSevenEnvironmentPostProcessorTest.class)
        .web(WebApplicationType.NONE).run("--spring.config.location=" + file.toUri())) {
      Environment environment = context.getEnvironment();
      assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY)).isEqualTo("/camunda");
      assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB)).isEqualTo("P30D");
      // The file set only the kebab spelling, so the plain one must still be absent after startup.
      assertThat(environment.containsProperty(CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY)).isFalse();
    }
  }
}
