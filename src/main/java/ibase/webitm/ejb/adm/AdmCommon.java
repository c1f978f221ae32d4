package ibase.webitm.ejb.adm;

import java.sql.Connection;

import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

/**
 * Administration settings used by the finance jobs.
 */
public class AdmCommon {

	/** The ADMPARM value of the variable for the product code (or 999999); NULLFOUND when unset. */
	public String getEnv(String prdCode, String varName, Connection conn) throws ITMException {
		return FinCommon.readParam("ADMPARM", prdCode, varName, conn);
	}
}
