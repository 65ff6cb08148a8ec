/*
 * Boots the example host with the plug-in on its classpath and drives it through MockMvc and the
 * process engine bean. The tests cover the host settings the plug-in defaults and the login the
 * webapps need. They also cover how the signed-in user reaches the engine: the identity provider
 * reads the Spring Security user while one is present and the engine's database otherwise. The
 * engine plug-in's admin groups and the files the override filters serve are checked too. The
 * security context is cleared after each test so that a user set by hand does not leak into the
 * next one.
 */
package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cibseven.bpm.engine.IdentityService;
import org.cibseven.bpm.engine.ProcessEngine;
import org.cibseven.bpm.engine.ProcessEngines;
import org.cibseven.bpm.engine.identity.Group;
import org.cibseven.bpm.engine.identity.User;
import org.cibseven.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.cibseven.bpm.engine.impl.cfg.StandaloneInMemProcessEngineConfiguration;
import org.cibseven.bpm.engine.impl.identity.Authentication;
import org.cibseven.bpm.engine.impl.identity.WritableIdentityProvider;
import org.cibseven.bpm.model.bpmn.Bpmn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import example.ExampleApplication;

/** The plug-in's jobs, as the example host loads it. */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
@Import(CibSevenPluginTest.CurrentAuthenticationController.class)
class CibSevenPluginTest {

  /** Answers with the engine's current authentication, as a webapp resource behind the filters sees it. */
  @RestController
  static class CurrentAuthenticationController {
    /**
     * The path sits under /workflow/app, so the request passes the plug-in's filters before it
     * reaches this controller, as a webapp resource would.
     */
    @GetMapping("/workflow/app/current-authentication")
    String currentAuthentication() {
      Authentication authentication = ProcessEngines.getDefaultProcessEngine().getIdentityService().getCurrentAuthentication();
      // Answers as "userId [groups]", for example "admin [ROLE_ADMIN, camunda-admin]".
      return authentication.getUserId() + " " + authentication.getGroupIds();
    }
  }

  /** A principal with a profile, as an OpenID Connect user has. */
  public static class ProfilePrincipal {
    public String getGivenName() {
      return "Ana";
    }

    public String getFamilyName() {
      return "Silva";
    }

    public String getEmail() {
      return "ana@example.com";
    }

    /** The authentication's name. */
    @Override
    public String toString() {
      // The tests query this value as the user id, because AbstractAuthenticationToken takes a
      // principal's toString as its name when that principal is no UserDetails,
      // AuthenticatedPrincipal or Principal.
      return "ana";
    }
  }

  @Autowired
  MockMvc mockMvc;

  @Autowired
  ProcessEngine processEngine;

  @Autowired
  Environment environment;

  @AfterEach
  void clearAuthentication() {
    SecurityContextHolder.clearContext();
  }

  @Test
  void defaultsTheHostSettings() {
    // Expects the values the plug-in puts in when the host leaves them out.
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY)).isEqualTo("/workflow");
    assertThat(environment.getProperty(CibSevenEnvironmentPostProcessor.INDEX_REDIRECT_PROPERTY)).isEqualTo("false");

    // The model gives no history time to live, so the 180 must come from the engine configuration,
    // which the example host fills from the generic properties.
    processEngine.getRepositoryService().createDeployment()
        .addModelInstance("process.bpmn", Bpmn.createExecutableProcess("process").startEvent().endEvent().done())
        .deploy();
    Integer historyTimeToLive = processEngine.getRepositoryService().createProcessDefinitionQuery()
        .processDefinitionKey("process").singleResult().getHistoryTimeToLive();
    assertThat(historyTimeToLive).isEqualTo(180);
  }

  @Test
  void webappsNeedTheLoginAndTakeItsUserIntoTheEngine() throws Exception {
    // With no user the request must not reach the controller; it is answered with a redirect to
    // the host's root instead.
    mockMvc.perform(get("/workflow/app/current-authentication"))
        .andExpect(status().isFound())
        .andExpect(redirectedUrl("http://localhost/"));

    // roles("ADMIN") yields the authority ROLE_ADMIN, and the engine is expected to add
    // camunda-admin on top because that authority is admin-like.
    mockMvc.perform(get("/workflow/app/current-authentication").with(user("admin").roles("ADMIN")))
        .andExpect(status().isOk())
        .andExpect(content().string("admin [ROLE_ADMIN, camunda-admin]"));
  }

  @Test
  void engineReadsTheSpringSecurityUserAndOtherwiseTheDatabase() {
    IdentityService identityService = processEngine.getIdentityService();
    ((ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration()).getCommandExecutorTxRequired()
        .execute(commandContext -> {
          WritableIdentityProvider provider = (WritableIdentityProvider) commandContext.getReadOnlyIdentityProvider();
          User user = provider.createNewUser("bob");
          user.setPassword("secret");
          return provider.saveUser(user);
        });

    // While this token is present, users and groups come from it alone: ana is found by id, first
    // name and email, bob in the database is not, and the check of ana's password fails. The
    // authority scope/read is not expected among ana's groups.
    SecurityContextHolder.getContext().setAuthentication(
        new TestingAuthenticationToken(new ProfilePrincipal(), null, "ROLE_ADMIN", "scope/read"));
    assertThat(identityService.createUserQuery().userId("ana").singleResult().getLastName()).isEqualTo("Silva");
    assertThat(identityService.createUserQuery().userFirstName("Ana").count()).isEqualTo(1);
    assertThat(identityService.createUserQuery().userEmail("ana@example.com").count()).isEqualTo(1);
    assertThat(identityService.createUserQuery().userId("bob").count()).isZero();
    assertThat(identityService.createGroupQuery().groupMember("ana").list())
        .extracting(Group::getId).containsExactly("ROLE_ADMIN", "camunda-admin");
    assertThat(identityService.createTenantQuery().userMember("ana").count()).isZero();
    assertThat(identityService.checkPassword("ana", "secret")).isFalse();

    // Once the context is cleared, the engine answers from the database again, so ana is gone and
    // bob's stored password checks out.
    SecurityContextHolder.clearContext();
    assertThat(identityService.createUserQuery().userId("ana").count()).isZero();
    assertThat(identityService.createUserQuery().userId("bob").count()).isEqualTo(1);
    assertThat(identityService.checkPassword("bob", "secret")).isTrue();
  }

  @Test
  void enginePluginInstallsTheIdentityProviderAndAdminGroups() {
    ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) processEngine.getProcessEngineConfiguration();
    assertThat(configuration.getIdentityProviderSessionFactory()).isInstanceOf(CibSevenSpringSecurityIdentityProviderFactory.class);
    // The configured list is expected to begin with both spellings of the administrators group.
    assertThat(configuration.getAdminGroups()).startsWith("Administrators", "administrators");

    // On a fresh configuration that already has its own admin groups, preInit keeps them in order
    // and appends only what is missing. ["operators", "administrators"] gains "Administrators"
    // alone, with no second "administrators".
    StandaloneInMemProcessEngineConfiguration configured = new StandaloneInMemProcessEngineConfiguration();
    configured.setAdminGroups(List.of("operators", "administrators"));
    new CibSevenSpringSecurityIdentityProviderPlugin().preInit(configured);
    assertThat(configured.getAdminGroups()).containsExactly("operators", "administrators", "Administrators");
  }

  @Test
  void overridesServeThePlugInFiles() throws Exception {
    // Each signed-in app gets the plug-in's bundled file, and locales are kept per app, so admin's
    // pt-BR.json comes from the admin folder.
    expectServed("/workflow/app/cockpit/styles/user-styles.css", "text/css", "META-INF/customize/user-styles.css");
    expectServed("/workflow/app/tasklist/scripts/config.js", "application/javascript", "META-INF/customize/config.js");
    expectServed("/workflow/app/admin/locales/pt-BR.json", "application/json", "META-INF/customize/locales/admin/pt-BR.json");
  }

  /**
   * The body must equal the bundled resource read as UTF-8, and the content type only has to be
   * compatible, so a charset parameter is allowed.
   */
  private void expectServed(String path, String contentType, String resource) throws Exception {
    mockMvc.perform(get(path).with(user("user").roles("USER")))
        .andExpect(status().isOk())
        .andExpect(content().contentTypeCompatibleWith(contentType))
        .andExpect(content().string(new ClassPathResource(resource).getContentAsString(StandardCharsets.UTF_8)));
  }
}
