package ibase.webitm.ejb.adm;

import java.sql.Connection;

import ibase.webitm.utility.ITMException;

/**
 * Administration settings used by the finance jobs.
 */
public class AdmCommon {
	public String getEnv(String prdCode, String varName, Connection conn) throws ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
}
