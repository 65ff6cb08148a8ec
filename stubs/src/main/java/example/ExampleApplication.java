// Example host, standing in for a CIB seven Spring Boot application that has the plug-in's jar on its
// classpath: it builds the process engine with the plug-in beans and provides the login. The plug-in
// itself comes in through Spring Boot's auto-configuration, not through a component scan.
package example;

import java.util.List;
import java.util.Map;

import org.cibseven.bpm.container.impl.metadata.PropertyHelper;
import org.cibseven.bpm.engine.ProcessEngine;
import org.cibseven.bpm.engine.impl.cfg.ProcessEnginePlugin;
import org.cibseven.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
public class ExampleApplication {

  static final String GENERIC_PROPERTIES = "camunda.bpm.generic-properties.properties";

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean(destroyMethod = "close")
  public ProcessEngine processEngine(List<ProcessEnginePlugin> plugins, Environment environment) {
    StandaloneInMemProcessEngineConfiguration configuration = new StandaloneInMemProcessEngineConfiguration();
    configuration.getProcessEnginePlugins().addAll(plugins);
    Map<String, String> properties = Binder.get(environment)
        .bind(GENERIC_PROPERTIES, Bindable.mapOf(String.class, String.class))
        .orElse(Map.of());
    PropertyHelper.applyProperties(configuration, properties, PropertyHelper.KEBAB_CASE);
    return configuration.buildProcessEngine();
  }

  @Bean
  public SecurityFilterChain loginSecurityFilterChain(HttpSecurity http) throws Exception {
    http.authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated());
    http.formLogin(Customizer.withDefaults());
    return http.build();
  }

  @Bean
  public InMemoryUserDetailsManager users() {
    return new InMemoryUserDetailsManager(
        User.withUsername("admin").password("{noop}admin").roles("ADMIN").build(),
        User.withUsername("user").password("{noop}user").roles("USER").build());
  }
}
