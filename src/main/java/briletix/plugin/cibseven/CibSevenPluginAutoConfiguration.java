/*
 * Registers the servlet filters and security chain that put the CIB seven webapp behind Spring
 * Security, when CIB seven's container-based authentication filter and Spring Security are on the
 * classpath. Every bean reads the webapp path from the property that
 * CibSevenEnvironmentPostProcessor defaults and normalizes it, so URL patterns and matchers follow
 * a custom path. The filter registrations are ordered -99 to -96: the container authentication
 * filter first, then the user styles, webapp config and locale override filters. Each bean backs
 * off when a bean with the same name already exists, letting the host replace any one of them.
 */
package briletix.plugin.cibseven;

import jakarta.servlet.DispatcherType;

import java.util.Map;

import org.cibseven.bpm.engine.rest.security.auth.impl.ContainerBasedAuthenticationProvider;
import org.cibseven.bpm.webapp.impl.security.auth.ContainerBasedAuthenticationFilter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@AutoConfiguration
@ConditionalOnClass({
    ContainerBasedAuthenticationFilter.class,
    SecurityFilterChain.class
})
public class CibSevenPluginAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(name = "cibsevenContainerBasedAuthenticationFilter")
    public FilterRegistrationBean<ContainerBasedAuthenticationFilter> cibsevenContainerBasedAuthenticationFilter(
            Environment environment) {
        String webappPath = resolveApplicationPath(environment);
        FilterRegistrationBean<ContainerBasedAuthenticationFilter> registration = new FilterRegistrationBean<>();
        registration.setName("Container Based Authentication Filter");
        registration.setFilter(new ContainerBasedAuthenticationFilter());
        // The filter is told which provider class to use through its authentication-provider init
        // parameter, here ContainerBasedAuthenticationProvider.
        registration.setInitParameters(Map.of(
                "authentication-provider",
                ContainerBasedAuthenticationProvider.class.getName()));
        // Order -99 runs this filter before the three override filters below (-98, -97, -96). Only
        // REQUEST dispatches pass through it, not forwards, includes or error dispatches.
        registration.setOrder(-99);
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.addUrlPatterns(webappPath + "/app/*", webappPath + "/api/*");
        return registration;
    }

    @Bean
    @ConditionalOnMissingBean(name = "cibsevenIdentityProviderPlugin")
    public CibSevenSpringSecurityIdentityProviderPlugin cibsevenIdentityProviderPlugin() {
        return new CibSevenSpringSecurityIdentityProviderPlugin();
    }

    @Bean
    @ConditionalOnMissingBean(name = "cibsevenUserStylesOverrideFilter")
    public FilterRegistrationBean<CibSevenUserStylesOverrideFilter> cibsevenUserStylesOverrideFilter(
            Environment environment,
            ResourceLoader resourceLoader) {
        String webappPath = resolveApplicationPath(environment);
        CibSevenUserStylesOverrideFilter filter = new CibSevenUserStylesOverrideFilter(
                webappPath,
                resourceLoader.getResource("classpath:/META-INF/customize/user-styles.css"));
        FilterRegistrationBean<CibSevenUserStylesOverrideFilter> registration = new FilterRegistrationBean<>();
        registration.setName("CIB seven User Styles Override Filter");
        registration.setFilter(filter);
        registration.setOrder(-98);
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.addUrlPatterns(webappPath + "/app/*");
        return registration;
    }

    @Bean
    @ConditionalOnMissingBean(name = "cibsevenWebappConfigOverrideFilter")
    public FilterRegistrationBean<CibSevenWebappConfigOverrideFilter> cibsevenWebappConfigOverrideFilter(
            Environment environment,
            ResourceLoader resourceLoader) {
        String webappPath = resolveApplicationPath(environment);
        CibSevenWebappConfigOverrideFilter filter = new CibSevenWebappConfigOverrideFilter(
                webappPath,
                resourceLoader.getResource("classpath:/META-INF/customize/config.js"));
        FilterRegistrationBean<CibSevenWebappConfigOverrideFilter> registration = new FilterRegistrationBean<>();
        registration.setName("CIB seven Webapp Config Override Filter");
        registration.setFilter(filter);
        registration.setOrder(-97);
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.addUrlPatterns(webappPath + "/app/*");
        return registration;
    }

    @Bean
    @ConditionalOnMissingBean(name = "cibsevenLocaleOverrideFilter")
    public FilterRegistrationBean<CibSevenLocaleOverrideFilter> cibsevenLocaleOverrideFilter(
            Environment environment,
            ResourceLoader resourceLoader) {
        String webappPath = resolveApplicationPath(environment);
        // The ResourceLoader itself is passed, and the filter resolves its four per-app locale
        // files once, when it is constructed here.
        CibSevenLocaleOverrideFilter filter = new CibSevenLocaleOverrideFilter(
                webappPath,
                resourceLoader);
        FilterRegistrationBean<CibSevenLocaleOverrideFilter> registration = new FilterRegistrationBean<>();
        registration.setName("CIB seven Locale Override Filter");
        registration.setFilter(filter);
        registration.setOrder(-96);
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.addUrlPatterns(webappPath + "/app/*");
        return registration;
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE + 10)
    @ConditionalOnMissingBean(name = "cibsevenSecurityFilterChain")
    public SecurityFilterChain cibsevenSecurityFilterChain(
            HttpSecurity http,
            Environment environment) throws Exception {
        String webappPath = resolveApplicationPath(environment);
        String webappMatcher = webappPath + "/**";
        http.securityMatcher(new AntPathRequestMatcher(webappMatcher));
        // Every request under the webapp path must be authenticated, including static pages and
        // API calls.
        http.authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated());
        // IF_REQUIRED lets Spring Security create an HTTP session when it needs one, which keeps
        // the authenticated user across webapp requests.
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED));
        // CSRF checks are skipped for the same path, so the webapp's own state-changing API calls
        // are not rejected for lacking a Spring Security CSRF token.
        http.csrf(csrf -> csrf.ignoringRequestMatchers(
                new AntPathRequestMatcher(webappMatcher)));
        // Unauthenticated requests are redirected to / rather than getting Spring Security's
        // default response.
        http.exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(
                new LoginUrlAuthenticationEntryPoint("/")));
        return http.build();
    }

    private String resolveApplicationPath(Environment environment) {
        // Read through the Environment, so a user-set value wins over the post processor's
        // front-placed default only when the user actually set it before defaults were added.
        return normalizePath(environment.getProperty(CibSevenEnvironmentPostProcessor.APPLICATION_PATH_PROPERTY));
    }

    private String normalizePath(String applicationPath) {
        if (applicationPath == null || applicationPath.isBlank()) {
            return CibSevenEnvironmentPostProcessor.DEFAULT_APPLICATION_PATH;
        }
        String normalized = applicationPath.startsWith("/") ? applicationPath : "/" + applicationPath;
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            return normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
