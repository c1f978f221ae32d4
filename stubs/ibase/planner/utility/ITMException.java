/*
 * Stand-in for the host platform's planner exception, wrapping the cause.
 */
package ibase.planner.utility;

public class ITMException extends ibase.webitm.utility.ITMException {
	public ITMException(Exception cause) {
		super(cause);
	}
}
