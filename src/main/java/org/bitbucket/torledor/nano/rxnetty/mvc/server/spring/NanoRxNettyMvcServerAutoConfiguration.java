/*
 * Pulls in the server configuration through an import, with the lowest order precedence.
 */
package org.bitbucket.torledor.nano.rxnetty.mvc.server.spring;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@Import(NanoRxNettyMvcServerConfiguration.class)
@Order(Ordered.LOWEST_PRECEDENCE)
public class NanoRxNettyMvcServerAutoConfiguration {
	
}
