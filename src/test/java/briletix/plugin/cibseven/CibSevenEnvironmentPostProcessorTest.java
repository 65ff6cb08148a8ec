package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.mock.env.MockEnvironment;

class CibSevenEnvironmentPostProcessorTest {

  @ParameterizedTest
  @CsvSource({
      CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY + "," + CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB,
      CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY_KEBAB + "," + CibSevenEnvironmentPostProcessor.HISTORY_TTL_PROPERTY })
  void keepsWhatTheHostSets(String historyTimeToLiveProperty, String otherSpelling) {
    MockEnvironment environment = new MockEnvironment()
        .withProperty(historyTimeToLiveProperty, "P30D")
        .withProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY, "/camunda");

    new CibSevenEnvironmentPostProcessor().postProcessEnvironment(environment, null);

    assertThat(environment.getProperty(historyTimeToLiveProperty)).isEqualTo("P30D");
    assertThat(environment.containsProperty(otherSpelling)).isFalse();
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY)).isEqualTo("/camunda");
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.INDEX_REDIRECT_PROPERTY)).isEqualTo("false");
  }
}
