// Stand-in for the host platform's TeamServiceContext: the context of the request that the current thread serves (its HTTP request), set by the host for each request.
package com.ibm.team.repository.service.internal;

import javax.servlet.http.HttpServletRequest;

import com.ibm.team.repository.service.ITransactionRunnable;

public class TeamServiceContext {

	private static final ThreadLocal<TeamServiceContext> fgCurrent = new ThreadLocal<TeamServiceContext>();

	private final HttpServletRequest fRequest;

	public TeamServiceContext(HttpServletRequest request) {
		fRequest = request;
	}

	/** Runs the runnable (the stand-in's permissions allow everything to anyone, the administrator too) and answers its result. */
	public static <T> T runAsAdmin(ITransactionRunnable<T> arg0) throws com.ibm.team.repository.common.TeamRepositoryException {
		return arg0.run();
	}

	/** The context of the current thread's request, or null outside a request. */
	public static TeamServiceContext getCurrent() {
		return fgCurrent.get();
	}

	/** A copy of the current context for work that goes on after the request (no request of its own). */
	public static TeamServiceContext duplicateContextForBackground() {
		return new TeamServiceContext(null);
	}

	public static void setCurrent(TeamServiceContext context) {
		fgCurrent.set(context);
	}

	public HttpServletRequest getHttpServletRequest() {
		return fRequest;
	}
}
