package ibase.webitm.ejb.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

/**
 * Finance postings and lookups shared by the finance jobs. The posting members (glTraceUpdate,
 * gbf_sundrybal_upd, bankTranLogUpdate) write one entry from the map their caller fills and
 * return "" on success, or the message XML of getErrorString when a rule fails. They never
 * commit: the calling job commits or rolls back the whole transaction.
 */
public class FinCommon {
	/** prd_code of the SUNDRYBAL row that holds the whole accounting year. */
	private static final String YEAR_PRD_CODE = "zzzzzz";

	private ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	private E12GenericUtility genericUtility = new E12GenericUtility();

	/**
	 * Writes one GLTRACE row, the general-ledger entry of a document: ref_ser/ref_id name the
	 * document, dr_amt/cr_amt are in its currency at exch_rate (missing rate = 1). An entry whose
	 * amounts are both zero posts nothing; an entry with an amount but no account returns VTGLACCT.
	 */
	public String glTraceUpdate(HashMap glTraceMap, Connection conn) throws RemoteException, ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			double drAmt = toDouble(glTraceMap.get("dr_amt"));
			double crAmt = toDouble(glTraceMap.get("cr_amt"));
			double exchRate = toRate(glTraceMap.get("exch_rate"));
			String acctCode = toStr(glTraceMap.get("acct_code"));
			BaseLogger.log("3", null, null, "glTraceUpdate ref [" + glTraceMap.get("ref_ser") + "/" + glTraceMap.get("ref_id") + "] acct ["
					+ acctCode + "] dr [" + drAmt + "] cr [" + crAmt + "] rate [" + exchRate + "]");
			if (drAmt == 0 && crAmt == 0) {
				return "";
			}
			if (acctCode == null || acctCode.trim().length() == 0) {
				return itmDBAccessEJB.getErrorString("acct_code", "VTGLACCT", "", "", conn);
			}
			long tranId = 1;
			pstmt = conn.prepareStatement("SELECT MAX(TRAN_ID) FROM GLTRACE");
			rs = pstmt.executeQuery();
			if (rs.next()) {
				tranId = rs.getLong(1) + 1;
			}
			close(rs, pstmt);
			String sql = "INSERT INTO GLTRACE (TRAN_ID, TRAN_DATE, EFF_DATE, FIN_ENTITY, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, ACCT_CODE, CCTR_CODE,"
					+ " EMP_CODE, ANAL_CODE, PROJ_CODE, CURR_CODE, EXCH_RATE, DR_AMT, CR_AMT, DR_AMT__BASE, CR_AMT__BASE, REF_TYPE, REF_SER, REF_ID,"
					+ " REMARKS, PARTY_DOC_REF, EMP_CODE__APRV, CONFIRMED, CONF_DATE, CHG_DATE)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt = conn.prepareStatement(sql);
			int i = 0;
			pstmt.setLong(++i, tranId);
			pstmt.setTimestamp(++i, toTimestamp(glTraceMap.get("tran_date")));
			pstmt.setTimestamp(++i, toTimestamp(glTraceMap.get("eff_date")));
			pstmt.setString(++i, toStr(glTraceMap.get("fin_entity")));
			pstmt.setString(++i, toStr(glTraceMap.get("site_code")));
			pstmt.setString(++i, toStr(glTraceMap.get("sundry_type")));
			pstmt.setString(++i, toStr(glTraceMap.get("sundry_code")));
			pstmt.setString(++i, acctCode);
			pstmt.setString(++i, toStr(glTraceMap.get("cctr_code")));
			pstmt.setString(++i, toStr(glTraceMap.get("emp_code")));
			pstmt.setString(++i, toStr(glTraceMap.get("anal_code")));
			pstmt.setString(++i, toStr(glTraceMap.get("proj_code")));
			pstmt.setString(++i, toStr(glTraceMap.get("curr_code")));
			pstmt.setDouble(++i, exchRate);
			pstmt.setDouble(++i, drAmt);
			pstmt.setDouble(++i, crAmt);
			pstmt.setDouble(++i, drAmt * exchRate);
			pstmt.setDouble(++i, crAmt * exchRate);
			pstmt.setString(++i, toStr(glTraceMap.get("ref_type")));
			pstmt.setString(++i, toStr(glTraceMap.get("ref_ser")));
			pstmt.setString(++i, toStr(glTraceMap.get("ref_id")));
			pstmt.setString(++i, toStr(glTraceMap.get("remarks")));
			pstmt.setString(++i, toStr(glTraceMap.get("party_doc_ref")));
			pstmt.setString(++i, toStr(glTraceMap.get("emp_code__aprv")));
			pstmt.setString(++i, toStr(glTraceMap.get("confirmed")));
			pstmt.setTimestamp(++i, toTimestamp(glTraceMap.get("conf_date")));
			pstmt.setTimestamp(++i, new Timestamp(System.currentTimeMillis()));
			pstmt.executeUpdate();
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.glTraceUpdate: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/**
	 * The posting rule of a document: the GLTRACE entries of tranSer/tranId must have equal debit
	 * and credit totals in base currency (to 2 decimals). Returns "" when they do, VTGLDRCR when not.
	 */
	public String checkGlTranDrCr(String tranSer, String tranId, Connection conn) throws RemoteException, ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double drBase = 0, crBase = 0;
		try {
			pstmt = conn.prepareStatement("SELECT SUM(DR_AMT__BASE), SUM(CR_AMT__BASE) FROM GLTRACE WHERE REF_SER = ? AND REF_ID = ?");
			pstmt.setString(1, tranSer);
			pstmt.setString(2, tranId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				drBase = rs.getDouble(1);
				crBase = rs.getDouble(2);
			}
			BaseLogger.log("3", null, null, "checkGlTranDrCr [" + tranSer + "/" + tranId + "] dr [" + drBase + "] cr [" + crBase + "]");
			if (getRequiredDecimal(drBase, 2) != getRequiredDecimal(crBase, 2)) {
				return itmDBAccessEJB.getErrorString("", "VTGLDRCR", "", "Debit " + getRequiredDecimal(drBase, 2) + " credit "
						+ getRequiredDecimal(crBase, 2), conn);
			}
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.checkGlTranDrCr: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/**
	 * Adds one posting to the party's balance in SUNDRYBAL, both to the row of the period that
	 * holds tran_date and to the year row (prd_code zzzzzz) of its accounting year, keyed by site,
	 * sundry, account, cost centre and currency. Amounts are also kept in base currency
	 * (amount x exch_rate). VMPRD1 when no PERIOD holds tran_date.
	 */
	public String gbf_sundrybal_upd(HashMap sundryBalMap, Connection conn) throws RemoteException, ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Timestamp tranDate = toTimestamp(sundryBalMap.get("tran_date"));
			String prdCode = null, acctPrd = null;
			if (tranDate != null) {
				pstmt = conn.prepareStatement("SELECT CODE, ACCT_PRD FROM PERIOD WHERE ? BETWEEN FR_DATE AND TO_DATE ORDER BY FR_DATE");
				pstmt.setTimestamp(1, truncDay(tranDate));
				rs = pstmt.executeQuery();
				if (rs.next()) {
					prdCode = rs.getString(1);
					acctPrd = rs.getString(2);
				}
				close(rs, pstmt);
				rs = null;
				pstmt = null;
			}
			if (prdCode == null) {
				return itmDBAccessEJB.getErrorString("tran_date", "VMPRD1", "", "", conn);
			}
			double exchRate = toRate(sundryBalMap.get("exch_rate"));
			double drAmt = toDouble(sundryBalMap.get("dr_amt"));
			double crAmt = toDouble(sundryBalMap.get("cr_amt"));
			double advAmt = toDouble(sundryBalMap.get("adv_amt"));
			String[] key = { acctPrd, null, keyStr(sundryBalMap.get("site_code")), keyStr(sundryBalMap.get("sundry_type")),
					keyStr(sundryBalMap.get("sundry_code")), keyStr(sundryBalMap.get("acct_code")), keyStr(sundryBalMap.get("cctr_code")),
					keyStr(sundryBalMap.get("curr_code")) };
			String contactCode = keyStr(sundryBalMap.get("contact_code")).trim();
			String finEntity = toStr(sundryBalMap.get("fin_entity"));
			BaseLogger.log("3", null, null, "gbf_sundrybal_upd [" + key[3] + "/" + key[4] + "] period [" + acctPrd + "/" + prdCode + "] dr ["
					+ drAmt + "] cr [" + crAmt + "] rate [" + exchRate + "]");
			for (String prd : new String[] { prdCode, YEAR_PRD_CODE }) {
				key[1] = prd;
				pstmt = conn.prepareStatement("UPDATE SUNDRYBAL SET DR_AMT = DR_AMT + ?, CR_AMT = CR_AMT + ?, DR_AMT__BASE = DR_AMT__BASE + ?,"
						+ " CR_AMT__BASE = CR_AMT__BASE + ?, ADV_AMT = ADV_AMT + ?, CONTACT_CODE = COALESCE(?, CONTACT_CODE), CHG_DATE = ?"
						+ " WHERE ACCT_PRD = ? AND PRD_CODE = ? AND SITE_CODE = ? AND SUNDRY_TYPE = ? AND SUNDRY_CODE = ? AND ACCT_CODE = ?"
						+ " AND CCTR_CODE = ? AND CURR_CODE = ?");
				pstmt.setDouble(1, drAmt);
				pstmt.setDouble(2, crAmt);
				pstmt.setDouble(3, drAmt * exchRate);
				pstmt.setDouble(4, crAmt * exchRate);
				pstmt.setDouble(5, advAmt);
				pstmt.setString(6, contactCode.length() == 0 ? null : contactCode);
				pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				for (int k = 0; k < key.length; k++) {
					pstmt.setString(8 + k, key[k]);
				}
				int updated = pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
				if (updated == 0) {
					pstmt = conn.prepareStatement("INSERT INTO SUNDRYBAL (ACCT_PRD, PRD_CODE, SITE_CODE, SUNDRY_TYPE, SUNDRY_CODE, ACCT_CODE, CCTR_CODE,"
							+ " CURR_CODE, FIN_ENTITY, CONTACT_CODE, DR_AMT, CR_AMT, DR_AMT__BASE, CR_AMT__BASE, ADV_AMT, CHG_DATE)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
					for (int k = 0; k < key.length; k++) {
						pstmt.setString(1 + k, key[k]);
					}
					pstmt.setString(9, finEntity);
					pstmt.setString(10, contactCode.length() == 0 ? null : contactCode);
					pstmt.setDouble(11, drAmt);
					pstmt.setDouble(12, crAmt);
					pstmt.setDouble(13, drAmt * exchRate);
					pstmt.setDouble(14, crAmt * exchRate);
					pstmt.setDouble(15, advAmt);
					pstmt.setTimestamp(16, new Timestamp(System.currentTimeMillis()));
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
				}
			}
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.gbf_sundrybal_upd: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/**
	 * Logs one bank movement in BANKTRAN_LOG for reconciliation: tran_type P (paid out) or R
	 * (received), the document tran_ser/tran_no, status E (entered, nothing reconciled yet). The
	 * log id comes from the BK-LOG series; the user and terminal from xtraParams.
	 */
	public String bankTranLogUpdate(HashMap bankTranLogMap, String xtraParams, Connection conn) throws RemoteException, ITMException {
		PreparedStatement pstmt = null;
		try {
			String loginCode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
			String termId = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
			String tranId = new TransIDGenerator("<Root/>", loginCode, "").generateTranSeqID("BK-LOG", "tran_id", "", conn);
			if ("ERROR".equals(tranId)) {
				return itmDBAccessEJB.getErrorString("", "VTTRANID", loginCode, "", conn);
			}
			BaseLogger.log("3", null, null, "bankTranLogUpdate [" + tranId + "] bank [" + bankTranLogMap.get("bank_code") + "] doc ["
					+ bankTranLogMap.get("tran_ser") + "/" + bankTranLogMap.get("tran_no") + "] amount [" + bankTranLogMap.get("amount") + "]");
			String sql = "INSERT INTO BANKTRAN_LOG (TRAN_ID, TRAN_TYPE, TRAN_DATE, BANK_CODE, SITE_CODE, TRAN_SER, TRAN_NO, REF_NO, REF_DATE,"
					+ " REF_MODE, AMOUNT, SUNDRY_TYPE, SUNDRY_CODE, ACCT_CODE, CCTR_CODE, STATUS, AMT_ADJ, REMARKS, EXCH_RATE, CURR_CODE,"
					+ " ENTRY_BATCH_NO, DUE_DATE, CHG_DATE, CHG_USER, CHG_TERM)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'E', 0, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt = conn.prepareStatement(sql);
			int i = 0;
			pstmt.setString(++i, tranId);
			pstmt.setString(++i, toStr(bankTranLogMap.get("tran_type")));
			pstmt.setTimestamp(++i, toTimestamp(bankTranLogMap.get("tran_date")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("bank_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("site_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("tran_ser")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("tran_no")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("ref_no")));
			pstmt.setTimestamp(++i, toTimestamp(bankTranLogMap.get("ref_date")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("ref_mode")));
			pstmt.setDouble(++i, toDouble(bankTranLogMap.get("amount")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("sundry_type")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("sundry_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("acct_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("cctr_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("remarks")));
			pstmt.setDouble(++i, toRate(bankTranLogMap.get("exch_rate")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("curr_code")));
			pstmt.setString(++i, toStr(bankTranLogMap.get("entry_batch_no")));
			pstmt.setTimestamp(++i, toTimestamp(bankTranLogMap.get("due_date")));
			pstmt.setTimestamp(++i, new Timestamp(System.currentTimeMillis()));
			pstmt.setString(++i, loginCode);
			pstmt.setString(++i, termId);
			pstmt.executeUpdate();
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.bankTranLogUpdate: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(null, pstmt);
		}
	}

	/** The FINPARM value of the variable for the product code (or 999999); NULLFOUND when unset. */
	public String getFinparams(String prdCode, String varName, Connection conn) throws RemoteException, ITMException {
		return readParam("FINPARM", prdCode, varName, conn);
	}

	/**
	 * The account determination of a purpose (FA, TAXRECO...) in ACCT_DETR: "acct_code,cctr_code"
	 * of the best matching row, a blank part given as one space, " , " when no row matches. A row
	 * column left blank matches any value; a row naming the item beats one naming the item series,
	 * which beats one naming the tran type only.
	 */
	public String getAcctDetrTtype(String itemCode, String itemSer, String purpose, String tranType, Connection conn) throws RemoteException, ITMException {
		String[] acctCctr = determine("ACCT_DETR", purpose, new String[] { "ITEM_CODE", "ITEM_SER", "TRAN_TYPE" },
				new String[] { itemCode, itemSer, tranType }, conn);
		return acctCctrString(acctCctr);
	}

	/**
	 * The account determination of a purpose for a movement between two sites (FAXFRR...): the best
	 * matching ACCT_DETR_DIST row for the sites, item and group, else getAcctDetrTtype. Same result
	 * form as getAcctDetrTtype.
	 */
	public String getAcctDetrDistTtype(String siteCodeFr, String siteCode, String itemSer, String groupCode, String itemCode, String purpose, String tranType, Connection conn) throws RemoteException, ITMException {
		String[] acctCctr = determine("ACCT_DETR_DIST", purpose, new String[] { "ITEM_CODE", "GROUP_CODE", "ITEM_SER", "SITE_CODE__FR", "SITE_CODE", "TRAN_TYPE" },
				new String[] { itemCode, groupCode, itemSer, siteCodeFr, siteCode, tranType }, conn);
		if (acctCctr == null) {
			return getAcctDetrTtype(itemCode, itemSer, purpose, tranType, conn);
		}
		return acctCctrString(acctCctr);
	}

	/** The party's CONTACT_CODE in its master table (by sundry type); "" when it has none. */
	public String getContactCode(String sundryType, String sundryCode, Connection conn) throws RemoteException, ITMException {
		String[] party = SqlFunctions.sundryTable(sundryType);
		if (party == null || sundryCode == null) {
			return "";
		}
		try {
			String contactCode = SqlFunctions.first(conn, "SELECT CONTACT_CODE FROM " + party[0] + " WHERE " + party[1] + " = ?", sundryCode.trim());
			return contactCode == null ? "" : contactCode.trim();
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.getContactCode: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/**
	 * The party's own document number (its bill no) for a document: the BILL_NO of the
	 * MISC_PAYABLES entry that tranSer/refNo raised; "" when the document raised none.
	 */
	public String gfGetPartyDocRef(String tranSer, String refNo, Connection conn) throws RemoteException, ITMException {
		try {
			String billNo = SqlFunctions.first(conn, "SELECT MAX(BILL_NO) FROM MISC_PAYABLES WHERE TRAN_SER = ? AND REF_NO = ?", tranSer, refNo);
			return billNo == null ? "" : billNo.trim();
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.gfGetPartyDocRef: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/**
	 * The bank balance check before a payment: the bank's balance at the site for the accounting
	 * year of tranDate (SUNDRYBAL year row, base currency, debit minus credit) less the amount may
	 * not go below minus the bank's credit limit (BANK.CR_LIMIT). VTBKLMIT when it would, VMPRD1
	 * when no period holds the date, VMBANK0 for an unknown bank.
	 */
	public String gbfBalChk(String bankCode, String siteCode, Timestamp tranDate, double amount, Connection conn) throws RemoteException, ITMException {
		try {
			String acctPrd = tranDate == null ? null
					: SqlFunctions.first(conn, "SELECT MIN(ACCT_PRD) FROM PERIOD WHERE ? BETWEEN FR_DATE AND TO_DATE", truncDay(tranDate));
			if (acctPrd == null) {
				return itmDBAccessEJB.getErrorString("tran_date", "VMPRD1", "", "", conn);
			}
			String crLimit = SqlFunctions.first(conn, "SELECT COALESCE(CR_LIMIT, 0) FROM BANK WHERE BANK_CODE = ?", bankCode);
			if (crLimit == null) {
				return itmDBAccessEJB.getErrorString("bank_code", "VMBANK0", "", "", conn);
			}
			String balance = SqlFunctions.first(conn, "SELECT COALESCE(SUM(DR_AMT__BASE), 0) - COALESCE(SUM(CR_AMT__BASE), 0) FROM SUNDRYBAL"
					+ " WHERE ACCT_PRD = ? AND PRD_CODE = '" + YEAR_PRD_CODE + "' AND SITE_CODE = ? AND SUNDRY_TYPE = 'B' AND SUNDRY_CODE = ?", acctPrd, siteCode, bankCode);
			double left = Double.parseDouble(balance) - amount;
			BaseLogger.log("3", null, null, "gbfBalChk bank [" + bankCode + "] site [" + siteCode + "] balance [" + balance + "] amount [" + amount
					+ "] limit [" + crLimit + "]");
			if (getRequiredDecimal(left, 2) < 0 - Double.parseDouble(crLimit)) {
				return itmDBAccessEJB.getErrorString("", "VTBKLMIT", "", "Balance " + getRequiredDecimal(Double.parseDouble(balance), 2), conn);
			}
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.gbfBalChk: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/**
	 * The loan check when a payment disburses a loan: the loan must exist (VMLOAN1), then its
	 * instalment schedule is (re)made in LOAN_INST from its recovery start, as LoanChk.gbfInstCreate.
	 */
	public String gbf_loanchk(String loanNo, String userId, String termId, Connection conn) throws RemoteException, ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			double loanAmt = 0, instAmt = 0;
			int noInst = 0;
			Timestamp startReco = null;
			boolean found = false;
			pstmt = conn.prepareStatement("SELECT LOAN_AMT, NO_INST, INST_AMT, START_RECO FROM LOANS WHERE LOAN_NO = ?");
			pstmt.setString(1, loanNo);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				found = true;
				loanAmt = rs.getDouble(1);
				noInst = rs.getInt(2);
				instAmt = rs.getDouble(3);
				startReco = rs.getTimestamp(4);
			}
			close(rs, pstmt);
			rs = null;
			pstmt = null;
			if (!found) {
				return itmDBAccessEJB.getErrorString("loan_no", "VMLOAN1", userId, "", conn);
			}
			// Instalments already recovered (in part or whole) stay; the rest is planned anew.
			double recovered = 0;
			int done = 0, lastInstNo = 0;
			pstmt = conn.prepareStatement("SELECT COUNT(*), COALESCE(SUM(RECO_AMT), 0), COALESCE(MAX(INST_NO), 0) FROM LOAN_INST WHERE LOAN_NO = ? AND COALESCE(RECO_AMT, 0) <> 0");
			pstmt.setString(1, loanNo);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				done = rs.getInt(1);
				recovered = rs.getDouble(2);
				lastInstNo = rs.getInt(3);
			}
			close(rs, pstmt);
			rs = null;
			pstmt = conn.prepareStatement("DELETE FROM LOAN_INST WHERE LOAN_NO = ? AND COALESCE(RECO_AMT, 0) = 0");
			pstmt.setString(1, loanNo);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			double balance = getRequiredDecimal(loanAmt - recovered, 2);
			int left = Math.max(1, noInst - done);
			double each = instAmt > 0 ? instAmt : getRequiredDecimal(balance / left, 2);
			java.util.Calendar due = java.util.Calendar.getInstance();
			due.setTime(truncDay(startReco == null ? new Timestamp(System.currentTimeMillis()) : startReco));
			pstmt = conn.prepareStatement("INSERT INTO LOAN_INST (LOAN_NO, INST_NO, DUE_DATE, INST_AMT, RECO_AMT, CHG_DATE, CHG_USER, CHG_TERM) VALUES (?, ?, ?, ?, 0, ?, ?, ?)");
			int instNo = lastInstNo;
			while (balance > 0) {
				boolean lastPlanned = instAmt <= 0 && instNo + 1 - lastInstNo >= left;
				double amt = (balance - each < 0.005 || lastPlanned) ? balance : each;
				pstmt.setString(1, loanNo);
				pstmt.setInt(2, ++instNo);
				pstmt.setTimestamp(3, new Timestamp(due.getTimeInMillis()));
				pstmt.setDouble(4, amt);
				pstmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				pstmt.setString(6, userId);
				pstmt.setString(7, termId);
				pstmt.executeUpdate();
				balance = getRequiredDecimal(balance - amt, 2);
				due.add(java.util.Calendar.MONTH, 1);
			}
			BaseLogger.log("3", null, null, "gbf_loanchk loan [" + loanNo + "] instalments up to [" + instNo + "]");
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.gbf_loanchk: " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/** The account must be in ACCOUNTS (VMACCT1) and not marked inactive (VMACCT2). */
	public String isAcctCode(String siteCode, String acctCode, String tranSer, Connection conn) throws RemoteException, ITMException {
		try {
			String active = SqlFunctions.first(conn, "SELECT COALESCE(ACTIVE, 'Y') FROM ACCOUNTS WHERE ACCT_CODE = ?", acctCode == null ? null : acctCode.trim());
			if (active == null) {
				return itmDBAccessEJB.getErrorString("acct_code", "VMACCT1", "", acctCode, conn);
			}
			if ("N".equalsIgnoreCase(active.trim())) {
				return itmDBAccessEJB.getErrorString("acct_code", "VMACCT2", "", acctCode, conn);
			}
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.isAcctCode: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/**
	 * A blank cost centre passes. Otherwise it must be in COSTCTR (VMCCTR1) and, when the account
	 * lists its cost centres in ACCOUNTS_CCTR, be one of them (VMCCTR2).
	 */
	public String isCctrCode(String acctCode, String cctrCode, String tranSer, Connection conn) throws RemoteException, ITMException {
		try {
			if (cctrCode == null || cctrCode.trim().length() == 0) {
				return "";
			}
			String cctr = cctrCode.trim(), acct = acctCode == null ? "" : acctCode.trim();
			if (SqlFunctions.first(conn, "SELECT CCTR_CODE FROM COSTCTR WHERE CCTR_CODE = ?", cctr) == null) {
				return itmDBAccessEJB.getErrorString("cctr_code", "VMCCTR1", "", cctr, conn);
			}
			String listed = SqlFunctions.first(conn, "SELECT COUNT(*) FROM ACCOUNTS_CCTR WHERE ACCT_CODE = ?", acct);
			String linked = SqlFunctions.first(conn, "SELECT COUNT(*) FROM ACCOUNTS_CCTR WHERE ACCT_CODE = ? AND CCTR_CODE = ?", acct, cctr);
			if (Integer.parseInt(listed) > 0 && Integer.parseInt(linked) == 0) {
				return itmDBAccessEJB.getErrorString("cctr_code", "VMCCTR2", "", acct + "/" + cctr, conn);
			}
			return "";
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.isCctrCode: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/** The value rounded half up to the given number of decimals. */
	public double getRequiredDecimal(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The daily rate of currCode into currCodeTo (blank = the base currency of the site's finance
	 * entity) on tranDate: the SELL_RATE ("S") or BUY_RATE ("B") of the DAILY_EXCH_RATE_SELL_BUY
	 * row whose FROM_DATE..TO_DATE holds the date; 1 for the same currency, 0 when no rate is set.
	 */
	public double getDailyExchRateSellBuy(String currCode, String currCodeTo, String siteCode, String tranDate, String sellBuy, Connection conn) throws RemoteException, ITMException {
		try {
			String toCurr = currCodeTo == null ? "" : currCodeTo.trim();
			if (toCurr.length() == 0) {
				toCurr = SqlFunctions.first(conn, "SELECT F.CURR_CODE FROM SITE S, FINENT F WHERE S.FIN_ENTITY = F.FIN_ENTITY AND S.SITE_CODE = ?", siteCode);
				toCurr = toCurr == null ? "" : toCurr.trim();
			}
			String fromCurr = currCode == null ? "" : currCode.trim();
			if (fromCurr.equals(toCurr)) {
				return 1;
			}
			Timestamp date = toTimestamp(tranDate);
			String rate = date == null ? null
					: SqlFunctions.first(conn, "SELECT MAX(" + ("B".equalsIgnoreCase(sellBuy) ? "BUY_RATE" : "SELL_RATE") + ") FROM DAILY_EXCH_RATE_SELL_BUY"
							+ " WHERE CURR_CODE = ? AND CURR_CODE__TO = ? AND ? BETWEEN FROM_DATE AND TO_DATE", fromCurr, toCurr, truncDay(date));
			BaseLogger.log("3", null, null, "getDailyExchRateSellBuy [" + fromCurr + "->" + toCurr + "] on [" + tranDate + "] " + sellBuy + " = " + rate);
			return rate == null ? 0 : Double.parseDouble(rate);
		} catch (ITMException e) {
			throw e;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.getDailyExchRateSellBuy: " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/**
	 * The best row of a determination table for the purpose: each key column either equals the
	 * given value or is blank in the row (any value); earlier columns weigh more. { acct, cctr } or null.
	 */
	private static String[] determine(String table, String purpose, String[] cols, String[] vals, Connection conn) throws ITMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT " + String.join(", ", cols) + ", ACCT_CODE, CCTR_CODE FROM " + table + " WHERE PURPOSE = ?");
			pstmt.setString(1, purpose == null ? null : purpose.trim());
			rs = pstmt.executeQuery();
			String[] best = null;
			int bestScore = -1;
			while (rs.next()) {
				int score = 0;
				for (int i = 0; i < cols.length && score >= 0; i++) {
					String rowVal = rs.getString(i + 1) == null ? "" : rs.getString(i + 1).trim();
					String val = vals[i] == null ? "" : vals[i].trim();
					if (rowVal.length() > 0) {
						score = rowVal.equals(val) ? score + (1 << (cols.length - i)) : -1;
					}
				}
				if (score > bestScore) {
					bestScore = score;
					best = new String[] { rs.getString(cols.length + 1), rs.getString(cols.length + 2) };
				}
			}
			return best;
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon.determine " + table + ": " + e.getMessage());
			throw new ITMException(e);
		} finally {
			close(rs, pstmt);
		}
	}

	/** "acct,cctr" with a blank part as one space. */
	private static String acctCctrString(String[] acctCctr) {
		String acct = acctCctr == null || acctCctr[0] == null || acctCctr[0].trim().length() == 0 ? " " : acctCctr[0].trim();
		String cctr = acctCctr == null || acctCctr[1] == null || acctCctr[1].trim().length() == 0 ? " " : acctCctr[1].trim();
		return acct + "," + cctr;
	}

	/** A PRD_CODE/VAR_NAME/VAR_VALUE settings table: the product's own row, else 999999's; NULLFOUND when neither. */
	public static String readParam(String table, String prdCode, String varName, Connection conn) throws ITMException {
		try {
			String value = SqlFunctions.first(conn, "SELECT VAR_VALUE FROM " + table + " WHERE PRD_CODE IN (?, '999999') AND VAR_NAME = ?"
					+ " ORDER BY CASE WHEN PRD_CODE = ? THEN 0 ELSE 1 END", prdCode, varName, prdCode);
			return value == null ? "NULLFOUND" : value.trim();
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "readParam " + table + "." + varName + ": " + e.getMessage());
			throw new ITMException(e);
		}
	}

	/** A map value as text: null stays null, other values (String, Character...) by toString. */
	private static String toStr(Object value) {
		return value == null ? null : value.toString();
	}

	/** A key column value: blank and null become one space, so rows match with "=". */
	private static String keyStr(Object value) {
		String s = value == null ? "" : value.toString().trim();
		return s.length() == 0 ? " " : s;
	}

	/** A map amount as a number: Number, numeric text, or null/blank = 0. */
	private static double toDouble(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String s = value.toString().trim();
		return s.length() == 0 ? 0 : Double.parseDouble(s);
	}

	/** An exchange rate: missing or zero means the amount is in base currency (rate 1). */
	private static double toRate(Object value) {
		double rate = toDouble(value);
		return rate == 0 ? 1 : rate;
	}

	/** A map date: Timestamp, any java.util.Date, or text as yyyy-MM-dd[ HH:mm:ss] or dd/MM/yyyy; null stays null. */
	static Timestamp toTimestamp(Object value) throws ITMException {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		String s = value.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			if (s.indexOf('/') > 0) {
				return new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(s).getTime());
			}
			return s.length() <= 10 ? Timestamp.valueOf(s + " 00:00:00") : Timestamp.valueOf(s);
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	/** The date at the start of its day. */
	private static Timestamp truncDay(Timestamp date) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(date);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	private static void close(ResultSet rs, PreparedStatement pstmt) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null, "FinCommon close: " + e.getMessage());
		}
	}
}
