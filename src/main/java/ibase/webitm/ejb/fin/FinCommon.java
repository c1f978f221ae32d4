package ibase.webitm.ejb.fin;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;

import ibase.webitm.utility.ITMException;

/**
 * Finance postings and lookups shared by the finance jobs.
 */
public class FinCommon {
	private static final String TODO = "TODO-GAP";

	public String glTraceUpdate(HashMap glTraceMap, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String checkGlTranDrCr(String tranSer, String tranId, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String gbf_sundrybal_upd(HashMap sundryBalMap, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String bankTranLogUpdate(HashMap bankTranLogMap, String xtraParams, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String getFinparams(String prdCode, String varName, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String getAcctDetrTtype(String itemCode, String itemSer, String purpose, String tranType, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String getAcctDetrDistTtype(String itemCode, String itemSer, String purpose, String siteCode, String locCode, String tranType, String other, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String getContactCode(String sundryType, String sundryCode, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String gfGetPartyDocRef(String sundryType, String sundryCode, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String gbfBalChk(String bankCode, String siteCode, Timestamp tranDate, double amount, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String gbf_loanchk(String a, String b, String c, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String isAcctCode(String siteCode, String acctCode, String tranSer, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public String isCctrCode(String acctCode, String cctrCode, String tranSer, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
	public double getRequiredDecimal(double value, int decimals) { throw new UnsupportedOperationException(TODO); }
	public double getDailyExchRateSellBuy(String currCode, String currCodeTo, String siteCode, String tranDate, String sellBuy, Connection conn) throws RemoteException, ITMException { throw new UnsupportedOperationException(TODO); }
}
