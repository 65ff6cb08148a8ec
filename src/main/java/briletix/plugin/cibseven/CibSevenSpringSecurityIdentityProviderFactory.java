/*
 * Session factory that registers the Spring Security provider under the ReadOnlyIdentityProvider
 * session type and creates a new provider for each opened session.
 */
package briletix.plugin.cibseven;

import org.cibseven.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.cibseven.bpm.engine.impl.interceptor.Session;
import org.cibseven.bpm.engine.impl.interceptor.SessionFactory;

public class CibSevenSpringSecurityIdentityProviderFactory implements SessionFactory {

	public Class<?> getSessionType() {
		return ReadOnlyIdentityProvider.class;
	}

	public Session openSession() {
		return new CibSevenSpringSecurityIdentityProvider();
	}

}
