/*
 * Creates ZephyrSession objects for the shared factory and logs each one in before returning it,
 * so a failed login yields no session; releasing a session needs no cleanup.
 */
package com.ibm.fluidquery.eloquaphoenix.api.zephyr;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

public class ZephyrSessionFactory extends AbstractSessionFactory {
	public ZephyrSessionFactory(final DriverBase engine) {
		super(engine);
	}

	@Override
	protected ZephyrSession createSession(final Session context) {
		final ZephyrSession session = new ZephyrSession(context);
		session.authenticate(context);
		return session;
	}

	@Override
	protected void release(final Session session) {
		// no action
	}
}
