package ibase.webitm.ejb.dis;

import java.sql.Connection;

import ibase.webitm.utility.ITMException;

/**
 * Distribution settings and tax lookups used by the finance jobs.
 */
public class DistCommon {
	private static final String TODO = "TODO-GAP";

	public String getDisparams(String prdCode, String varName, Connection conn) throws ITMException { throw new UnsupportedOperationException(TODO); }
	public String getTaxChap(String a, String b, String c, String d, String e, Connection conn) throws ITMException { throw new UnsupportedOperationException(TODO); }
	public String getTaxClass(String a, String b, String c, String d, Connection conn) throws ITMException { throw new UnsupportedOperationException(TODO); }
	public String getTaxEnv(String a, String b, String c, String d, String e, Connection conn) throws ITMException { throw new UnsupportedOperationException(TODO); }
}
