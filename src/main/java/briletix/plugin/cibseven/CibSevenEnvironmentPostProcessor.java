/*
 * Supplies default Spring Boot properties for the CIB seven webapp when the application leaves
 * them unset: index redirect off, application path /workflow, and a history time-to-live of P180D.
 * Each default is collected only if its key is absent at the time this runs. The defaults are then
 * registered as one property source at the front of the environment, so lookups see them before
 * other sources.
 */
package briletix.plugin.cibseven;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.config.ConfigDataEnvironmentPostProcessor;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class CibSevenEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

  static final String APPLICATION_PATH_PROPERTY = "camunda.bpm.webapp.application-path";
  static final String INDEX_REDIRECT_PROPERTY = "camunda.bpm.webapp.index-redirect-enabled";
  static final String PROPERTY_SOURCE_NAME = "briletix-plugin-cibseven-defaults";
  static final String HISTORY_TTL_PROPERTY =
      "camunda.bpm.generic-properties.properties.historyTimeToLive";
  static final String HISTORY_TTL_PROPERTY_KEBAB =
      "camunda.bpm.generic-properties.properties.history-time-to-live";
  static final String DEFAULT_APPLICATION_PATH = "/workflow";
  static final String DEFAULT_HISTORY_TTL = "P180D";

  @Override
  public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
    Map<String, Object> properties = new HashMap<>();

    if (!environment.containsProperty(INDEX_REDIRECT_PROPERTY)) {
      properties.put(INDEX_REDIRECT_PROPERTY, "false");
    }

    if (!environment.containsProperty(APPLICATION_PATH_PROPERTY)) {
      properties.put(APPLICATION_PATH_PROPERTY, DEFAULT_APPLICATION_PATH);
    }

    boolean historyTtl = environment.containsProperty(HISTORY_TTL_PROPERTY);
    boolean historyTtlKebab = environment.containsProperty(HISTORY_TTL_PROPERTY_KEBAB);

    // Both spellings of the TTL key are checked together. If either is set, no default is added
    // under either spelling, so a user value is not joined by a conflicting default. When neither
    // is set, both keys get P180D.
    if (!historyTtl && !historyTtlKebab) {
      properties.put(HISTORY_TTL_PROPERTY, DEFAULT_HISTORY_TTL);
      properties.put(HISTORY_TTL_PROPERTY_KEBAB, DEFAULT_HISTORY_TTL);
    }

    // Nothing is registered when every key was already set. The map is wrapped as an immutable
    // copy.
    if (!properties.isEmpty()) {
      MapPropertySource source = new MapPropertySource(PROPERTY_SOURCE_NAME, Map.copyOf(properties));
      environment.getPropertySources().addFirst(source);
    }
  }

  @Override
  public int getOrder() {
    // Running just after the config-data post processor means values from application config files
    // are already in the environment when containsProperty is checked. Earlier, those values would
    // be missed and shadowed by the front-placed defaults.
    return ConfigDataEnvironmentPostProcessor.ORDER + 1;
  }
}
