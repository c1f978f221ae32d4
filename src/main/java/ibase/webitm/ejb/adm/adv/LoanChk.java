package ibase.webitm.ejb.adm.adv;

import java.sql.Connection;

import ibase.webitm.utility.ITMException;

/**
 * Loan instalments for payments that refer to a loan.
 */
public class LoanChk {
	public String gbfInstCreate(String refNo, Connection conn) throws ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
}
