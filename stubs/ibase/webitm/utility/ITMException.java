/*
 * Stand-in for the host platform's checked exception, wrapping the cause.
 */
package ibase.webitm.utility;

public class ITMException extends Exception {
	public ITMException(Exception cause) {
		super(cause);
	}

	public ITMException(String message) {
		super(message);
	}
}
