/*
 * Reads the host name stored inside an InetAddress through direct field access instead of calling
 * its methods, so the stored value is returned as is. If the InetAddress.holder field is
 * supported, the name is read from the InetAddressHolder object that this field points to.
 * Otherwise it is read from the hostName field of InetAddress itself. The field accessors are
 * created on first use, kept in static fields and reused. Any failure is handed to
 * BuiltInSelfTest.NET and gives null.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ObjectAccess;

class InetAddressAccessor {
	@SuppressWarnings("rawtypes")
	private static ObjectAccess inetAddressHolder;
	@SuppressWarnings("rawtypes")
	private static FieldAccess inetAddressHolderField;
	@SuppressWarnings("rawtypes")
	private static FieldAccess hostNameFieldAccess;

	@SuppressWarnings("unchecked")
	private static boolean isInetAddressHolderSupported() {
		// Creates the holder accessors first, so that isSupported is never asked of a null field.
		initInetAddressHolderSupport();
		return inetAddressHolderField.isSupported();
	}

	@SuppressWarnings("unchecked")
	private static void initInetAddressHolderSupport() {
		if (inetAddressHolder == null) {
			inetAddressHolder = new ObjectAccess(BuiltInSelfTest.NET, "java.net.InetAddress$InetAddressHolder");
		}
		if (inetAddressHolderField == null) {
			inetAddressHolderField = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.holder");
		}
	}

	@SuppressWarnings("unchecked")
	static String getHostName(InetAddress addr) {
		try {
			if (isInetAddressHolderSupported()) {
				// The host-name accessor is built for the branch that runs first and is then
				// reused.
				if (hostNameFieldAccess == null) {
					hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET,
						"java/net/InetAddress$InetAddressHolder.hostName");
				}
				// the host name is stored in the InetAddressHolder referenced by InetAddress.holder
				return hostNameFieldAccess.getString(inetAddressHolderField.getObject(addr));
			} else {
				if (hostNameFieldAccess == null) {
					hostNameFieldAccess = new FieldAccess(BuiltInSelfTest.NET, "java/net/InetAddress.hostName");
				}
				// without a holder the host name is a field of InetAddress itself
				return hostNameFieldAccess.getString(addr);
			}
		} catch (Exception e) {
			// A failed read yields a null host name, which NetworkTrampolineImpl passes on to the
			// rule check.
			BuiltInSelfTest.NET.failIfEnabled(e);
			return null;
		}
	}
}
