package ibase.webitm.ejb.adm.adv;

import java.rmi.RemoteException;
import java.sql.Connection;

import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

/**
 * Loan instalments for payments that refer to a loan.
 */
public class LoanChk {

	/**
	 * Makes the loan's instalment schedule available for recovery (LOAN_INST, from the loan's
	 * recovery start); the same rule as FinCommon.gbf_loanchk. "" or the VMLOAN1 message.
	 */
	public String gbfInstCreate(String loanNo, Connection conn) throws ITMException {
		try {
			return new FinCommon().gbf_loanchk(loanNo, "", "", conn);
		} catch (RemoteException e) {
			throw new ITMException(e);
		}
	}
}
