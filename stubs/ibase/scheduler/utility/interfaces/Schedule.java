/*
 * Stand-in for the host platform's scheduler contract: the scheduler calls schedule with the
 * parameter XML of the scheduled job.
 */
package ibase.scheduler.utility.interfaces;

public interface Schedule {
	public String schedule(String scheduleParamXML) throws Exception;
}
