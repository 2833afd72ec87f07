/*
 * Replaces each cookie in an array with a new cookie whose name, value and any domain, path and
 * comment are tainted strings marked as coming from HTTP cookies. The array is changed in place,
 * and nothing happens when it has no elements or the cookie taint source is disabled.
 */
package valvirel.core.servlet;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ArraysUtils;

final class CookieTainter {

	private static final TaintSource TAINT_SOURCE = TaintSource.HTTP_COOKIE;

	private final TaintingService taintingService;
	private final TaintDataFactory taintDataFactory;

	private final CookieAccessor access;

	CookieTainter(TaintingService taintingService, CookieAccessor access, TaintDataFactory taintDataFactory) {
		this.taintingService = taintingService;
		this.access = access;
		this.taintDataFactory = taintDataFactory;
	}

	void taintCookies(Object[] array) {
		if (!ArraysUtils.containsElements(array) || !taintingService.isTaintSourceEnabled(TAINT_SOURCE)) {
			return;
		}

		TaintData taintData = null;
		for (int i = 0; i < array.length; i++) {
			Object cookie = array[i];
			if (cookie != null) {
				// The first non-null cookie gets fresh taint data from the factory; each later one
				// gets a copy of the previous cookie's data, so no two cookies share one instance.
				taintData = (taintData == null) ? taintDataFactory.create(TAINT_SOURCE) : taintData.copy();
				array[i] = taintCookie(cookie, taintData);
			}
		}
	}

	Object taintCookie(Object cookie, TaintData taintData) {
		// Each field gets its own copy of the taint data; only the name uses the instance passed
		// in.
		Object newCookie = access.newCookie(cookie, newTaintedString(access.getName(cookie), taintData), newTaintedString(access.getValue(cookie), taintData.copy()));

		String domain = access.getDomain(cookie);
		if (domain != null) {
			access.setDomain(newCookie, newTaintedString(domain, taintData.copy()));
		}

		String path = access.getPath(cookie);
		if (path != null) {
			access.setPath(newCookie, newTaintedString(path, taintData.copy()));
		}

		String comment = access.getComment(cookie);
		if (comment != null) {
			access.setComment(newCookie, newTaintedString(comment, taintData.copy()));
		}

		return newCookie;
	}

	private String newTaintedString(String value, TaintData data) {
		return taintingService.newTaintedString(value, data);
	}
}
