/*
 * Stand-in for the platform sign-in service's user session, which is not part of this project.
 * It holds one session per thread; bind sets the current thread's session.
 */
package com.sap.security.auth.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the signed-in user's session: attributes kept for the thread it is bound to.
 */
public class UserSession {

	private static final ThreadLocal<UserSession> CURRENT = new ThreadLocal<UserSession>();

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Binds a session to the current thread, or unbinds with null.
	 */
	public static void bind(UserSession session) {
		CURRENT.set(session);
	}

	/**
	 * @return the current thread's session, or null when none is bound
	 */
	public static UserSession getInstance() {
		return CURRENT.get();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
