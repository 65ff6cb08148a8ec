/*
 * Process engine plugin that, before engine initialization, installs the Spring Security identity
 * provider factory. It also makes sure the engine's admin groups include both 'Administrators' and
 * 'administrators'.
 */
package briletix.plugin.cibseven;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.cibseven.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.cibseven.bpm.spring.boot.starter.util.SpringBootProcessEnginePlugin;

public class CibSevenSpringSecurityIdentityProviderPlugin extends SpringBootProcessEnginePlugin {

	private static final List<String> DEFAULT_ADMIN_GROUPS = List.of("Administrators", "administrators");

	@Override
	public void preInit(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super.preInit(processEngineConfiguration);
		processEngineConfiguration.setIdentityProviderSessionFactory(new CibSevenSpringSecurityIdentityProviderFactory());

		List<String> existingAdminGroups = processEngineConfiguration.getAdminGroups();
		// A null or empty list is replaced by the two defaults alone.
		if (existingAdminGroups == null || existingAdminGroups.isEmpty()) {
			processEngineConfiguration.setAdminGroups(new ArrayList<>(DEFAULT_ADMIN_GROUPS));
			return;
		}
		// Existing groups keep their order, and defaults are appended only when not already
		// present with the same case. For example, [ops, administrators] becomes [ops,
		// administrators, Administrators].
		LinkedHashSet<String> mergedAdminGroups = new LinkedHashSet<>(existingAdminGroups);
		mergedAdminGroups.addAll(DEFAULT_ADMIN_GROUPS);
		processEngineConfiguration.setAdminGroups(new ArrayList<>(mergedAdminGroups));
	}

}
