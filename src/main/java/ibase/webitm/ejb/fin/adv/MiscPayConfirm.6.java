package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.ejb.Stateless;

@Stateless
public class MiscPayConfirm extends ActionHandlerEJB {
	/**
	 * Used here only to turn message codes into error strings on the caller's connection.
	 */
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

	/**
	 * Checks a bank payment amount against the bank's credit limit for the accounting period that
	 * contains tranDate. It returns an error string from getErrorString when a check fails, and
	 * the empty string otherwise. Any failure, including a SQL error, is rethrown wrapped in
	 * ITMException.
	 */
	private String gbfCheckBankLimit(String bankCode, String siteCode, Timestamp tranDate, Double acAmount, Connection conn)
            throws ITMException {
        int returnCnt = 0;
        String sql = "";
        String errString = "";
        String acctPeriod = "";
        double drAmtBase = 0.0;
        double crAmtBase = 0.0;
        double balanceAmount = 0.0;
        double crLimit = 0.0;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        int cnt = 0;
        try {

            // If several periods cover the date, only the first row returned is used.
            sql = "select acct_prd from period where ? between fr_date and to_date ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setTimestamp(1, tranDate);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                // checkNull does not trim, so acct_prd is passed to the next query exactly as
                // stored.
                acctPeriod = checkNull(rs.getString("acct_prd"));
                cnt++;
            }

            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "acctPeriod[" + acctPeriod + "]");
            // With no period for the date, the sundry balance cannot be looked up, so the method
            // stops with VMPRD1.
            if (cnt == 0) {
                
                errString = itmDBAccessEJB.getErrorString("", "VMPRD1", "", "", conn);
                return errString;
            }

            sql = "select sum(case when dr_amt__base is null then 0 else dr_amt__base end ) as dr_amt__base , "
                    + "sum(case when cr_amt__base is null then 0 else cr_amt__base end) as cr_amt__base "
                    + " from sundrybal where acct_prd = ? and prd_code = 'zzzzzz' and site_code = ? "
                    + " and sundry_type = 'B' and sundry_code = ? ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, acctPeriod);
            pstmt.setString(2, siteCode);
            pstmt.setString(3, bankCode);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                // SUM over no matching rows yields SQL NULL, and getDouble returns 0 for NULL, so
                // a bank with no balance row starts from zero. The CASE inside each SUM only
                // replaces NULL amounts on rows that do exist.
                drAmtBase = rs.getDouble("dr_amt__base");
                crAmtBase = rs.getDouble("cr_amt__base");
            }
            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "drAmtBase[" + drAmtBase + "]crAmtBase[" + crAmtBase + "]");

            if (String.valueOf(drAmtBase) == null) {
            	drAmtBase = 0;
            }
            if (String.valueOf(crAmtBase) == null) {
            	crAmtBase = 0;
            }

            // Balance is debits minus credits in base currency, for example dr 5000 and cr 3000
            // give 2000.
            balanceAmount = drAmtBase - crAmtBase;

            BaseLogger.log("3", getUserInfo(), null, "balanceAmount[" + balanceAmount + "]");
            cnt = 0;
            sql = "select cr_limit from bank where bank_code = ? ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, bankCode);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                crLimit = rs.getDouble("cr_limit");
                cnt++;
            }
            closeRsPstmt(rs, pstmt);
            BaseLogger.log("3", getUserInfo(), null, "crLimit[" + crLimit + "]");
            // An unknown bank code stops the check with VMBANK0 before any limit comparison.
            if (cnt == 0) {
                
               errString = itmDBAccessEJB.getErrorString("", "VMBANK0", "", "", conn);
                return errString;
            }
            if (String.valueOf(crLimit) == null) {
            	crLimit = 0;
            }

            if (errString != null && errString.trim().length() > 0) {
                crLimit = 0 - crLimit;

                if ((crLimit < 0 && crLimit > (balanceAmount - acAmount)) || (crLimit == 0 && (balanceAmount - acAmount) < 0)) {
                	errString = itmDBAccessEJB.getErrorString("", "VTBKLMIT", "", "", conn);
                }
            }

        } catch (Exception e) {
            // This catch also catches ITMException thrown by closeRsPstmt and wraps it again.
            BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfCheckBankLimit==>" + e.getMessage());
            e.printStackTrace();
            throw new ITMException(e);
        } finally {
            // This closes whatever the last query left open when an exception skipped the
            // closeRsPstmt call. Errors raised while closing are only printed, so they do not hide
            // the original exception.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (pstmt != null) {
                    pstmt.close();
                    pstmt = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        
		return errString;
    }
    
    /**
     * Returns the number of active, confirmed bank rows for the given party. The party table is
     * chosen by sundryType, matched ignoring case: S is supplier, C is customer, T is transporter,
     * L is loan party, P is sales person. Any other type, including null, runs no query and
     * returns 0. SQL errors are rethrown wrapped in ITMException.
     */
    private int gbfCheckSundrybankDet(String sundryType, String sundryCode, String bankCode, Connection conn) throws ITMException {
        int returnCnt = 0;
        String sql = "";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        BaseLogger.log("3", getUserInfo(), null, "gbfCheckSundrybankDet called >>>>>");
        try {

            BaseLogger.log("3", getUserInfo(), null, "sundryType[" + sundryType + "]sundryCode[" + sundryCode + "]bankCode["+bankCode+"]");
            if("S".equalsIgnoreCase(sundryType)) {// for supplier
                if(bankCode == null || bankCode.trim().length()== 0) {
                    // count(1) always returns one row, so returnCnt is 0 when the party has no
                    // qualifying bank rows.
                    sql = "select count(1) as ll_count from supplier_bank where supp_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2321@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from supplier_bank where supp_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2333@ returnCnt[" + returnCnt + "]");

                }
            }else if("C".equalsIgnoreCase(sundryType)) {// for customer
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from customer_bank where cust_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2346@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from customer_bank where cust_code =? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2358@ returnCnt[" + returnCnt + "]");
                }
            } else if("T".equalsIgnoreCase(sundryType)) {// for transporter
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from transporter_bank where tran_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2371@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from transporter_bank where tran_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2383@ returnCnt[" + returnCnt + "]");
                }

            }else if("L".equalsIgnoreCase(sundryType)) {// for loan party
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from loanparty_bank where party_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2396@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from loanparty_bank where party_code = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2408@ returnCnt[" + returnCnt + "]");
                }
            }else if("P".equalsIgnoreCase(sundryType)) {// for sales person
                if(bankCode == null || bankCode.trim().length()== 0) {
                    sql = "select count(1) as ll_count from sales_pers_bank where sales_pers = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2421@ returnCnt[" + returnCnt + "]");
                }else {
                    sql = "select count(1) as ll_count from sales_pers_bank where sales_pers = ? and ACTIVE_YN = 'Y' and CONFIRMED = 'Y'" ;
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, sundryCode);
                    rs = pstmt.executeQuery();

                    if (rs.next()) {
                        returnCnt = rs.getInt("ll_count");
                    }
                    closeRsPstmt(rs, pstmt);
                    BaseLogger.log("3", getUserInfo(), null, "2433@ returnCnt[" + returnCnt + "]");
                }
            }

            // This return sits inside the try, so there is no finally here. Statements are closed
            // only by the closeRsPstmt call after each query, and one that throws before that call
            // is left open.
            return returnCnt;

        } catch (Exception e) {
            BaseLogger.log("3", getUserInfo(), null, "Exception inside gbfCheckSundrybankDet==>" + e.getMessage());
            e.printStackTrace();
            throw new ITMException(e);
        } 
    }
    
    /**
     * The nulling below only clears this method's own parameters. The caller's variables still
     * point at the closed objects, so its finally block closes them a second time. JDBC treats
     * close on an already closed object as a no-op, so that second close has no effect.
     */
    private void closeRsPstmt(ResultSet rs, PreparedStatement pstmt) throws ITMException {

        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ITMException(e);
        }


    }

    // Left-pads the trimmed line number with spaces to a width of three characters
    private String getLineNewNo(String lineNo) {
        lineNo = lineNo.trim();

        BaseLogger.log("3", getUserInfo(), null, "lineNo" + lineNo);

        String lenStr = "   " + lineNo;

        BaseLogger.log("3", getUserInfo(), null, "lenStr" + lenStr);

        // This keeps only the last three characters, so "7" becomes "  7" and "1234" becomes
        // "234". A null lineNo fails at the trim above with a NullPointerException.
        String lineNoNew = lenStr.substring(lenStr.length() - 3, lenStr.length());

        BaseLogger.log("3", getUserInfo(), null, "lineNonew[" + lineNoNew + "]");

        return lineNoNew;


    }
    private String checkNull(String input) {
        if (input == null) {
            input = "";
        }
        return input;
    }

    /**
     * Unlike checkNull, this also trims non-null input. Null becomes the empty string.
     */
    public String checkNullAndTrim(String inputVal) {
        if (inputVal == null) {
            inputVal = "";
        } else {
            inputVal = inputVal.trim();
        }
        return inputVal;
    }

}
