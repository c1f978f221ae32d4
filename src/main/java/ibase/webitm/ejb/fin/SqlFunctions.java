package ibase.webitm.ejb.fin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database functions the finance SQL calls, registered in schema.sql as aliases
 * (FN_SUNDRY_NAME, DDF_GET_SUNDRY_NAME, FN_GETBANKTRANID, FN_GET_RECO_ACCT, FN_EDI_OPTION,
 * FN_REMARK). The database hands each one the calling connection; each returns null when
 * nothing is found, as a SQL function does.
 */
public class SqlFunctions {

	/**
	 * The name of a party (sundry): C customer, S supplier, E employee, B bank, L loan party,
	 * T transporter, P sales person; other types (O = others) have no name table. The callers pass
	 * 'L' or '' as the third argument; every caller wants the party's name, so it does not change
	 * the answer.
	 */
	public static String fnSundryName(Connection conn, String sundryType, String sundryCode, String option) throws SQLException {
		if (sundryType == null || sundryCode == null) {
			return null;
		}
		String[] party = sundryTable(sundryType);
		if (party == null) {
			return null;
		}
		return first(conn, "SELECT " + party[2] + " FROM " + party[0] + " WHERE " + party[1] + " = ?", sundryCode.trim());
	}

	/**
	 * The master table of a sundry type: { table, code column, name expression }, or null for a
	 * type without one (O = others).
	 */
	static String[] sundryTable(String sundryType) {
		switch (sundryType == null ? "" : sundryType.trim().toUpperCase()) {
		case "C":
			return new String[] { "CUSTOMER", "CUST_CODE", "CUST_NAME" };
		case "S":
			return new String[] { "SUPPLIER", "SUPP_CODE", "SUPP_NAME" };
		case "E":
			return new String[] { "EMPLOYEE", "EMP_CODE", "TRIM(COALESCE(EMP_FNAME, '') || ' ' || COALESCE(EMP_LNAME, ''))" };
		case "B":
			return new String[] { "BANK", "BANK_CODE", "BANK_NAME" };
		case "L":
			return new String[] { "LOANPARTY", "PARTY_CODE", "PARTY_NAME" };
		case "T":
			return new String[] { "TRANSPORTER", "TRAN_CODE", "TRAN_NAME" };
		case "P":
			return new String[] { "SALES_PERS", "SALES_PERS", "SP_NAME" };
		default:
			return null;
		}
	}

	/** fnSundryName with the code first and the type second, as its caller passes them. */
	public static String ddfGetSundryName(Connection conn, String sundryCode, String sundryType) throws SQLException {
		return fnSundryName(conn, sundryType, sundryCode, "");
	}

	/** The BANKTRAN_LOG id of the document's first bank entry at the site. */
	public static String fnGetBankTranId(Connection conn, String siteCode, String tranSer, String tranNo) throws SQLException {
		return first(conn, "SELECT MIN(TRAN_ID) FROM BANKTRAN_LOG WHERE SITE_CODE = ? AND TRAN_SER = ? AND TRAN_NO = ?", siteCode, tranSer, tranNo);
	}

	/** The reconciliation account paired with the account in ACCOUNTS. */
	public static String fnGetRecoAcct(Connection conn, String acctCode) throws SQLException {
		return first(conn, "SELECT ACCT_CODE__RECO FROM ACCOUNTS WHERE ACCT_CODE = ?", acctCode);
	}

	/** The EDI option of the transaction window in TRANSETUP (window name in any case). */
	public static String fnEdiOption(Connection conn, String tranWindow) throws SQLException {
		return first(conn, "SELECT EDI_OPTION FROM TRANSETUP WHERE UPPER(TRAN_WINDOW) = UPPER(?)", tranWindow);
	}

	/** The remarks of the receivable raised by the document ref_no of series tran_ser. */
	public static String fnRemark(Connection conn, String refNo, String tranSer) throws SQLException {
		return first(conn, "SELECT MAX(REMARKS) FROM RECEIVABLES WHERE REF_NO = ? AND TRAN_SER = ?", refNo, tranSer);
	}

	/** The first column of the first row of the query, or null. */
	static String first(Connection conn, String sql, Object... params) throws SQLException {
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
