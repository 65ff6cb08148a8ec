/*
 * Tests the identity provider on its own, with the Spring Security context set by hand through
 * TestingAuthenticationToken and cleared after each test. The cases cover which authorities count
 * as admin-like and how a user's name is taken from principal attributes. They also cover how
 * like-filters and paging work on user and group queries, that every write and native query is
 * refused, and that the only tenant found is an empty placeholder.
 */
package briletix.plugin.cibseven;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.cibseven.bpm.engine.identity.Group;
import org.cibseven.bpm.engine.identity.User;
import org.cibseven.bpm.engine.impl.identity.IdentityProviderException;
import org.cibseven.bpm.engine.impl.persistence.entity.GroupEntity;
import org.cibseven.bpm.engine.impl.persistence.entity.UserEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** The rules of the identity provider while a Spring Security authentication is present. */
class CibSevenSpringSecurityIdentityProviderTest {

  /** A principal that gives its profile as attributes, as an OAuth 2 user does. */
  public static class AttributePrincipal {
    public Object getAttribute(String name) {
      // Gives a padded full name and a family_name that disagrees with it, so the test can tell
      // which one the provider uses.
      return Map.of("name", " Ana  Maria Silva ", "family_name", "Souza").get(name);
    }

    @Override
    public String toString() {
      return "ana";
    }
  }

  private final CibSevenSpringSecurityIdentityProvider provider = new CibSevenSpringSecurityIdentityProvider();

  private static void authenticate(Object principal, String... authorities) {
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(principal, null, authorities));
  }

  @AfterEach
  void clearAuthentication() {
    SecurityContextHolder.clearContext();
  }

  @ParameterizedTest
  @CsvSource({ "ROLE-ADMIN, true", "Administrators, true", "role_sysadmin, true", "ROLE_USER, false", "sysadmin, false" })
  void adminLikeAuthoritiesAddTheEngineAdminGroup(String authority, boolean admin) {
    authenticate("ana", authority);

    assertThat(provider.findGroupById("camunda-admin") != null).isEqualTo(admin);
    // Every authority is a group of its own, whether or not it is admin-like.
    assertThat(provider.findGroupById(authority)).isNotNull();
  }

  @Test
  void splitsTheFullNameAtTheFirstSpace() {
    authenticate(new AttributePrincipal());

    // Looking up "ANA" finds the user "ana", so ids are expected to match regardless of case. "
    // Ana  Maria Silva " is split at its first space into "Ana" and "Maria Silva", and family_name
    // is ignored. There is no email attribute, so the email stays null.
    UserEntity user = provider.findUserById("ANA");
    assertThat(user.getFirstName()).isEqualTo("Ana");
    assertThat(user.getLastName()).isEqualTo("Maria Silva");
    assertThat(user.getEmail()).isNull();
  }

  @Test
  void queriesMatchLikeFiltersAndPage() {
    authenticate(new CibSevenPluginTest.ProfilePrincipal(), "ROLE_ADMIN", "Viewers");

    // The % wildcard and case-insensitive matching are expected, so "%N%" matches "Ana" and
    // "silv%" matches "Silva".
    assertThat(provider.createUserQuery().userFirstNameLike("%N%").userLastNameLike("silv%").userEmailLike("%@example.com").count())
        .isEqualTo(1);
    assertThat(provider.createUserQuery().userFirstNameLike("%x%").list()).isEmpty();
    // There is a single user at index 0, so a page that starts at 1 is empty.
    assertThat(provider.createUserQuery().listPage(1, 5)).isEmpty();
    // Groups are expected in the order ROLE_ADMIN, Viewers, camunda-admin, that is, authorities
    // first and then the engine admin group. "%admin%" keeps the first and the last.
    assertThat(provider.createGroupQuery().groupNameLike("%admin%").list())
        .extracting(Group::getId).containsExactly("ROLE_ADMIN", "camunda-admin");
    // In that order, first result 1 with at most 1 result picks Viewers.
    assertThat(provider.createGroupQuery().listPage(1, 1)).extracting(Group::getId).containsExactly("Viewers");
    // Only the signed-in user has groups, so another user's membership query finds none.
    assertThat(provider.createGroupQuery().groupMember("bob").count()).isZero();
  }

  @Test
  void refusesWritesAndNativeQueries() {
    authenticate("ana", "ROLE_ADMIN");
    User user = new UserEntity("ana");
    GroupEntity group = new GroupEntity("ROLE_ADMIN");

    // Writes are refused even for the signed-in user's own entries.
    assertThatThrownBy(() -> provider.createNewUser("bob")).isInstanceOf(IdentityProviderException.class);
    assertThatThrownBy(() -> provider.saveUser(user)).isInstanceOf(IdentityProviderException.class);
    assertThatThrownBy(() -> provider.saveGroup(group)).isInstanceOf(IdentityProviderException.class);
    assertThatThrownBy(() -> provider.createMembership("ana", "ROLE_ADMIN")).isInstanceOf(IdentityProviderException.class);
    assertThatThrownBy(() -> provider.deleteTenant("tenant")).isInstanceOf(IdentityProviderException.class);
    assertThatThrownBy(provider::createNativeUserQuery).isInstanceOf(IdentityProviderException.class);
  }

  @Test
  void findsOnlyTheEmptyPlaceholderTenant() {
    authenticate("ana");

    // An empty id and a null id both give the placeholder, whose id and name are empty; any other
    // id gives null.
    assertThat(provider.findTenantById("").getId()).isEmpty();
    assertThat(provider.findTenantById(null).getName()).isEmpty();
    assertThat(provider.findTenantById("tenant")).isNull();
  }
}
