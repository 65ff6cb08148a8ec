/*
 * Replaces the engine's database-backed identity lookups with views built from the current Spring
 * Security authentication, but only while the security context holds an authenticated,
 * non-anonymous principal. Otherwise every call is delegated to the inherited database provider.
 * Each public override first calls springSecurityAuthentication(), so the choice is made per call
 * from thread-bound security state, not fixed when the session opens. In Spring Security mode the
 * only user is the one derived from the authentication, groups come from its granted authorities,
 * tenant queries return nothing, and write operations throw IdentityProviderException. The nested
 * query classes reuse transformUser and transformGroups and filter those small lists in memory
 * before paginating.
 */
package briletix.plugin.cibseven;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cibseven.bpm.engine.identity.Group;
import org.cibseven.bpm.engine.identity.GroupQuery;
import org.cibseven.bpm.engine.identity.NativeUserQuery;
import org.cibseven.bpm.engine.identity.Tenant;
import org.cibseven.bpm.engine.identity.TenantQuery;
import org.cibseven.bpm.engine.identity.User;
import org.cibseven.bpm.engine.identity.UserQuery;
import org.cibseven.bpm.engine.impl.GroupQueryImpl;
import org.cibseven.bpm.engine.impl.Page;
import org.cibseven.bpm.engine.impl.TenantQueryImpl;
import org.cibseven.bpm.engine.impl.UserQueryImpl;
import org.cibseven.bpm.engine.impl.identity.IdentityOperationResult;
import org.cibseven.bpm.engine.impl.identity.IdentityProviderException;
import org.cibseven.bpm.engine.impl.identity.db.DbIdentityServiceProvider;
import org.cibseven.bpm.engine.impl.interceptor.CommandContext;
import org.cibseven.bpm.engine.impl.persistence.entity.GroupEntity;
import org.cibseven.bpm.engine.impl.persistence.entity.TenantEntity;
import org.cibseven.bpm.engine.impl.persistence.entity.UserEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class CibSevenSpringSecurityIdentityProvider
		extends
			DbIdentityServiceProvider
{

	private static final Logger LOG = LoggerFactory.getLogger(CibSevenSpringSecurityIdentityProvider.class);

	/**
	 * Type stamped on every group built from an authority, so a group query filtered by type
	 * matches only this value.
	 */
	private static final String GROUP_TYPE = "spring-security";
	private static final String CAMUNDA_ADMIN_GROUP = "camunda-admin";
	/**
	 * Compared after isAdminAuthority trims, lower-cases and replaces '-' with '_', so both
	 * 'ROLE_ADMIN' and 'Role-Admin' match the entry 'role_admin'.
	 */
	private static final List<String> ADMIN_AUTHORITY_ALIASES = List.of(
			"administrators",
			"administrator",
			"admin",
			"role_admin",
			"camunda-admin");

	/**
	 * Always throws. Callers invoke it before delegating to super, so in Spring Security mode the
	 * delegated call is never reached.
	 */
	private static void unsupportedOperationForSpringSecurity() {
		throw new IdentityProviderException("This operation is not supported for Spring Security identity provider.");
	}

	/**
	 * Thrown for native user queries in Spring Security mode, before the inherited implementation
	 * is reached.
	 */
	private static void unsupportedFilterForSpringSecurity() {
		throw new IdentityProviderException("This filter is not supported for Spring Security identity provider.");
	}

	/**
	 * Keeps null as null instead of turning it into the text "null" as String.valueOf would.
	 */
	private static String toSafeString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	private static boolean equalsIgnoreCase(String left, String right) {
		return left != null && right != null && left.equalsIgnoreCase(right);
	}

	/**
	 * Both sides are lower-cased with Locale.ROOT, so the result does not depend on the JVM's
	 * default locale.
	 */
	private static boolean containsIgnoreCase(String haystack, String needle) {
		return haystack != null
				&& needle != null
				&& haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
	}

	/**
	 * A null criterion means no filter and matches any value, including null; a non-null criterion
	 * never matches a null value.
	 */
	private static boolean nullOrEqualsIgnoreCase(String query, String value) {
		return query == null || equalsIgnoreCase(query, value);
	}

	// LIKE patterns are matched as plain substrings once the '%' wildcards are stripped
	private static boolean nullOrContainsIgnoreCase(String query, String value) {
		// Example: query '%mit%' becomes 'mit' and matches 'Smith'. A query made only of '%'
		// becomes empty and matches any non-null value.
		return query == null || containsIgnoreCase(value, query.replace("%", ""));
	}

	/**
	 * Looks up a public no-argument method by name on the principal's runtime class, so principals
	 * of any type can supply name fields. A missing method, or one that throws, yields null
	 * instead of an exception.
	 */
	private static String invokeStringMethod(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		try {
			Method method = target.getClass().getMethod(methodName);
			Object result = method.invoke(target);
			return toSafeString(result);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Same reflective approach for principals exposing getAttribute(String). It is used only as a
	 * fallback when the matching getter gave null.
	 */
	private static String invokeAttributeLookup(Object target, String attributeName) {
		if (target == null) {
			return null;
		}
		try {
			Method method = target.getClass().getMethod("getAttribute", String.class);
			Object result = method.invoke(target, attributeName);
			return toSafeString(result);
		} catch (ReflectiveOperationException ignored) {
			return null;
		}
	}

	/**
	 * Uses the engine Page when one is given, otherwise the query's own first and max results. A
	 * negative first result is clamped to 0, and a max of 0 or less means no limit. Example: a
	 * list of 3 with first 1 and max 5 gives end min(3, 6) = 3, so elements 1 and 2. The returned
	 * list may be a subList view of the input.
	 */
	private static <T> List<T> paginate(List<T> list, Page page, int queryFirstResult, int queryMaxResults) {
		if (list.isEmpty()) {
			return list;
		}
		int firstResult = page != null ? page.getFirstResult() : queryFirstResult;
		int maxResults = page != null ? page.getMaxResults() : queryMaxResults;
		int start = Math.max(0, firstResult);
		// A start at or past the end returns an empty list, because subList would throw for it.
		if (start >= list.size()) {
			return Collections.emptyList();
		}
		if (maxResults <= 0) {
			return list.subList(start, list.size());
		}
		int end = Math.min(list.size(), start + maxResults);
		return list.subList(start, end);
	}

	/**
	 * Reads the thread-bound security context, so results reflect whichever thread calls the
	 * provider.
	 */
	private Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	/**
	 * Anonymous tokens report isAuthenticated() as true, so the instanceof check is what keeps
	 * anonymous requests on the database provider.
	 */
	private boolean springSecurityAuthentication() {
		Authentication authentication = getAuthentication();
		boolean enabled = authentication != null
				&& authentication.isAuthenticated()
				&& !(authentication instanceof AnonymousAuthenticationToken);
		LOG.debug("Using {}", enabled ? "CibSevenSpringSecurityIdentityProvider" : "DbIdentityServiceProvider");
		return enabled;
	}

	/**
	 * Builds a transient UserEntity whose id is the authentication name. It returns null when that
	 * name is null or blank, and callers treat null as no user.
	 */
	private UserEntity transformUser(Authentication authentication) {
		if (authentication == null) {
			return null;
		}
		String userId = toSafeString(authentication.getName());
		if (userId == null || userId.isBlank()) {
			return null;
		}

		Object principal = authentication.getPrincipal();
		UserEntity user = new UserEntity();
		user.setId(userId);

		// Getter results take priority; attribute lookups fill only the fields whose getter was
		// missing or returned null.
		String givenName = invokeStringMethod(principal, "getGivenName");
		String familyName = invokeStringMethod(principal, "getFamilyName");
		String email = invokeStringMethod(principal, "getEmail");
		String fullName = invokeStringMethod(principal, "getName");

		if (givenName == null) {
			givenName = invokeAttributeLookup(principal, "given_name");
		}
		if (familyName == null) {
			familyName = invokeAttributeLookup(principal, "family_name");
		}
		if (email == null) {
			email = invokeAttributeLookup(principal, "email");
		}
		if (fullName == null) {
			fullName = invokeAttributeLookup(principal, "name");
		}

		// With no given name, the full name is split at its first run of whitespace: 'Ada  King
		// Lovelace' gives first 'Ada' and last 'King Lovelace'. A family name found earlier is
		// replaced only when the split yields two parts.
		if ((givenName == null || givenName.isBlank()) && fullName != null && !fullName.isBlank()) {
			String[] split = fullName.trim().split("\\s+", 2);
			givenName = split[0];
			if (split.length > 1) {
				familyName = split[1];
			}
		}

		user.setFirstName(givenName);
		user.setLastName(familyName);
		user.setEmail(email);

		// Runs only when all three fields are null, since empty strings count as present. It gives
		// the user a first name: the UserDetails username, or else the authentication name.
		if (user.getFirstName() == null && user.getLastName() == null && user.getEmail() == null) {
			if (principal instanceof UserDetails userDetails) {
				user.setFirstName(userDetails.getUsername());
			} else {
				user.setFirstName(userId);
			}
		}
		return user;
	}

	/**
	 * An authority containing '/' or '*', such as 'a/b' or 'x*', is not turned into a group.
	 */
	private boolean isGroupCandidate(String authority) {
		return authority != null
				&& !authority.isBlank()
				&& !authority.contains("/")
				&& !authority.contains("*");
	}

	/**
	 * Each candidate authority becomes a GroupEntity whose id and name are the trimmed authority
	 * text. The LinkedHashSet drops exact duplicates and keeps authority order, but values
	 * differing only in case stay separate groups.
	 */
	private List<Group> transformGroups(Authentication authentication) {
		if (authentication == null || authentication.getAuthorities() == null) {
			return Collections.emptyList();
		}
		LinkedHashSet<String> groupIds = authentication.getAuthorities().stream()
				.map(GrantedAuthority::getAuthority)
				.filter(this::isGroupCandidate)
				.map(String::trim)
				.filter(value -> !value.isBlank())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Any admin-like authority also adds camunda-admin, which the set ignores if already
		// present. Example: authorities ROLE_ADMIN and USER give groups ROLE_ADMIN, USER and
		// camunda-admin.
		boolean hasAdminAuthority = groupIds.stream().anyMatch(this::isAdminAuthority);
		if (hasAdminAuthority) {
			groupIds.add(CAMUNDA_ADMIN_GROUP);
		}
		ArrayList<Group> groups = new ArrayList<>(groupIds.size());
		for (String groupId : groupIds) {
			GroupEntity group = new GroupEntity();
			group.setId(groupId);
			group.setName(groupId);
			group.setType(GROUP_TYPE);
			groups.add(group);
		}
		return groups;
	}

	/**
	 * Beyond the alias list, any normalized value that starts with 'role_' and contains 'admin'
	 * counts. For example, 'ROLE_TENANT-ADMIN' becomes 'role_tenant_admin' and matches.
	 */
	private boolean isAdminAuthority(String authority) {
		if (authority == null || authority.isBlank()) {
			return false;
		}
		String normalized = authority.trim().toLowerCase(Locale.ROOT).replace('-', '_');
		if (ADMIN_AUTHORITY_ALIASES.contains(normalized)) {
			return true;
		}
		return normalized.startsWith("role_")
				&& (normalized.contains("admin") || normalized.contains("administrator"));
	}

	/**
	 * In Spring Security mode only the current user can be found. The id is compared ignoring
	 * case, and any other id gives null without a database lookup.
	 */
	@Override
	public UserEntity findUserById(String userId) {
		if (springSecurityAuthentication()) {
			UserEntity currentUser = transformUser(getAuthentication());
			if (currentUser != null && equalsIgnoreCase(userId, currentUser.getId())) {
				return currentUser;
			}
			return null;
		}
		return super.findUserById(userId);
	}

	/**
	 * Both overloads choose the implementation per call, so a query created while authenticated is
	 * answered in memory from the current principal.
	 */
	@Override
	public UserQuery createUserQuery() {
		if (springSecurityAuthentication()) {
			return new SpringSecurityUserQuery();
		}
		return super.createUserQuery();
	}

	@Override
	public UserQueryImpl createUserQuery(CommandContext commandContext) {
		if (springSecurityAuthentication()) {
			return new SpringSecurityUserQuery();
		}
		return super.createUserQuery(commandContext);
	}

	@Override
	public NativeUserQuery createNativeUserQuery() {
		if (springSecurityAuthentication()) {
			unsupportedFilterForSpringSecurity();
		}
		return super.createNativeUserQuery();
	}

	/**
	 * In Spring Security mode no password is checked; false is returned for every user id and
	 * password.
	 */
	@Override
	public boolean checkPassword(String userId, String password) {
		if (!springSecurityAuthentication()) {
			return super.checkPassword(userId, password);
		}
		return false;
	}

	/**
	 * Searches only the groups derived from the current authorities. The cast holds because
	 * transformGroups creates only GroupEntity instances.
	 */
	@Override
	public GroupEntity findGroupById(String groupId) {
		if (springSecurityAuthentication()) {
			return transformGroups(getAuthentication()).stream()
					.filter(group -> equalsIgnoreCase(groupId, group.getId()))
					.findFirst()
					.map(group -> (GroupEntity) group)
					.orElse(null);
		}
		return super.findGroupById(groupId);
	}

	@Override
	public GroupQuery createGroupQuery() {
		if (springSecurityAuthentication()) {
			return new SpringSecurityGroupQuery();
		}
		return super.createGroupQuery();
	}

	@Override
	public GroupQuery createGroupQuery(CommandContext commandContext) {
		if (springSecurityAuthentication()) {
			return new SpringSecurityGroupQuery();
		}
		return super.createGroupQuery(commandContext);
	}

	/**
	 * A null or empty tenant id yields a tenant with empty id and name; every other id gives null
	 * in Spring Security mode.
	 */
	@Override
	public TenantEntity findTenantById(String tenantId) {
		if (springSecurityAuthentication()) {
			if (tenantId == null || tenantId.isEmpty()) {
				TenantEntity tenant = new TenantEntity();
				tenant.setId("");
				tenant.setName("");
				return tenant;
			}
			return null;
		}
		return super.findTenantById(tenantId);
	}

	@Override
	public TenantQuery createTenantQuery() {
		if (springSecurityAuthentication()) {
			return new SpringSecurityTenantQuery();
		}
		return super.createTenantQuery();
	}

	@Override
	public TenantQuery createTenantQuery(CommandContext commandContext) {
		if (springSecurityAuthentication()) {
			return new SpringSecurityTenantQuery();
		}
		return super.createTenantQuery(commandContext);
	}

	@Override
	public void flush() {
		if (!springSecurityAuthentication()) {
			super.flush();
		}
	}

	@Override
	public void close() {
		if (!springSecurityAuthentication()) {
			super.close();
		}
	}

	/**
	 * Each write operation below follows this pattern: in Spring Security mode the helper throws
	 * before super is called, and otherwise the database provider handles it.
	 */
	@Override
	public UserEntity createNewUser(String userId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createNewUser(userId);
	}

	@Override
	public IdentityOperationResult saveUser(User user) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.saveUser(user);
	}

	@Override
	public IdentityOperationResult deleteUser(String userId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteUser(userId);
	}

	@Override
	public IdentityOperationResult unlockUser(String userId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.unlockUser(userId);
	}

	@Override
	public GroupEntity createNewGroup(String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createNewGroup(groupId);
	}

	@Override
	public IdentityOperationResult saveGroup(Group group) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.saveGroup(group);
	}

	@Override
	public IdentityOperationResult deleteGroup(String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteGroup(groupId);
	}

	@Override
	public Tenant createNewTenant(String tenantId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createNewTenant(tenantId);
	}

	@Override
	public IdentityOperationResult saveTenant(Tenant tenant) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.saveTenant(tenant);
	}

	@Override
	public IdentityOperationResult deleteTenant(String tenantId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteTenant(tenantId);
	}

	@Override
	public IdentityOperationResult createMembership(String userId, String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createMembership(userId, groupId);
	}

	@Override
	public IdentityOperationResult deleteMembership(String userId, String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteMembership(userId, groupId);
	}

	@Override
	public IdentityOperationResult createTenantUserMembership(String tenantId, String userId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createTenantUserMembership(tenantId, userId);
	}

	@Override
	public IdentityOperationResult createTenantGroupMembership(String tenantId, String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.createTenantGroupMembership(tenantId, groupId);
	}

	@Override
	public IdentityOperationResult deleteTenantUserMembership(String tenantId, String userId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteTenantUserMembership(tenantId, userId);
	}

	@Override
	public IdentityOperationResult deleteTenantGroupMembership(String tenantId, String groupId) {
		if (springSecurityAuthentication()) {
			unsupportedOperationForSpringSecurity();
		}
		return super.deleteTenantGroupMembership(tenantId, groupId);
	}

	/**
	 * Answers user queries against the single current user. Every criterion that is set must
	 * match, or the result is empty, so the list has at most one element.
	 */
	private final class SpringSecurityUserQuery extends UserQueryImpl {
		@Override
		public long executeCount(CommandContext commandContext) {
			// Counts by running the full match with no Page, so the query's own first and max
			// results still apply through paginate.
			return executeList(commandContext, null).size();
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<User> executeList(CommandContext commandContext, Page page) {
			Authentication authentication = getAuthentication();
			UserEntity currentUser = transformUser(authentication);
			if (currentUser == null) {
				return Collections.emptyList();
			}
			if (!nullOrEqualsIgnoreCase(id, currentUser.getId())) {
				return Collections.emptyList();
			}
			// With an ids criterion, one non-null entry equal to the user id (ignoring case) is
			// enough; null entries are skipped.
			if (ids != null && ids.length > 0) {
				boolean idMatches = Arrays.stream(ids)
						.filter(Objects::nonNull)
						.anyMatch(candidate -> equalsIgnoreCase(candidate, currentUser.getId()));
				if (!idMatches) {
					return Collections.emptyList();
				}
			}
			if (!nullOrEqualsIgnoreCase(firstName, currentUser.getFirstName())) {
				return Collections.emptyList();
			}
			if (!nullOrContainsIgnoreCase(firstNameLike, currentUser.getFirstName())) {
				return Collections.emptyList();
			}
			if (!nullOrEqualsIgnoreCase(lastName, currentUser.getLastName())) {
				return Collections.emptyList();
			}
			if (!nullOrContainsIgnoreCase(lastNameLike, currentUser.getLastName())) {
				return Collections.emptyList();
			}
			if (!nullOrEqualsIgnoreCase(email, currentUser.getEmail())) {
				return Collections.emptyList();
			}
			if (!nullOrContainsIgnoreCase(emailLike, currentUser.getEmail())) {
				return Collections.emptyList();
			}
			// Membership is checked against groups derived from the same authentication, including
			// an added camunda-admin group.
			if (groupId != null) {
				boolean inGroup = transformGroups(authentication).stream()
						.anyMatch(group -> equalsIgnoreCase(groupId, group.getId()));
				if (!inGroup) {
					return Collections.emptyList();
				}
			}
			// Any tenant or process-definition criterion yields an empty result.
			if (tenantId != null || procDefId != null) {
				return Collections.emptyList();
			}
			// Paginating a one-element list gives that user or nothing; for example, a first
			// result of 1 yields an empty list. The cast stream turns the UserEntity list into a
			// List<User>.
			return paginate(Collections.singletonList(currentUser), page, getFirstResult(), getMaxResults())
					.stream()
					.map(User.class::cast)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Filters the current authority groups in memory. Each criterion that is set removes
	 * non-matching groups in turn, so a remaining group satisfies all of them.
	 */
	private final class SpringSecurityGroupQuery extends GroupQueryImpl {
		@Override
		public long executeCount(CommandContext commandContext) {
			return executeList(commandContext, null).size();
		}

		@Override
		@SuppressWarnings("unchecked")
		public List<Group> executeList(CommandContext commandContext, Page page) {
			Authentication authentication = getAuthentication();
			// Copied into an ArrayList because the filters below apply removeIf to it.
			ArrayList<Group> groups = new ArrayList<>(transformGroups(authentication));

			if (id != null) {
				groups.removeIf(group -> !equalsIgnoreCase(id, group.getId()));
			}
			if (ids != null && ids.length > 0) {
				// Ids are lower-cased with Locale.ROOT on both sides, so matching ignores case
				// like the single id check above.
				Set<String> acceptedIds = Arrays.stream(ids)
						.filter(Objects::nonNull)
						.map(value -> value.toLowerCase(Locale.ROOT))
						.collect(Collectors.toSet());
				groups.removeIf(group -> !acceptedIds.contains(group.getId().toLowerCase(Locale.ROOT)));
			}
			if (name != null) {
				groups.removeIf(group -> !equalsIgnoreCase(name, group.getName()));
			}
			if (nameLike != null) {
				groups.removeIf(group -> !nullOrContainsIgnoreCase(nameLike, group.getName()));
			}
			if (type != null) {
				groups.removeIf(group -> !equalsIgnoreCase(type, group.getType()));
			}
			// A userId criterion must name the authenticated user; any other user id returns no
			// groups.
			if (userId != null) {
				String authenticationUserId = authentication == null ? null : authentication.getName();
				if (!equalsIgnoreCase(userId, authenticationUserId)) {
					return Collections.emptyList();
				}
			}
			if (tenantId != null || procDefId != null) {
				return Collections.emptyList();
			}

			return paginate(groups, page, getFirstResult(), getMaxResults());
		}
	}

	/**
	 * In Spring Security mode tenant queries report zero tenants and an empty list, whatever
	 * criteria are set.
	 */
	private final class SpringSecurityTenantQuery extends TenantQueryImpl {
		@Override
		public long executeCount(CommandContext commandContext) {
			return 0;
		}

		@Override
		public List<Tenant> executeList(CommandContext commandContext, Page page) {
			return Collections.emptyList();
		}
	}

}
