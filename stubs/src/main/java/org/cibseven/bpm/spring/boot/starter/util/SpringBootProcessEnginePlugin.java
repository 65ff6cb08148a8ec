// Stand-in for the class of CIB seven's Spring Boot starter, which no registry serves:
// the base class of the plug-in's engine plug-in, with no members of its own.
package org.cibseven.bpm.spring.boot.starter.util;

import org.cibseven.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;

public class SpringBootProcessEnginePlugin extends AbstractProcessEnginePlugin {
}
