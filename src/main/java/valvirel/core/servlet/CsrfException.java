/*
 * Checked exception that carries only a message string, without a cause.
 */
package valvirel.core.servlet;

final class CsrfException extends Exception {

	private static final long serialVersionUID = 1L;

	CsrfException(String msg) {
		super(msg);
	}

}
