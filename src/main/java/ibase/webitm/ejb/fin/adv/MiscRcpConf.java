/*
 * Confirms a miscellaneous receipt and posts its accounting entries on one JDBC connection. The
 * three-argument confirm opens the connection, postLogic checks that the receipt exists and is
 * unconfirmed, and gbfRetrieveMiscRcp locks it and copies its header and lines into maps for
 * gbfPostMiscRcp. gbfPostMiscRcp runs header posting, line posting and an optional GL check, then
 * the payable adjustments through gbfPostRcpPayDet, gbfRetrieveMiscPayRcp and
 * gbfPostMiscPayRcpHdr. Each step returns null or an empty string on success and a message on
 * failure, and the first message stops the chain. Within this class only the three-argument
 * confirm commits, and postLogic must run first because it fills the userId and loginEmpCode
 * fields that the later steps read.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

/**
 * Stateless session bean whose methods pass one Connection down the call chain. They share the
 * login data through the two fields below rather than through parameters, so each field holds
 * whatever the most recent call that set it stored.
 */
@Stateless 

public class MiscRcpConf extends ActionHandlerEJB implements MiscRcpConfLocal, MiscRcpConfRemote {
    
    /**
     * Employee code of the logged-in user, read from xtraParams in postLogic. It is written as
     * emp_code__aprv when misc_receipt and misc_pay_rcp_trace rows are confirmed.
     * gbfRetrieveMiscRcp declares a local of the same name, so its assignment there never reaches
     * this field.
     */
    String loginEmpCode = "";
    /**
     * Login code from xtraParams, set in postLogic and set again from the same key in
     * gbfRetrieveMiscRcp. Every getErrorString call passes it, including the success message that
     * the three-argument confirm builds after the chain returns.
     */
    String userId = "";

    /**
     * Owns the connection and the transaction for confirming one receipt. A null or empty result
     * from the chain is committed and replaced by the message looked up under VMTRANSACN, so a
     * caller receives a non-empty string on success too. Any other string is an error message, and
     * everything written on the connection is rolled back. An exception is rolled back and
     * rethrown as ITMException, and the connection is closed in finally.
     */
    @Override
    public String confirm(String tranID, String xtraParams, String forcedFlag) throws ITMException {
        BaseLogger.log("3",getUserInfo(), null, "Inside confirm(String tranID, String xtraParams, String forcedFlag)  method" );
        
        String retString = "";
        Connection conn = null;
        String tranIdFr = "";
        String tranIdTo = "";
        
        ITMDBAccessEJB itmDbAccess = null;
        
        try {
            conn = getConnection();
            tranIdFr = tranID;
            itmDbAccess = new ITMDBAccessEJB();
            // tranIdTo is still empty at this point, so the range handed on runs from tranID to
            // tranID and only that receipt can be selected.
            if( tranIdTo == null || tranIdTo.trim().length() == 0 ){
                tranIdTo = tranID;
            }
            retString = confirm( tranIdFr, tranIdTo ,xtraParams, forcedFlag, conn);
            BaseLogger.log("3",getUserInfo(), null, "retString---[" + retString + "]");
            // The posting methods write as they go and report failure by returning a message
            // rather than throwing. This test therefore decides whether all of their writes on
            // conn are kept or undone.
            if( retString == null || retString.trim().length() == 0 ){
                conn.commit();
                // getErrorString serves here only to fetch the success text. Its result replaces
                // the empty string that signalled success before it is returned to the caller.
                retString = itmDbAccess.getErrorString("confirmed", "VMTRANSACN",userId,"", conn);
            }else{
                conn.rollback();
            }
            
            return retString;
        } catch (Exception e) {
            try {
                // Undoes whatever was written before the exception. A failure to roll back is only
                // printed, so the original exception is still the one wrapped and thrown.
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][confirm(String tranID, String xtraParams, String forcedFlag) ]--[" + e.getMessage() + "]");
            e.printStackTrace();
            throw new ITMException(e);
        } finally{
            
            // Runs on every path, including the normal return above. If closing fails, the
            // ITMException thrown here replaces the value or exception the try block was about to
            // hand back.
            try {
                if( conn != null ){
                    conn.close();
                    conn = null;
                }
            } catch (Exception e) {
                BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][confirm(String tranID, String xtraParams, String forcedFlag) ]--[" + e.getMessage() + "]");
                e.printStackTrace();
                throw new ITMException(e);
            }
        }
    }
    
    /**
     * Runs the posting chain on a connection owned by the caller and commits nothing. A returned
     * message comes back with the writes still pending, so the caller has to roll back. An
     * exception is rolled back here and wrapped in ITMException.
     */
    @Override
    public String confirm(String tranIdFr, String tranIdTo , String xtraParams, String forcedFlag,Connection conn) throws ITMException{
        BaseLogger.log("3",getUserInfo(), null, "Inside confirm(String tranIdFr, String tranIdTo ,String xtraParams, String forcedFlag," +
                "Connection conn) method.");
        
        String retString = "";
        
        try {
            retString = postLogic(tranIdFr, tranIdTo ,xtraParams, forcedFlag,conn);
            BaseLogger.log("3",getUserInfo(), null, "retString--@@@@[" + retString + "]");
            
            return retString;
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            BaseLogger.log("3",getUserInfo(), null, "Confirm--[" + e.getMessage() + "]");
            e.printStackTrace();
            throw new ITMException(e);
            
        } 
    }

    /**
     * Checks only tranIdFr. It must exist in misc_receipt, otherwise VTMCONF20 is returned, and it
     * must have confirmed = 'N', otherwise VTMCONF1. The site read here becomes the site filter
     * for the range query in gbfRetrieveMiscRcp, so only receipts of the first receipt's site can
     * be posted. It also sets userId and loginEmpCode before any message lookup uses them.
     */
    public String postLogic(String tranIdFr, String tranIdTo, String xtraParams, String forcedFlag, Connection conn) throws ITMException, SQLException {

        BaseLogger.log("3",getUserInfo(), null, "Inside postLogic(String tranIdFr, String tranIdTo ,String xtraParams, String forcedFlag," +
                "Connection conn) method" );
        
        String retString = "", confirmed = "", siteCode = "";
        String sql = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        ITMDBAccessEJB itmDbAccess = null;
        E12GenericUtility genericUtility = null;
        
        try {
            
            itmDbAccess = new ITMDBAccessEJB();
            genericUtility = new E12GenericUtility();
            
            // The message lookups below already pass userId, so it has to be set before the first
            // query.
            userId = checkNull( genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
            loginEmpCode = checkNull( genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode"));

            sql = "select confirmed ,site_code  from misc_receipt where tran_id = ?";
            
            pstmt = conn.prepareStatement( sql );
            pstmt.setString(1, tranIdFr );
            rs = pstmt.executeQuery();
            if( rs.next() ){
                confirmed = checkNull( rs.getString("confirmed"));
                siteCode = checkNull( rs.getString("site_code"));
            }else{
                // Closed here because the early return follows. The finally block then closes the
                // same objects again, which JDBC treats as a no-op for closed statements and
                // result sets.
                closeResource( rs,pstmt );
                retString = itmDbAccess.getErrorString("confirmed", "VTMCONF20",userId,"", conn);
                return retString;
            }
            
            closeResource( rs,pstmt );
            BaseLogger.log("3",getUserInfo(), null, "confirmed--[" + confirmed + "]siteCode--[" + siteCode + "]");
            // Case is ignored. Any other value, including a null column, is reported as already
            // confirmed, and nothing is posted.
            if( "N".equalsIgnoreCase(confirmed)){
                retString = gbfRetrieveMiscRcp( tranIdFr, tranIdTo, siteCode, xtraParams, conn );
            }else{
                retString = itmDbAccess.getErrorString("confirmed", "VTMCONF1",userId,"", conn);
            }
            
        } catch( Exception e ){
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][confirm(String tranID, String xtraParams, String forcedFlag) ]--[" + e.getMessage() + "]");
            e.printStackTrace();
            throw new ITMException(e);
        } finally{
            try {
                if ( rs != null ){
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
                
            } catch (Exception e) {
                conn.rollback();
                BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][confirm(String tranID, String xtraParams, String forcedFlag," +
                        "Connection conn) ]--[" + e.getMessage() + "]");
                e.printStackTrace();
                throw new ITMException(e);
            }
        }
    return retString;    
    }
    
    /**
     * Selects the receipts to post, locks each one, copies its header into one map and its lines
     * into a map keyed 1, 2, 3 and so on, then calls gbfPostMiscRcp. The string returned is the
     * result for the last receipt processed. An empty loginEmpCode stops with EMPAPRV before any
     * query runs. When no receipt qualifies, the loop never runs and an empty string comes back,
     * which the three-argument confirm treats as success and commits.
     */
    public String gbfRetrieveMiscRcp(String tranIdFr, String tranIdTo, String siteCode, String xtraParams, Connection conn) throws ITMException, SQLException{
        
        BaseLogger.log("3",getUserInfo(), null, "Inside gbfRetrieveMiscRcp(String tranIdFr,String tranIdTo,  String siteCode ,String xtraParams , " +
                "Connection conn) method" );
        
        String retString = "";
        // This loginEmpCode is a local that shadows the field. It is used only for the EMPAPRV
        // check below; the later updates read the field set in postLogic.
        String loginEmpCode = "", dataBaseName = "", tranId = "", keyfld = "";
        double netHdr = 0.0;
        String sql = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String sql1 = "";
        
        PreparedStatement pstmt1 = null;
        ResultSet rs1 = null;
        
        String sql2 = "";
        
        PreparedStatement pstmt2 = null;
        ResultSet rs2 = null;
        
        ITMDBAccessEJB itmDbAccess = null;
        E12GenericUtility genericUtility = null;
        
        ArrayList<String> tranIdArray = null;
        HashMap hdrValues = null;
        HashMap detValues = null;
        HashMap <Integer, HashMap<String,Object>> detailRows = null;
        Integer key = 0;
        try {
            
            itmDbAccess = new ITMDBAccessEJB();
            genericUtility = new E12GenericUtility();
            tranIdArray = new ArrayList();
        	hdrValues = new HashMap();
        	 detValues = new HashMap();
            detailRows = new HashMap <Integer, HashMap<String,Object>>();

            // DB_NAME selects the row-locking syntax below. A null name becomes empty and falls
            // into the last branch, FOR UPDATE NOWAIT.
            dataBaseName = checkNull( CommonConstants.DB_NAME);
            BaseLogger.log("3",getUserInfo(), null, "dataBaseName--[" + dataBaseName + "]" );
            
            userId = checkNull( genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode"));
            loginEmpCode = checkNull( genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode"));
            
            // No row is read or locked when the approver code is missing, so this return leaves
            // nothing to undo.
            if( loginEmpCode == null || loginEmpCode.trim().length() == 0 ){
                retString = itmDbAccess.getErrorString("", "EMPAPRV", userId, "", conn);
                return retString;
            }
   
            // Picks receipts in the id range for the given site that are still unconfirmed and not
            // flagged emp_loan_adjust = 'Y'. A null flag counts as not flagged. Ordering by
            // tran_id puts the lowest qualifying id first.
            sql = "SELECT tran_id " 
                + "FROM misc_receipt WHERE tran_id " 
                + "		  >= ? "
                + "AND  tran_id " 
                + "		  <= ? "
                + "AND  site_code" 
                + "		= ? "
                + "AND confirmed " 
                + "		= 'N' "
                + "and (emp_loan_adjust is null or emp_loan_adjust <> 'Y') "
                + "ORDER BY tran_id ASC  ";
            
            pstmt = conn.prepareStatement( sql );
            pstmt.setString(1, tranIdFr);
            pstmt.setString(2, tranIdTo);
            pstmt.setString(3, siteCode);
            rs = pstmt.executeQuery();
            // Only the first row is read, so at most one id is collected, the lowest qualifying
            // tran_id, and the loop below runs zero or one time. With both ends equal, as confirm
            // passes them, that id is the receipt itself, unless its emp_loan_adjust flag is Y.
            if( rs.next() ){
                tranIdArray.add( checkNull( rs.getString("tran_id")));
            }
            closeResource( rs, pstmt );
            BaseLogger.log("3",getUserInfo(), null, "tranIdArray--[" + tranIdArray + "]" );
            // Chooses row-locking syntax by database. SQL Server takes an update lock through the
            // (updlock) hint, and DB2 and MySQL use plain FOR UPDATE, which waits for a held lock.
            // Any other name gets FOR UPDATE NOWAIT, which fails at once when another session
            // holds the row; that SQLException reaches the catch block, which rolls back and
            // throws.
            if ((!"db2".equalsIgnoreCase(dataBaseName)) && (!"mysql".equalsIgnoreCase(dataBaseName))){
                if ("mssql".equalsIgnoreCase(dataBaseName)){
                    sql = "SELECT tran_id, net_amt "
                        + "	FROM misc_receipt (updlock) "
                        + "WHERE tran_id = ?";
                }else{
                    sql = "SELECT tran_id, net_amt " 
                        + " FROM misc_receipt "
                        + "WHERE tran_id " 
                        + " = ? for update nowait";
                    
                }
            }else{
                sql = "SELECT tran_id, net_amt "
                    + "FROM misc_receipt "
                    + "WHERE tran_id  = ? for update";
            }
            // Prepared once and rebound for each id. The lock it takes lasts until the owner of
            // the connection commits or rolls back.
            pstmt = conn.prepareStatement(sql);
            
            // (+) marks Oracle-style outer joins, so the inter-company control, the second site
            // and the item series may be missing. Bank, first site and balance account are inner
            // joins: if any of them has no match, no header row comes back, the map stays empty
            // and gbfPostMiscRcpHdr returns VTIMPNOREC.
            sql1 = "SELECT misc_receipt.tran_id , "
                + "misc_receipt.tran_date , "
                + "misc_receipt.eff_date , "
                + "misc_receipt.site_code , "
                + "misc_receipt.fin_entity , "
                + " misc_receipt.bank_code , "
                + "misc_receipt.rcp_mode , "
                + "misc_receipt.ref_no , "
                + "misc_receipt.ref_date , "
                + "misc_receipt.dlv_mode , "
                + " misc_receipt.dlv_ref , "
                + "misc_receipt.party_bank_ref , "
                + " misc_receipt.remarks , "
                + "misc_receipt.curr_code , "
                + "misc_receipt.net_amt , "
                + " misc_receipt.net_amt__bc , "
                + "misc_receipt.proj_code , "
                + "misc_receipt.anal_code , "
                + "misc_receipt.acct_code__bal , "
                + "misc_receipt.cctr_code__bal , "
                + " misc_receipt.confirmed , " 
                + "misc_receipt.conf_date , "
                + "misc_receipt.emp_code__aprv , "
                + "bank.bank_name , " 
                + "SITE_A.descr as site_a_descr, "
                + "SITE_B.descr as site_b_descr , "
                + " accounts.descr , "
                + "misc_receipt.exch_rate , "
                + "misc_receipt.tran_type , "
                + "misc_receipt.adj_amt , "
                + "misc_receipt.site_code__for , "
                + " misc_receipt.sundry_type__for , "
                + "misc_receipt.sundry_code__for , "
                + "ibca_rcp_ctrl.acct_code__pay , "
                + "ibca_rcp_ctrl.cctr_code__pay , "
                + "  misc_receipt.acct_code__ar , "
                + "misc_receipt.cctr_code__ar , "
                +"misc_receipt.tran_id__rcp , "
                +"misc_receipt.site_code__rcp , "
                + "  itemser.descr ,"
                +"misc_receipt.item_ser ,"
                +"fn_edi_option('w_misc_rcp_oth') AS edi_option, "
                + "fn_getbanktranid (MISC_RECEIPT.SITE_CODE, 'M-RCP', " 
                +"MISC_RECEIPT.TRAN_ID) AS banktran_log_tran_id, "
                + "  misc_receipt.amount , "
                + "misc_receipt.tax_amt ,"
                +"misc_receipt.tax_date , "
                +"misc_receipt.entry_batch_no ,"
                +"fn_sundry_name(" 
                +"misc_receipt.sundry_type__for, misc_receipt.sundry_code__for, ''" 
                +") AS sundry_name, "
                + " misc_receipt.diff_amt__exch , "
                +"misc_receipt.acct_code__cf , "
                +"misc_receipt.cctr_code__cf "
                + " FROM misc_receipt , "
                + "bank ,"
                +"site SITE_A , " 
                +"site SITE_B , "
                + " ACCOUNTS , "
                +"ibca_rcp_ctrl, "
                +"ITEMSER "
 
                +"WHERE ( misc_receipt.site_code    = ibca_rcp_ctrl.site_code__from (+)) "
                +"AND ( misc_receipt.site_code__for = ibca_rcp_ctrl.site_code__to (+) )" 
                +"AND ( misc_receipt.site_code__for = SITE_B.site_code (+) ) " 
                +"AND ( misc_receipt.item_ser       = itemser.item_ser (+) )"

                +"AND ( misc_receipt.bank_code      = bank.bank_code ) "
                +"AND ( MISC_RECEIPT.SITE_CODE      = SITE_A.SITE_CODE ) "
                +"AND ( MISC_RECEIPT.ACCT_CODE__BAL = ACCOUNTS.ACCT_CODE )"
                +"AND ( ( misc_receipt.tran_id      = ? ) ) ";

            pstmt1 = conn.prepareStatement( sql1 );

            // Lines of one receipt, with the account and item-series descriptions outer-joined so
            // that a line with no matching account or series is still returned. There is no ORDER
            // BY, so the keys assigned below follow whatever order the database returns.
            sql2 = "SELECT misc_rcpdet.tran_id , " 
                + " misc_rcpdet.line_no , "
                +" misc_rcpdet.acct_code , "
                +" misc_rcpdet.cctr_code , "
                +" misc_rcpdet.amount , "
                +" misc_rcpdet.anal_code , "
                +" misc_rcpdet.emp_code , "
                +" accounts.descr ," 
                +" misc_rcpdet.remarks , "
                +" misc_rcpdet.sundry_type , "
                +" misc_rcpdet.sundry_code , "
                +" misc_rcpdet.item_ser , "
                +" itemser.descr , "
                +" misc_rcpdet.tax_class , "
                +" misc_rcpdet.tax_chap , "
                +" misc_rcpdet.tax_env , "
                +" misc_rcpdet.tax_amt , "
                +" misc_rcpdet.net_amt , "
                +" fn_sundry_name(misc_rcpdet.sundry_type, misc_rcpdet.sundry_code, '') AS sundry_name, " 
                +" misc_rcpdet.proj_code "
                + " FROM misc_rcpdet ,  " 
                +" accounts ,  " 
                +" ITEMSER WHERE ( misc_rcpdet.item_ser = itemser.item_ser (+)) " 
                +" AND ( misc_rcpdet.acct_code  = accounts.acct_code (+)) " 
                +" AND ( ( MISC_RCPDET.TRAN_ID  = ? ) ) ";
            
            pstmt2 = conn.prepareStatement( sql2 );
            
            for( int i = 0; i < tranIdArray.size(); i++ ){
                
                tranId = (String) tranIdArray.get(i);
                BaseLogger.log("3",getUserInfo(), null, "tranId--[" + tranId + "]" );
                
                // Running the locking select here holds the receipt row for the rest of the
                // transaction. If it returns no row, keyfld and netHdr keep their previous values.
                pstmt.setString(1, tranId);
                rs = pstmt.executeQuery();
                if( rs.next() ){
                    keyfld = checkNull( rs.getString("tran_id"));
                    netHdr = rs.getDouble("net_amt");
                }
                pstmt.clearParameters();
                BaseLogger.log("3",getUserInfo(), null, "keyfld--[" + keyfld + "]netHdr--[" + netHdr + "]");
                
                // A negative net amount stops posting with VTNET1 before any entry is written for
                // this receipt.
                if( netHdr < 0 ){
                    retString = itmDbAccess.getErrorString( "", "VTNET1",userId,"", conn);
                    return  retString;
                }
            
                pstmt1.setString(1, tranId );
                rs1 = pstmt1.executeQuery();
                
                // Dates are stored as Timestamps, amounts as Double (getDouble gives 0 for SQL
                // NULL) and strings through checkNull. Later casts such as (Double) and (String),
                // and calls such as trim(), therefore find non-null values, except for dates from
                // null columns.
                if( rs1.next() ){
                    hdrValues.put("tran_id" , checkNull(rs1.getString("tran_id")));
                    hdrValues.put("tran_date" , rs1.getTimestamp("tran_date"));
                    hdrValues.put("eff_date" , rs1.getTimestamp("eff_date"));
                    hdrValues.put("site_code" , checkNull(rs1.getString("site_code")));
                    hdrValues.put("fin_entity" , checkNull(rs1.getString("fin_entity")));
                    hdrValues.put("bank_code" , checkNull(rs1.getString("bank_code")));
                    hdrValues.put("rcp_mode" , checkNull(rs1.getString("rcp_mode")));
                    hdrValues.put("ref_no" , checkNull(rs1.getString("ref_no")));
                    hdrValues.put("ref_date" , rs1.getTimestamp("ref_date"));
                    hdrValues.put("dlv_mode" , checkNull(rs1.getString("dlv_mode")));
                    hdrValues.put("dlv_ref" , checkNull(rs1.getString("dlv_ref")));
                    hdrValues.put("party_bank_ref" , checkNull(rs1.getString("party_bank_ref")));
                    hdrValues.put("remarks" , checkNull(rs1.getString("remarks")));
                    hdrValues.put("curr_code" , checkNull(rs1.getString("curr_code")));
                    hdrValues.put("net_amt" , rs1.getDouble("net_amt"));
                    hdrValues.put("net_amt__bc" , rs1.getDouble("net_amt__bc"));
                    hdrValues.put("proj_code" , checkNull(rs1.getString("proj_code")));
                    hdrValues.put("anal_code" , checkNull(rs1.getString("anal_code")));
                    hdrValues.put("acct_code__bal" , checkNull(rs1.getString("acct_code__bal")));
                    hdrValues.put("cctr_code__bal" , checkNull(rs1.getString("cctr_code__bal")));
                    hdrValues.put("confirmed" , checkNull(rs1.getString("confirmed")));
                    hdrValues.put("conf_date" , rs1.getTimestamp("conf_date"));
                    hdrValues.put("emp_code__aprv" , checkNull(rs1.getString("emp_code__aprv")));
                    hdrValues.put("bank_name" , checkNull(rs1.getString("bank_name")));
                    hdrValues.put("site_a_descr" , checkNull(rs1.getString("site_a_descr")));
                    hdrValues.put("site_b_descr" , checkNull(rs1.getString("site_b_descr")));
                    // The select has two columns labelled descr, from accounts and from itemser.
                    // JDBC resolves a duplicate label to the first matching column, so this put
                    // and the one under item_ser both store the account description.
                    hdrValues.put("descr" , checkNull(rs1.getString("descr")));
                    hdrValues.put("exch_rate" , rs1.getDouble("exch_rate"));
                    hdrValues.put("tran_type" , checkNull(rs1.getString("tran_type")));
                    hdrValues.put("adj_amt" , rs1.getDouble("adj_amt"));
                    hdrValues.put("site_code__for" , checkNull(rs1.getString("site_code__for")));
                    hdrValues.put("sundry_type__for" , checkNull(rs1.getString("sundry_type__for")));
                    hdrValues.put("sundry_code__for" , checkNull(rs1.getString("sundry_code__for")));
                    hdrValues.put("acct_code__pay" , checkNull(rs1.getString("acct_code__pay")));
                    hdrValues.put("cctr_code__pay" , checkNull(rs1.getString("cctr_code__pay")));
                    hdrValues.put("acct_code__ar" , checkNull(rs1.getString("acct_code__ar")));
                    hdrValues.put("cctr_code__ar" , checkNull(rs1.getString("cctr_code__ar")));
                    hdrValues.put("tran_id__rcp" , checkNull(rs1.getString("tran_id__rcp")));
                    hdrValues.put("site_code__rcp" , checkNull(rs1.getString("site_code__rcp")));
                    hdrValues.put("descr" , checkNull(rs1.getString("descr")));
                    hdrValues.put("item_ser" , checkNull(rs1.getString("item_ser")));
                    hdrValues.put("edi_option" , checkNull(rs1.getString("edi_option")));
                    hdrValues.put("banktran_log_tran_id" , checkNull(rs1.getString("banktran_log_tran_id")));
                    hdrValues.put("amount" , rs1.getDouble("amount"));
                    hdrValues.put("tax_amt" , rs1.getDouble("tax_amt"));
                    hdrValues.put("tax_date" , rs1.getTimestamp("tax_date"));
                    hdrValues.put("entry_batch_no" , checkNull(rs1.getString("entry_batch_no")));
                    hdrValues.put("sundry_name" , checkNull(rs1.getString("sundry_name")));
                    hdrValues.put("diff_amt__exch" , rs1.getDouble("diff_amt__exch"));
                    hdrValues.put("acct_code__cf" , checkNull(rs1.getString("acct_code__cf")));
                    hdrValues.put("cctr_code__cf" , checkNull(rs1.getString("cctr_code__cf")));
                    
                }
                // Clearing the binding lets the same statement be rebound for the next id without
                // reparsing.
                pstmt1.clearParameters();
                
                pstmt2.setString(1, tranId );
                rs2 = pstmt2.executeQuery();

                // key is declared outside the receipt loop and incremented before each put, so the
                // first line is stored under 1. gbfPostMiscRcpHdr reads key 1 for the bank log,
                // and gbfPostMiscRcpDet walks the keys 1 to size.
                while( rs2.next() ){
                	// A fresh map per line is required. Reusing one map would make every key point
                	// at the same object, which would hold only the last line's values.
                	detValues=new HashMap();
                    key = key+1;
                    detValues.put("tran_id" , checkNull(rs2.getString("tran_id")));
                    detValues.put("line_no" , checkNull(rs2.getString("line_no")));
                    detValues.put("acct_code" , checkNull(rs2.getString("acct_code")));
                    detValues.put("cctr_code" , checkNull(rs2.getString("cctr_code")));
                    detValues.put("amount" , rs2.getDouble("amount"));
                    detValues.put("anal_code" , checkNull(rs2.getString("anal_code")));
                    detValues.put("emp_code" , checkNull(rs2.getString("emp_code")));
                    // As in the header, both descr columns resolve to the first one,
                    // accounts.descr, so this put and the later one store the same value.
                    detValues.put("descr" , checkNull(rs2.getString("descr")));
                    detValues.put("remarks" , checkNull(rs2.getString("remarks")));
                    detValues.put("sundry_type" , checkNull(rs2.getString("sundry_type")));
                    detValues.put("sundry_code" , checkNull(rs2.getString("sundry_code")));
                    detValues.put("item_ser" , checkNull(rs2.getString("item_ser")));
                    detValues.put("descr" , checkNull(rs2.getString("descr")));
                    detValues.put("tax_class" , checkNull(rs2.getString("tax_class")));
                    detValues.put("tax_chap" , checkNull(rs2.getString("tax_chap")));
                    detValues.put("tax_env" , checkNull(rs2.getString("tax_env")));
                    detValues.put("tax_amt" , rs2.getDouble("tax_amt"));
                    detValues.put("net_amt" , rs2.getDouble("net_amt"));
                    detValues.put("sundry_name" , checkNull(rs2.getString("sundry_name")));
                    detValues.put("proj_code" , checkNull(rs2.getString("proj_code")));
                    detailRows.put(key, detValues);
                }
                pstmt2.clearParameters();
                
                BaseLogger.log("3", getUserInfo(), null, "detailRows---["+detailRows+"]");
                
                // Posting runs inside the loop while the receipt row is still locked. The result
                // overwrites retString, so only the last receipt's outcome is returned.
                retString = gbfPostMiscRcp(hdrValues,detailRows,conn);
                BaseLogger.log("3", getUserInfo(), null, "retString-[gbfPostMiscRcp]-["+retString+"]");
            }
            // These closes run only on normal completion. The finally block repeats them on the
            // same objects, which JDBC treats as a no-op.
            closeResource( rs,pstmt );
            closeResource( rs1,pstmt1 );
            closeResource( rs2,pstmt2 );
            
        } catch (Exception e) {
            // The rollback undoes every write made on conn so far, not just this method's, before
            // the exception is wrapped.
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception in gbfRetrieveMiscRcp ----[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException( e );
        }finally{
            try {
                if( rs != null ){
                    rs.close();
                    rs = null;
                }
                if( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
                if( rs1 != null ){
                    rs1.close();
                    rs1 = null;
                }
                if( pstmt1 != null ){
                    pstmt1.close();
                    pstmt1 = null;
                }
                if( rs2 != null ){
                    rs2.close();
                    rs2 = null;
                }
                if( pstmt2 != null ){
                    pstmt2.close();
                    pstmt2 = null;
                }
                    
            } catch (Exception e) {
                conn.rollback();
                BaseLogger.log("3", getUserInfo(), null, "Exception in gbfRetrieveMiscRcp ----[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException( e );
            }
            genericUtility = null;
            itmDbAccess = null;
        }
        return retString;
    }

    /**
     * Posts one receipt in a fixed order: header entries, then line entries, then an optional call
     * to checkGlTranDrCr with series M-RCP and the tran id, then the payable adjustments. Each
     * step runs only when the previous one returned null or an empty string. The result is the
     * first such message, or otherwise the result of gbfPostRcpPayDet.
     */
    public String gbfPostMiscRcp(HashMap hdrMap,HashMap detMap,Connection conn)throws ITMException, SQLException{
        
        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostMiscRcp (HashMap hdrMap,HashMap detMap,Connection conn) method." );

        String retString = "", tranId = "", postOnline = "";
        
        HashMap headerMap = null;
        HashMap detailMap = null;
        FinCommon finCommon = null;
        
        try {
            finCommon = new FinCommon();
            
            headerMap = hdrMap;
            detailMap = detMap;
            
            tranId = (String)headerMap.get("tran_id");
            BaseLogger.log("3", getUserInfo(), null, "tranId--[" + tranId + "]" );
            
            // Header posting comes first and sets confirmed = 'Y' on misc_receipt. An error from
            // it skips all line posting.
            retString = gbfPostMiscRcpHdr( headerMap,detailMap,conn );
            BaseLogger.log("3", getUserInfo(), null, "retString -from header posting-[" + retString + "]" );
            if (retString !=null && retString.trim().length() >0){
                return retString;
            }
            retString = gbfPostMiscRcpDet(headerMap,detailMap,conn);
            BaseLogger.log("3", getUserInfo(), null, "retString -from detail posting-[" + retString + "]" );
            if (retString !=null && retString.trim().length() >0){
                return retString;
            }
            
            // The parameter is read with the fixed key 999999. Any value other than Y, case
            // ignored, skips checkGlTranDrCr, and retString stays as line posting left it.
            postOnline = finCommon.getFinparams("999999" ,"POST_ON_LINE" ,conn );
            BaseLogger.log("3", getUserInfo(), null, "postOnline--[" + postOnline + "]");
            
            if("Y".equalsIgnoreCase(postOnline)){
                retString = finCommon.checkGlTranDrCr("M-RCP" ,tranId , conn );
                BaseLogger.log("3", getUserInfo(), null, "Returning from checkGlTranDrCr--[" + retString + "]");
            }
            
            
            if (retString !=null && retString.trim().length() >0){
                return retString;
            }
            // Payable adjustments run last, after every GL entry of the receipt is written. Their
            // result becomes this method's result.
            retString = gbfPostRcpPayDet(tranId,conn);
            BaseLogger.log("3", getUserInfo(), null, "retString--gbfPostRcpPayDet[" + retString + "]" );
            
        }catch( Exception e ){
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception in gbfPostMiscRcp--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
            
        }finally{

            finCommon = null;
        }
        return retString;
    }
    
    /**
     * Writes the header-level entries of one receipt, each with reference type F, series M-RCP and
     * the receipt id. It makes a GL debit and a sundry-balance debit of net_amt to acct_code__bal
     * with sundry type B and the bank code, a GL entry for any exchange difference, and a bank log
     * row of type R. It then sets the confirmation flag and, for an inter-site receipt, adds
     * receivable pairs. The first non-empty FinCommon result or lookup message is returned, and
     * rollback is left to the caller.
     */
    public String gbfPostMiscRcpHdr(HashMap hdrData ,HashMap detData , Connection conn )throws ITMException, SQLException{
        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostMiscRcpHdr(HashMap hdrData,HashMap detData,Connection conn) method." );

        String retString = "", site = "", siteFor = "", confirmed = "";
        String tranId = "";
        
        HashMap tranHdrMap = null;
        HashMap tranDetMap = null;
        HashMap glTrace = null;
        HashMap sundryBal = null;
        HashMap bankTranLog = null;
        
        double drAmt = 0.0, diffAmtExch = 0.0;
        String cctrCodeCf = "";
        
        Timestamp today = null;
        
        ITMDBAccessEJB itmDbAccess = null;
        FinCommon finCommon = null;
        
        String sql = "";
        
        PreparedStatement pstmt = null;
        int count = 0;
        
        try {
            
            itmDbAccess = new ITMDBAccessEJB();
            finCommon = new FinCommon();
            
            tranHdrMap = hdrData;
            tranDetMap = detData;
            
            glTrace = new HashMap();
            sundryBal = new HashMap();
            bankTranLog = new HashMap();
            
            today = new Timestamp( System.currentTimeMillis());
            
            // An empty map means the header query found no row, for example when the bank, site or
            // balance-account join failed.
            if( tranHdrMap.size() == 0 ){
                retString = itmDbAccess.getErrorString("", "VTIMPNOREC", userId, "", conn);
                return retString;
            }
            
            // net_amt was stored as a Double by gbfRetrieveMiscRcp, so the cast succeeds. The map
            // is filled again below, so this first put only serves the sign check.
            glTrace.put("dr_amt", tranHdrMap.get("net_amt"));
            drAmt = (Double) glTrace.get("dr_amt");
            BaseLogger.log("3", getUserInfo(), null, "drAmt--[" + drAmt + "]" );
            
            // A negative net amount is rejected with VTAMT1 before anything is written. Zero
            // passes and is posted as a zero debit.
            if(  drAmt < 0 ){
                retString = itmDbAccess.getErrorString("net_amt","VTAMT1", userId,"",conn);
                return retString;
                
            }else{
                site = (String) tranHdrMap.get("site_code");
                siteFor = (String) tranHdrMap.get("site_code__for");
                // trim() needs non-null values; checkNull in gbfRetrieveMiscRcp already turned
                // null columns into empty strings.
                site = site.trim();
                siteFor = siteFor.trim();
                
                glTrace.put("tran_date", tranHdrMap.get("tran_date"));
                glTrace.put("eff_date", tranHdrMap.get("eff_date"));
                glTrace.put("fin_entity", tranHdrMap.get( "fin_entity" ));
                glTrace.put("site_code", tranHdrMap.get( "site_code" ));
                glTrace.put("sundry_type", "B");
                glTrace.put("sundry_code", tranHdrMap.get( "bank_code" ));
                glTrace.put("acct_code", tranHdrMap.get( "acct_code__bal" ));
                glTrace.put("cctr_code", tranHdrMap.get("cctr_code__bal" ));
                glTrace.put("emp_code", "" );
                glTrace.put("anal_code", tranHdrMap.get( "anal_code" ));
                glTrace.put("curr_code", tranHdrMap.get("curr_code" ));
                glTrace.put("exch_rate", tranHdrMap.get("exch_rate" ));
                glTrace.put("dr_amt", tranHdrMap.get( "net_amt" ));
                glTrace.put("cr_amt", 0.0 );
                glTrace.put("ref_type", "F" );
                glTrace.put("ref_ser", "M-RCP" );
                glTrace.put("ref_id", tranHdrMap.get( "tran_id" ));
                glTrace.put("remarks", tranHdrMap.get("remarks"));
                glTrace.put("proj_code", tranHdrMap.get("proj_code" ));
                
                retString = finCommon.glTraceUpdate(glTrace, conn);
                BaseLogger.log("3", getUserInfo(), null, "retString--[" + retString + "]" );
                if (retString != null && retString.trim().length()>0){
                    return retString;
                }
                
                // diff_amt__exch is never null here, because getDouble gives 0 for SQL NULL. A
                // non-zero difference goes to acct_code__cf with sundry type O and exchange rate
                // 1. A positive value is debited and a negative one is credited as its magnitude:
                // -25.50 gives dr 0 and cr 25.50.
                diffAmtExch = (Double) tranHdrMap.get("diff_amt__exch");
                if (diffAmtExch != 0.0){
                    glTrace = new HashMap();
                
                    glTrace.put("tran_date", tranHdrMap.get("tran_date"));
                    glTrace.put("eff_date", tranHdrMap.get("eff_date"));
                    glTrace.put("fin_entity", tranHdrMap.get( "fin_entity" ));
                    glTrace.put("site_code", tranHdrMap.get( "site_code" ));
                    glTrace.put("sundry_type", "O");
                    glTrace.put("sundry_code", " ");
                    glTrace.put("acct_code", tranHdrMap.get("acct_code__cf" ));
                    glTrace.put("acct_code", tranHdrMap.get("acct_code__cf" ));

                    cctrCodeCf = (String) tranHdrMap.get("cctr_code__cf");
                    glTrace.put("cctr_code", cctrCodeCf );
                    glTrace.put("emp_code", null );
                    glTrace.put("anal_code", null );
                    glTrace.put("curr_code", tranHdrMap.get("curr_code" ));
                    glTrace.put("exch_rate", 1 );
                    if (diffAmtExch > 0 ){
                        glTrace.put("dr_amt", diffAmtExch);
                        glTrace.put("cr_amt", 0.0);
                    }else{
                        glTrace.put("dr_amt", 0.0);
                        glTrace.put("cr_amt", (0.0 - diffAmtExch));
                    }
                    glTrace.put("ref_type", "F" );
                    glTrace.put("ref_ser", "M-RCP" );
                    glTrace.put("ref_id", tranHdrMap.get( "tran_id" ));
                    glTrace.put("remarks", tranHdrMap.get("remarks"));

                    retString = finCommon.glTraceUpdate( glTrace,conn );
                    BaseLogger.log("3", getUserInfo(), null, "retString--[" + retString + "]" );
                    BaseLogger.log("3", getUserInfo(), null, "glTrace@@@@[" + glTrace + "]" );
                    if (retString != null && retString.trim().length()>0){
                       return retString;
                    }
                }
                // Mirrors the first GL entry in the sundry balance: bank sundry type B, account
                // acct_code__bal, dr net_amt and no advance amount.
                sundryBal.put("tran_date", tranHdrMap.get("tran_date"));
                sundryBal.put("eff_date", tranHdrMap.get("eff_date") );
                sundryBal.put("fin_entity", tranHdrMap.get("fin_entity" ));
                sundryBal.put("site_code", tranHdrMap.get("site_code" ));
                sundryBal.put("sundry_type", "B");
                sundryBal.put("sundry_code", tranHdrMap.get("bank_code" ));
                sundryBal.put("acct_code", tranHdrMap.get("acct_code__bal" ));
                sundryBal.put("cctr_code", tranHdrMap.get("cctr_code__bal" ));

                sundryBal.put("curr_code", tranHdrMap.get("curr_code" ));
                sundryBal.put("exch_rate", tranHdrMap.get("exch_rate" ));
                sundryBal.put("dr_amt", tranHdrMap.get("net_amt" ));
                sundryBal.put("cr_amt", 0.00 );
                sundryBal.put("adv_amt", 0.00);
                sundryBal.put("contact_code", "" );

                retString = finCommon.gbf_sundrybal_upd(sundryBal, conn );
                BaseLogger.log("3", getUserInfo(), null, "retString--[gbf_acctbal_upd][" + retString + "retString" );
                if (retString != null && retString.trim().length()>0){
                    return retString;
                }
                // Bank log row of type R for net_amt, with due_date set to the transaction date
                // and the batch number carried over from the header.
                bankTranLog.put("tran_date", tranHdrMap.get("tran_date" ));
                bankTranLog.put("tran_ser", "M-RCP" );
                bankTranLog.put("tran_no", tranHdrMap.get( "tran_id" ));
                bankTranLog.put("bank_code", tranHdrMap.get( "bank_code" ));
                bankTranLog.put("ref_no", tranHdrMap.get( "ref_no"));
                bankTranLog.put("ref_date", tranHdrMap.get( "ref_date" ));
                bankTranLog.put("ref_mode", tranHdrMap.get( "rcp_mode" ));
                bankTranLog.put("amount", tranHdrMap.get( "net_amt"));
                bankTranLog.put("tran_type", "R");
                bankTranLog.put("site_code", tranHdrMap.get( "site_code" ));
                bankTranLog.put("acct_code", tranHdrMap.get("acct_code__bal"));
                bankTranLog.put("cctr_code", tranHdrMap.get("cctr_code__bal" ));
                // This requires at least one detail line. With none, tranDetMap.get(1) is null and
                // the call on it throws; the catch then rolls back and throws ITMException.
                bankTranLog.put("sundry_type", ((HashMap) tranDetMap.get(1)).get("sundry_type"));
                bankTranLog.put("sundry_code", ((HashMap) tranDetMap.get(1)).get("sundry_code"));
                bankTranLog.put("remarks", tranHdrMap.get( "remarks" ));
                bankTranLog.put("due_date", tranHdrMap.get( "tran_date"));
                bankTranLog.put("exch_rate", tranHdrMap.get( "exch_rate" ));
                bankTranLog.put("entry_batch_no", tranHdrMap.get("entry_batch_no" ));

                retString = finCommon.bankTranLogUpdate(bankTranLog, "", conn);
                BaseLogger.log("3", getUserInfo(), null, "retString--[bankTranLogUpdate][" + retString + "]" );
                if (retString != null && retString.trim().length()>0){
                    return retString;
                }
                
                confirmed = (String) tranHdrMap.get("confirmed");
                BaseLogger.log("3", getUserInfo(), null, "confirmed--[" + confirmed + "]" );

                BaseLogger.log("3", getUserInfo(), null, "glTrace--[" + glTrace + "]" );
                
                // Only receipts with confirmed = 'N' reach this point, so the flag is normally
                // written. The id is taken from ref_id, which every GL map built above sets to
                // tran_id. conf_date is the time this method started.
                if (!"Y".equalsIgnoreCase(confirmed)){
                    tranId = (String) glTrace.get("ref_id");
                    BaseLogger.log("3", getUserInfo(), null, "tranId--["+tranId+"]" );
                    BaseLogger.log("3", getUserInfo(), null, "tranId----["+tranId+"]" );

                    BaseLogger.log("3", getUserInfo(), null, "tranHdrMap---["+tranHdrMap+"]" );

                    sql = "update misc_receipt set confirmed = 'Y', conf_date = ?,"
                        +"	emp_code__aprv = ? where tran_id = ?";
                    pstmt = conn.prepareStatement( sql );
                    pstmt.setTimestamp(1, today);
                    pstmt.setString(2, loginEmpCode );
                    pstmt.setString(3, tranId );
                    count = pstmt.executeUpdate();
                    closeResource( pstmt );
                    
                    // Exactly one misc_receipt row must change; any other count returns DS000NR
                    // with the earlier entries still pending for the caller to roll back.
                    if (count != 1) {
                        retString = itmDbAccess.getErrorString( "", "DS000NR",userId,"",conn);
                        return retString;
                    }
                }
                
                // Inter-site case. It runs only when site_code__for is non-empty and differs from
                // site_code, case ignored. It posts, in order, a GL debit, a sundry-balance debit,
                // a GL credit and a sundry-balance credit of net_amt to acct_code__ar for the
                // for-sundry, all under the receipt's own site_code. For net 1000 the receivable
                // gets dr 1000 and then cr 1000 in both places.
                if (!site.equalsIgnoreCase(siteFor) && siteFor != null && siteFor.trim().length() >0){
                    glTrace = new HashMap();
                    glTrace.put("tran_date", tranHdrMap.get("tran_date" ));
                    glTrace.put("eff_date", tranHdrMap.get("eff_date" ));
                    glTrace.put("fin_entity", tranHdrMap.get("fin_entity" ));
                    glTrace.put("site_code", tranHdrMap.get("site_code" ));
                    glTrace.put("sundry_type", tranHdrMap.get("sundry_type__for"));
                    glTrace.put("sundry_code", tranHdrMap.get("sundry_code__for"));
                    glTrace.put("acct_code", tranHdrMap.get("acct_code__ar" ));
                    glTrace.put("cctr_code", tranHdrMap.get("cctr_code__ar" ));
                    glTrace.put("emp_code", null );
                    glTrace.put("anal_code", tranHdrMap.get("anal_code" ));
                    glTrace.put("curr_code", tranHdrMap.get("curr_code" ));
                    glTrace.put("exch_rate", tranHdrMap.get("exch_rate" ));
                    glTrace.put("dr_amt", tranHdrMap.get("net_amt" ));
                    glTrace.put("cr_amt", 0.0 );
                    glTrace.put("ref_type", "F" );
                    glTrace.put("ref_ser", "M-RCP" );
                    glTrace.put("ref_id", tranHdrMap.get("tran_id" ));
                    glTrace.put("remarks", tranHdrMap.get("remarks" ));

                    retString = finCommon.glTraceUpdate(glTrace, conn);
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                    sundryBal = new HashMap();
                    sundryBal.put("tran_date", tranHdrMap.get("tran_date" ));
                    sundryBal.put("eff_date", tranHdrMap.get("eff_date" ));
                    sundryBal.put("fin_entity", tranHdrMap.get("fin_entity" ));
                    sundryBal.put("site_code", tranHdrMap.get("site_code" ));
                    sundryBal.put("sundry_type", tranHdrMap.get("sundry_type__for"));
                    sundryBal.put("sundry_code", tranHdrMap.get("sundry_code__for"));
                    sundryBal.put("acct_code", tranHdrMap.get( "acct_code__ar" ));
                    sundryBal.put("cctr_code", tranHdrMap.get( "cctr_code__ar" ));
                    sundryBal.put("curr_code", tranHdrMap.get("curr_code" ));
                    sundryBal.put("exch_rate", tranHdrMap.get("exch_rate" ));
                    sundryBal.put("dr_amt", tranHdrMap.get("net_amt" ));
                    sundryBal.put("cr_amt", 0.0 );
                    sundryBal.put("adv_amt", 0.0 );
                    sundryBal.put("contact_code", " " );

                    retString = finCommon.gbf_sundrybal_upd(sundryBal, conn );
                    System.err.println("retString--["+retString+"]");
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                    
                    glTrace = new HashMap();
                    glTrace.put("tran_date", tranHdrMap.get("tran_date" ));
                    glTrace.put("eff_date", tranHdrMap.get("eff_date" ));
                    glTrace.put( "fin_entity", tranHdrMap.get("fin_entity" ));
                    glTrace.put("site_code", tranHdrMap.get("site_code" ));
                    glTrace.put("sundry_type", tranHdrMap.get("sundry_type__for"));
                    glTrace.put("sundry_code", tranHdrMap.get("sundry_code__for"));
                    glTrace.put("acct_code", tranHdrMap.get( "acct_code__ar" ));
                    glTrace.put("cctr_code", tranHdrMap.get( "cctr_code__ar" ));
                    glTrace.put("emp_code", null );
                    glTrace.put("anal_code", tranHdrMap.get( "anal_code" ));
                    glTrace.put("curr_code", tranHdrMap.get( "curr_code" ));
                    glTrace.put("exch_rate", tranHdrMap.get( "exch_rate" ));
                    glTrace.put("dr_amt", 0.0 );
                    glTrace.put("cr_amt",  tranHdrMap.get("net_amt" ));
                    glTrace.put("ref_type", "F" );
                    glTrace.put("ref_ser", "M-RCP" );
                    glTrace.put("ref_id",  tranHdrMap.get( "tran_id" ));
                    glTrace.put("remarks",  tranHdrMap.get( "remarks" ));

                    retString = finCommon.glTraceUpdate(glTrace, conn);
                    
                    System.err.println("retString--["+retString+"]");
                    
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                    
                    sundryBal = new HashMap();
                    sundryBal.put("tran_date", tranHdrMap.get("tran_date" ));
                    sundryBal.put("eff_date", tranHdrMap.get("eff_date" ));
                    sundryBal.put("fin_entity", tranHdrMap.get("fin_entity" ));
                    sundryBal.put("site_code", tranHdrMap.get("site_code" ));
                    sundryBal.put("sundry_type", tranHdrMap.get("sundry_type__for"));
                    sundryBal.put("sundry_code", tranHdrMap.get("sundry_code__for"));
                    sundryBal.put("acct_code", tranHdrMap.get("acct_code__ar" ));
                    sundryBal.put("cctr_code", tranHdrMap.get("cctr_code__ar" ));
                    sundryBal.put("curr_code", tranHdrMap.get("curr_code" ));
                    sundryBal.put("exch_rate", tranHdrMap.get("exch_rate" ));
                    sundryBal.put("dr_amt", 0.0 );
                    sundryBal.put("cr_amt", tranHdrMap.get("net_amt" ));
                    sundryBal.put("adv_amt", 0.0 );
                    sundryBal.put("contact_code", " " );
                    retString = finCommon.gbf_sundrybal_upd(sundryBal, conn);
                    System.err.println("retString--["+retString+"]");
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                }
            }
        }catch( Exception e ){
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception in gbfPostMiscRcpHdr--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
        }finally{
            try {
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception e) {
                conn.rollback();
                BaseLogger.log("3", getUserInfo(), null, "Exception in gbfPostMiscRcpHdr--[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException(e);
            }
        }
        return retString;
    }

    /**
     * Posts each detail line in key order 1 to size. Per line it writes the principal GL entry,
     * either split across the payable trace adjustments or as one entry for the line amount. It
     * then writes a sundry-balance entry unless the sundry type is O, one GL entry per tax group
     * from taxtran, and one per recovery-account group. Throughout, a positive amount is credited
     * and a negative one is debited as its magnitude.
     */
    public String gbfPostMiscRcpDet(HashMap hdrData, HashMap detData, Connection conn) throws ITMException, SQLException{
        
        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostMiscRcpDet(HashMap hdrData,HashMap detData,Connection conn) method.");
        
        String retString = "", headerTranId = "", remarks = "", sundryType = "";
        String contactCode = "", lineNo = "", refId = "";
        String acctCode = "", cctrCode = "", tranType = "";
        String taxRecoCctr = "", taxRecoAcct = "", acctCodeReco = "", cctrCodeReco = "";
        double recoAmount=0.0, amount=0.0, exchRate = 0.0, adjAmt = 0.0, totAdjAmt = 0.0;
        double taxAmt = 0.0, recoAmt = 0.0;
        
        ITMDBAccessEJB itmDbAccess = null;
        FinCommon fincommon = null;
        UtilMethods utilMethod = null;
        
        HashMap headerMap = null;
        HashMap<Integer, Object> detailMap = null;
        HashMap detailRow = null;
        HashMap glTrace = null;
        HashMap sundryBal = null;
        HashMap bankTranLog = null;
        
        String sql = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String sql1 = "";
        
        PreparedStatement pstmt1 = null;
        ResultSet rs1 = null;
        
        String sql2 = "";
        
        PreparedStatement pstmt2 = null;
        ResultSet rs2 = null;
        
        int count = 0;
        
        try {
            
            itmDbAccess = new ITMDBAccessEJB();
            fincommon = new FinCommon();
            utilMethod = new UtilMethods();
            
            headerMap = hdrData;
            detailMap = detData;
            detailRow = new HashMap();

            glTrace = new HashMap();
            sundryBal = new HashMap();
            bankTranLog = new HashMap();

            BaseLogger.log("3", getUserInfo(), null, "Inside try block" );
            
            // Reads the adjustments recorded against this receipt in misc_pay_rcp_trace. A null
            // exchange rate reads as 1 and a null adj_amt as 0. The query is bound with the header
            // id, so every detail line re-reads the same trace rows.
            sql = "select (case when exch_rate is null then 1 else exch_rate end ) as exch_rate,(case when adj_amt is null then 0 else adj_amt end) as adj_amt from misc_pay_rcp_trace"
                    +"\n\twhere tran_id__rcp = ?";
            pstmt = conn.prepareStatement( sql );
            BaseLogger.log("3", getUserInfo(), null, "detailMap--["+detailMap+"]detailMap length ----["+ detailMap.size()+"]" );
            // The loop index i is not used for lookup. count, starting at 1, is the map key,
            // matching the numbering in gbfRetrieveMiscRcp, so the keys must run from 1 to size
            // without gaps.
            for( Integer i = 0; i < detailMap.size(); i++ ){
                count ++;
                BaseLogger.log("3", getUserInfo(), null, "count--["+count+"]" );

                detailRow = (HashMap) detailMap.get(count);
                BaseLogger.log("3", getUserInfo(), null, "detailRow---["+detailRow+"]" );
                
                headerTranId = (String) headerMap.get("tran_id");
                // amount is reloaded from the header for every line, because the sundry-balance
                // step below overwrites it with the line amount.
                amount = (Double) headerMap.get("amount");
                
                BaseLogger.log("3", getUserInfo(), null, "headerTranId--["+headerTranId+"]amount--["+amount+"]" );

                pstmt.setString( 1 , headerTranId );
                rs = pstmt.executeQuery();
                
                // The trace split applies only when at least one trace row exists and the header
                // amount is positive; otherwise the else branch posts the line amount as one
                // entry. rs.next() is evaluated first, so the cursor already stands on the first
                // trace row when the do-while starts.
                if( rs.next() && amount > 0 ){
                    BaseLogger.log("3", getUserInfo(), null, "Inside rs.next() condition" );
                    // Reset for each line, so the remainder below counts only adjustments posted
                    // for this line.
                    totAdjAmt = 0.0;

                    do {
                        exchRate = rs.getDouble("exch_rate");
                        adjAmt = rs.getDouble("adj_amt");
                        
                        // Each trace row with a positive adjustment becomes one GL entry on the
                        // line's account, at that row's exchange rate. The entry is a credit when
                        // the line amount is positive and a debit otherwise. Rows with zero
                        // adjustment are skipped and add nothing to totAdjAmt. glTrace is reused,
                        // so every key is set again each time.
                        if (adjAmt > 0.00){
                            glTrace.put("exch_rate", exchRate);
                            if ((Double) detailRow.get("amount") > 0) {
                                glTrace.put("dr_amt", 0.0);
                                glTrace.put("cr_amt", adjAmt );
                            }else{
                                glTrace.put("dr_amt", adjAmt );
                                glTrace.put("cr_amt", 0.0);
                            }
                            
                            totAdjAmt = totAdjAmt + adjAmt;
                            glTrace.put("tran_date", headerMap.get( "tran_date" ));
                            glTrace.put("eff_date", headerMap.get( "eff_date" ));
                            glTrace.put("fin_entity", headerMap.get( "fin_entity" ));
                            glTrace.put("site_code", headerMap.get( "site_code" ));
                            glTrace.put("sundry_type", detailRow.get("sundry_type"));
                            glTrace.put("sundry_code", detailRow.get("sundry_code"));
                            glTrace.put("acct_code", detailRow.get( "acct_code" ));
                            glTrace.put("cctr_code", detailRow.get( "cctr_code" ));
                            glTrace.put("emp_code", detailRow.get( "emp_code" ));
                            glTrace.put("anal_code", detailRow.get( "anal_code" ));
                            glTrace.put("curr_code", headerMap.get( "curr_code" ));
                            glTrace.put("proj_code", detailRow.get("proj_code" ));
                            glTrace.put("ref_type", "F" );
                            glTrace.put("ref_ser", "M-RCP" );
                            glTrace.put("ref_id", headerMap.get( "tran_id" ));
                            remarks = (String) detailRow.get("remarks");
                            if( remarks != null && remarks.trim().length() != 0 ){
                                glTrace.put( "remarks", detailRow.get( "remarks" ));
                            }else{
                                glTrace.put( "remarks", headerMap.get( "remarks" ));
                            }
                            
                            retString = fincommon.glTraceUpdate( glTrace, conn );
                            BaseLogger.log("3", getUserInfo(), null, "retString--["+retString+"]" );
                            if (retString != null && retString.trim().length()>0){
                                return retString;
                            }
                        }
                    } while (rs.next());

                        // Any part of the header amount not covered by the adjustments is posted
                        // at the header exchange rate. Amount 1000 with adjustments of 600 gives
                        // cr 400. Amount 500 with adjustments of 700 gives a remainder of -200,
                        // posted as dr 200.
                        if (totAdjAmt != amount) {
                            glTrace = new HashMap();
                            if (amount-totAdjAmt > 0 ){
                                glTrace.put("dr_amt", 0.0);
                                glTrace.put("cr_amt", ( amount-totAdjAmt));
                            }else{
                                glTrace.put("dr_amt", (0.0 - ( amount-totAdjAmt)));
                                glTrace.put("cr_amt", 0.0);
                            }

                            glTrace.put("exch_rate", headerMap.get("exch_rate"));
                            glTrace.put("tran_date", headerMap.get("tran_date"));
                            glTrace.put("eff_date", headerMap.get("eff_date"));
                            glTrace.put("fin_entity", headerMap.get("fin_entity"));
                            glTrace.put("site_code", headerMap.get("site_code"));
                            glTrace.put("sundry_type", detailRow.get("sundry_type"));
                            glTrace.put("sundry_code", detailRow.get("sundry_code"));
                            glTrace.put("acct_code", detailRow.get("acct_code"));
                            glTrace.put("cctr_code", detailRow.get("cctr_code"));
                            glTrace.put("emp_code", detailRow.get("emp_code"));
                            glTrace.put("anal_code", detailRow.get("anal_code"));
                            glTrace.put("curr_code", headerMap.get("curr_code"));
                            glTrace.put("proj_code", detailRow.get("proj_code"));
                            glTrace.put("ref_type", "F");
                            glTrace.put("ref_ser", "M-RCP");
                            glTrace.put("ref_id", headerMap.get("tran_id"));
                            glTrace.put("proj_code", detailRow.get("proj_code"));
                            remarks = (String) detailRow.get("remarks");
                            
                            if(remarks != null && remarks.trim().length() != 0) {
                                glTrace.put( "remarks", detailRow.get( "remarks" ));
                            }else{
                                glTrace.put( "remarks", headerMap.get( "remarks" ));
                            }
                            
                            retString = fincommon.glTraceUpdate( glTrace, conn );
                            BaseLogger.log("3", getUserInfo(), null, "retString--["+retString+"]" );
                            if (retString != null && retString.trim().length()>0){
                                // break leaves the detail-line loop, not just this branch. The
                                // message in retString is then returned after the statements are
                                // closed.
                                break;
                            }
                        }
                    pstmt.clearParameters();
                    BaseLogger.log("3", getUserInfo(), null, "End of else" );
                }else{
                    
                    BaseLogger.log("3", getUserInfo(), null, "Inside else condition" );
                    glTrace = new HashMap();
                    
                    // Single entry for the line. Amount 250 gives cr 250, amount -150 gives dr
                    // 150, and 0 gives dr 0.
                    if( (Double) detailRow.get("amount") > 0 ){
                        glTrace.put("dr_amt", 0.0);
                        glTrace.put("cr_amt", detailRow.get("amount"));
                    }else{
                        glTrace.put("dr_amt", ( 0.0 - (Double) detailRow.get("amount")));
                        glTrace.put("cr_amt", 0.0);
                    }
                    
                    glTrace.put("exch_rate", headerMap.get("exch_rate" ));
                    glTrace.put("tran_date", headerMap.get("tran_date" ));
                    glTrace.put("eff_date", headerMap.get("eff_date" ));
                    glTrace.put("fin_entity", headerMap.get("fin_entity" ));
                    glTrace.put("site_code", headerMap.get("site_code" ));
                    glTrace.put("sundry_type", detailRow.get("sundry_type"));
                    glTrace.put("sundry_code", detailRow.get("sundry_code"));
                    glTrace.put("acct_code", detailRow.get("acct_code"));
                    glTrace.put("cctr_code", detailRow.get("cctr_code"));
                    glTrace.put("emp_code", detailRow.get("emp_code"));
                    glTrace.put("anal_code", detailRow.get("anal_code"));
                    glTrace.put("curr_code", headerMap.get("curr_code"));
                    glTrace.put("proj_code", detailRow.get("proj_code"));
                    glTrace.put("ref_type", "F");
                    glTrace.put("ref_ser", "M-RCP" );
                    glTrace.put("ref_id", headerMap.get("tran_id"));
                    // Blank line remarks fall back to the header remarks, here and in both trace
                    // branches above.
                    remarks = checkNull( (String) detailRow.get("remarks"));

                    if(remarks != null && remarks.trim().length() != 0) {
                        glTrace.put("remarks", detailRow.get("remarks"));
                    }else{
                        glTrace.put("remarks", headerMap.get("remarks"));
                    }
                    
                    retString = fincommon.glTraceUpdate( glTrace, conn );
                    BaseLogger.log("3", getUserInfo(), null, "retString--["+retString+"]" );
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                    BaseLogger.log("3", getUserInfo(), null, "End of else condition....................." );
                }
                
                // The sundry type is read from the last GL map built for this line, which carries
                // the line's sundry_type. Lines of type O get no sundry-balance entry.
                sundryType = (String) glTrace.get("sundry_type");
                BaseLogger.log("3", getUserInfo(), null, "sundryType--["+sundryType+"]" );

                if (!"O".equalsIgnoreCase(sundryType)){
                    BaseLogger.log("3", getUserInfo(), null, "Inside !(\"O\".equalsIgnoreCase(sundryType))" );

                    sundryBal = new HashMap();
                    sundryBal.put("tran_date", headerMap.get("tran_date"));
                    sundryBal.put("eff_date", headerMap.get("eff_date"));
                    sundryBal.put("fin_entity", headerMap.get("fin_entity"));
                    sundryBal.put("site_code", headerMap.get("site_code"));
                    sundryBal.put("sundry_type", detailRow.get("sundry_type"));
                    sundryBal.put("sundry_code", detailRow.get("sundry_code"));
                    sundryBal.put("acct_code", detailRow.get("acct_code"));
                    sundryBal.put("cctr_code", detailRow.get("cctr_code"));
                    sundryBal.put("curr_code", headerMap.get("curr_code"));
                    sundryBal.put("exch_rate", headerMap.get("exch_rate"));
                    // amount now holds the line amount rather than the header amount. A positive
                    // value is credited and a negative one debited as its magnitude, with the
                    // advance amount fixed at 0.
                    amount = 0.0;
                    amount = (Double) detailRow.get("amount");
                    if(amount > 0){
                        sundryBal.put("dr_amt", 0.0);
                        sundryBal.put("cr_amt", amount);
                    }else{
                        sundryBal.put("dr_amt", 0.0-amount);
                        sundryBal.put("cr_amt", 0.0);
                    }
                    sundryBal.put("adv_amt", 0.0 );
                    // The contact code is looked up from the line's own sundry type and code
                    // before the balance update.
                    contactCode = fincommon.getContactCode( (String)sundryBal.get("sundry_type"),(String)sundryBal.get("sundry_code"), conn);
                    sundryBal.put("contact_code", contactCode );
                    retString = fincommon.gbf_sundrybal_upd( sundryBal, conn );
                    BaseLogger.log("3", getUserInfo(), null, "retString--@@@@@@["+retString+"]" );
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                }
                
                // The trimmed line number gets a three-space prefix and is cut with right(..., 3).
                // That same value is bound as line_no in both taxtran queries below.
                lineNo = (String) detailRow.get("line_no");
                lineNo = utilMethod.right("   "+ lineNo.trim(),3);
                refId = (String) glTrace.get("ref_id");
                
                // Tax rows of this line, grouped by account and cost centre and skipping rows with
                // effect N; null sums read as 0. A line without tax rows skips both tax and
                // recovery posting, because the recovery code sits inside the if below.
                sql1 = "SELECT  (CASE WHEN SUM(tax_amt) IS NULL"
                +"   THEN 0"
                +"   ELSE SUM(tax_amt) END) as tax_amt, "
                +"    acct_code, "
                +" cctr_code,"
                +"CASE WHEN SUM(reco_amount) IS NULL "
                +" THEN 0"
                +"   ELSE SUM(reco_amount) END as reco_amount "
                +"      FROM taxtran"
                +" WHERE tran_code = 'M-RCP'"
                +"AND tran_id     = ?"
                +" AND line_no     = ?"
                +"      AND effect     <> 'N'"
                +"GROUP BY line_no, ACCT_CODE, cctr_code";
                // The statement is prepared again for each line, so the previous line's statement
                // and result set are closed first.
                closeResource( rs1, pstmt1 );
                pstmt1 = conn.prepareStatement(sql1);
                pstmt1.setString( 1, refId );
                pstmt1.setString( 2, lineNo );
                rs1 =  pstmt1.executeQuery();
                
                if (rs1.next()){
                    do {
                        
                        taxAmt = rs1.getDouble("tax_amt");
                        recoAmt = rs1.getDouble("reco_amount");
                        acctCode = checkNull( rs1.getString("acct_code"));
                        cctrCode = checkNull( rs1.getString("cctr_code"));
                        
                        // Zero-tax groups post nothing. A blank tax account or cost centre falls
                        // back to the line's own account or cost centre.
                        if (taxAmt != 0){
                            
                            if(acctCode == null || acctCode.trim().length() == 0) {
                                acctCode = (String) detailRow.get("acct_code");
                            }
                            
                            if(cctrCode == null || cctrCode.trim().length() == 0 ) {
                                cctrCode = (String) detailRow.get("cctr_code");
                            }
                            
                            glTrace = new HashMap();
                            glTrace.put("tran_date", headerMap.get("tran_date"));
                            glTrace.put("eff_date", headerMap.get("eff_date"));
                            glTrace.put("fin_entity", headerMap.get("fin_entity"));
                            glTrace.put("site_code", headerMap.get("site_code"));
                            glTrace.put("sundry_type", "O");
                            glTrace.put("sundry_code", " ");
                            glTrace.put("acct_code", acctCode);
                            glTrace.put("cctr_code", cctrCode);
                            glTrace.put("curr_code", headerMap.get("curr_code"));
                            glTrace.put("exch_rate", headerMap.get("exch_rate"));
                            glTrace.put("ref_type", "F");
                            glTrace.put("ref_ser", "M-RCP");
                            glTrace.put("ref_id", headerMap.get("tran_id"));
                            glTrace.put("proj_code", detailRow.get("proj_code"));
                            
                            // The tax account receives the tax net of recovery, and the recovery
                            // is posted to its own account further down. Tax 180 with recovery 30
                            // gives cr 150 here. Tax -180 with recovery 30 gives 0 + 180 - 30,
                            // that is dr 150.
                            if (taxAmt > 0 ){
                                glTrace.put("dr_amt", 0.0 );
                                glTrace.put("cr_amt", taxAmt-recoAmt);
                            }else{
                                
                                glTrace.put("dr_amt", 0.0 - taxAmt - recoAmt);
                                glTrace.put("cr_amt", 0.0);
                            }
                            
                            retString = fincommon.glTraceUpdate( glTrace, conn );
                            BaseLogger.log("3", getUserInfo(), null, "retString--["+retString+"]" );
                            if (retString != null && retString.trim().length()>0){
                                // break ends only the tax-row loop. The check after
                                // clearParameters returns the message.
                                break;
                            }
                            
                            
                        }
                    } while (rs1.next());
                    pstmt1.clearParameters();
                    if (retString != null && retString.trim().length()>0){
                        return retString;
                    }
                    recoAmt = 0.0;
                    tranType = (String) headerMap.get("tran_type");
                    // The TAXRECO lookup for the header tran_type supplies the default recovery
                    // account and cost centre for rows that have none.
                    taxRecoCctr = fincommon.getAcctDetrTtype(" "," ", "TAXRECO", tranType, conn);
                    
                    if(taxRecoCctr != null && taxRecoCctr.trim().length() > 0 ) {
                        // string2StringArray drops empty tokens, and both elements are read. The
                        // value must therefore hold two non-empty comma-separated parts, account
                        // first and cost centre second.
                        String ary []= string2StringArray(taxRecoCctr,",");
                        taxRecoAcct = ary[0].toString();
                        taxRecoCctr = ary[1].toString();
                    }
                    // ref_id in the last tax entry is the header tran_id, the same id used for the
                    // tax query.
                    refId = (String) glTrace.get("ref_id");
                    // Recovery amounts of this line, grouped by recovery account and cost centre.
                    // Only rows with non-zero tax, non-zero recovery (null counts as 0) and an
                    // effect other than N are included.
                    sql2 = "SELECT ACCT_CODE__RECO, "
                    +" CCTR_CODE__RECO,   "
                    +"   CASE WHEN SUM(RECO_AMOUNT) IS NULL "
                    +"THEN 0 ELSE SUM(RECO_AMOUNT) END AS RECO_AMOUNT "
                    +"     FROM TAXTRAN WHERE TRAN_CODE = 'M-RCP'"
                    +"AND TRAN_ID     = ? "
                    +"AND LINE_NO     = ?  "
                    +"    AND TAX_AMT    <> 0 "
                    +"AND (CASE WHEN RECO_AMOUNT IS NULL THEN 0 "
                    +"ELSE RECO_AMOUNT  END)     <> 0 "
                    +"     AND effect <> 'N' "
                    +"GROUP BY line_no, "
                    +" acct_code__reco, "
                    +" cctr_code__reco" ;
                    
                    // The previous line's recovery statement is closed before a new one is
                    // prepared.
                    closeResource( rs2, pstmt2 );
                    pstmt2 = conn.prepareStatement( sql2 );
                    pstmt2.setString(1, refId );
                    pstmt2.setString(2, lineNo );
                    rs2 = pstmt2.executeQuery();
                    
                    while (rs2.next()){
                        acctCodeReco = checkNull( rs2.getString("ACCT_CODE__RECO"));
                        cctrCodeReco = checkNull( rs2.getString("CCTR_CODE__RECO"));
                        recoAmount = rs2.getDouble("RECO_AMOUNT");
                        
                        // A blank recovery account takes both defaults from TAXRECO, which
                        // replaces the row's cost centre as well. If the account is still blank,
                        // posting stops with VTACCTRECO.
                        if (acctCodeReco == null || acctCodeReco.trim().length() == 0) {
                            cctrCodeReco = taxRecoCctr;
                            acctCodeReco = taxRecoAcct;
                        }
                        
                        if (acctCodeReco == null || acctCodeReco.trim().length() == 0){
                            retString = itmDbAccess.getErrorString("", "VTACCTRECO", userId, "", conn);
                            return retString;
                        }
                        
                        // A missing cost centre is posted as an empty string rather than null.
                        if (cctrCodeReco == null || cctrCodeReco.trim().length() == 0) {
                            cctrCodeReco = "";
                        }
                        
                        glTrace = new HashMap();
                        glTrace.put("tran_date", headerMap.get("tran_date"));
                        glTrace.put("eff_date", headerMap.get("eff_date"));
                        glTrace.put("fin_entity", headerMap.get("fin_entity"));
                        glTrace.put("site_code", headerMap.get("site_code"));
                        glTrace.put("sundry_type", "O");
                        glTrace.put("sundry_code", "");
                        glTrace.put("acct_code", acctCodeReco);
                        glTrace.put("cctr_code", cctrCodeReco);
                        glTrace.put("curr_code", headerMap.get("curr_code"));
                        glTrace.put("exch_rate", headerMap.get("exch_rate"));
                        glTrace.put("ref_type", "F");
                        glTrace.put("ref_ser", "M-RCP");
                        glTrace.put("ref_id", headerMap.get("tran_id"));
                        glTrace.put("proj_code", detailRow.get("proj_code"));
                        
                        // Same sign rule as above: recovery 30 gives cr 30, and recovery -30 gives
                        // dr 30.
                        if (recoAmount > 0 ){
                            glTrace.put("dr_amt", 0.0);
                            glTrace.put("cr_amt", recoAmount);
                        }else{
                            glTrace.put("dr_amt", 0.0 - recoAmount);
                            glTrace.put("cr_amt", 0.0);
                        }
                        retString=fincommon.glTraceUpdate(glTrace, conn);
                        
                        BaseLogger.log("3", getUserInfo(), null, "retString--["+retString+"]" );
                        
                        if (retString != null && retString.trim().length()>0){
                            return retString;
                        }
                    }
                }
            }
            // Only the trace and tax statements are closed here; the recovery statement is left to
            // the finally block, which also finds the others still referenced and closes them
            // again without effect.
            closeResource( rs,pstmt );
            closeResource( rs1,pstmt1 );
            
            return retString;
        }catch( Exception e ){
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception in gbfPostMiscRcpDet--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
        }finally{
            try {
                if ( rs != null ){
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
                if ( rs1 != null ){
                    rs1.close();
                    rs1 = null;
                }
                if ( pstmt1 != null ){
                    pstmt1.close();
                    pstmt1 = null;
                }
                if ( rs2 != null ){
                    rs2.close();
                    rs2 = null;
                }
                if ( pstmt2 != null ){
                    pstmt2.close();
                    pstmt2 = null;
                }
            }catch( Exception e ){
                conn.rollback();
                BaseLogger.log("3", getUserInfo(), null, "Exception in gbfPostMiscRcpDet--[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException(e);
            }
            itmDbAccess = null;
            fincommon = null;
            utilMethod = null;
        }
    }

    /**
     * For each trace row linking a payable to this receipt, posts the payable adjustment. Only
     * rows not yet confirmed ("N") are passed on, and the first non-empty result ends the
     * loop.
     */
    public String gbfPostRcpPayDet(String tranId, Connection conn) throws ITMException, SQLException {

        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostRcpPayDet (String tranId,Connection conn) method." );

        String retString = "", tranSer = "", refNo = "", confirm="" ;

        String sql = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            
            // Reads every trace row of the receipt, confirmed or not. The locking query in
            // gbfRetrieveMiscPayRcp repeats the confirmed = 'N' test while it holds the row.
            sql = "SELECT misc_pay_rcp_trace.tran_id__rcp , "
                +" misc_pay_rcp_trace.tran_ser__pay , "
                +" misc_pay_rcp_trace.ref_no__pay , "
                +" misc_pay_rcp_trace.tran_date , "
                + " misc_pay_rcp_trace.adj_amt , "
                +" misc_pay_rcp_trace.confirmed , "
                +" misc_pay_rcp_trace.conf_date , "
                +" misc_pay_rcp_trace.emp_code__aprv , "
                +" misc_pay_rcp_trace.chg_date , "
                +"   MISC_PAY_RCP_TRACE.CHG_USER , "
                +" MISC_PAY_RCP_TRACE.CHG_TERM , "
                +" MISC_PAY_RCP_TRACE.DIFF_AMT__EXCH , "
                +" MISC_PAY_RCP_TRACE.EXCH_RATE , "
                +" MISC_PAY_RCP_TRACE.CURR_CODE "
                + "  FROM MISC_PAY_RCP_TRACE "
                +"WHERE ( misc_pay_rcp_trace.tran_id__rcp = ? ) ";

            pstmt =conn.prepareStatement( sql );
            pstmt.setString( 1, tranId );
            rs = pstmt.executeQuery();
            while( rs.next()){
                tranSer =  checkNull( rs.getString("tran_ser__pay"));
                refNo = checkNull( rs.getString("ref_no__pay"));
                confirm = checkNull( rs.getString("confirmed"));
                
                if ("N".equalsIgnoreCase(confirm)){
                    retString = gbfRetrieveMiscPayRcp(tranSer, refNo, tranId, conn);
                    if (retString != null && retString.trim().length() >0){
                        return retString;
                    }
                }
            }
            
            // Closed and set to null on the normal path, so the finally block finds nothing left
            // to close.
            if ( rs != null ){
                rs.close();
                rs = null;
            }
            if ( pstmt != null ){
                pstmt.close();
                pstmt = null;
            }
            
            return retString;
        } catch( Exception e ){
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception from gbfPostRcpPayDet--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
        } finally{
            try {
                if ( rs != null ){
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }    
            } catch( Exception e ){
                conn.rollback();
                BaseLogger.log("3", getUserInfo(), null, "Exception from gbfPostRcpPayDet--[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException(e);
            }
            
        }
     }

    
    /**
     * Locks one unconfirmed trace row identified by payable series, payable reference and receipt
     * id. It then reads that row joined to its payable and its receipt into a flat map and posts
     * it through gbfPostMiscPayRcp. Only the three keys come from the locked row; the join query
     * is bound with them, and the posting result is returned unchanged.
     */
    public String gbfRetrieveMiscPayRcp( String tranSer, String refNo , String tranId, Connection conn ) throws ITMException, SQLException {

        BaseLogger.log("3", getUserInfo(), null, "Inside gbfRetrieveMiscPayRcp(String tranSer,String refNo,String TranId ," +
                "Connection conn) method." );
        String retString = "", databaseName = "";
        String key = "", key1 = "", key2 = "";
        
        E12GenericUtility genericUtility = null;
        ITMDBAccessEJB itmDbAccess = null;
        
        String sql = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        HashMap hdrMap = new HashMap(); 
        
        try {
            genericUtility = new E12GenericUtility();
            itmDbAccess = new ITMDBAccessEJB();
            databaseName = CommonConstants.DB_NAME;
            
            // Same locking rule as for the receipt: update lock on SQL Server, waiting FOR UPDATE
            // on DB2 and MySQL, and FOR UPDATE NOWAIT on any other database.
            if((!"db2".equalsIgnoreCase(databaseName)) && (!"mysql".equalsIgnoreCase(databaseName))){
                if ("mssql".equalsIgnoreCase(databaseName)){
                    sql = "SELECT tran_ser__pay, ref_no__pay, tran_id__rcp FROM misc_pay_rcp_trace (updlock)\n" 
                        +"WHERE tran_ser__pay = ? and ref_no__pay = ? and tran_id__rcp = ? and \n"
                        + "confirmed = 'N'";
                }else{
                    sql = "SELECT tran_ser__pay, ref_no__pay, tran_id__rcp FROM misc_pay_rcp_trace WHERE tran_ser__pay = ? and \n"
                        +"ref_no__pay = ? and tran_id__rcp = ? and confirmed = 'N' for update nowait";
                }
            }else{
                sql = "SELECT tran_ser__pay, ref_no__pay, tran_id__rcp FROM misc_pay_rcp_trace"
                    +"	WHERE tran_ser__pay = ? and \n" 
                    +"ref_no__pay = ? and tran_id__rcp = ? and confirmed = 'N' for update";
            }
            pstmt = conn.prepareStatement( sql );
            pstmt.setString(1, tranSer );
            pstmt.setString(2, refNo );
            pstmt.setString(3, tranId );
            rs = pstmt.executeQuery();
            // When several rows match, the last one read supplies the keys.
            while( rs.next() ){
                key = checkNull( rs.getString("tran_ser__pay"));
                key1 = checkNull( rs.getString("ref_no__pay"));
                key2 = checkNull( rs.getString("tran_id__rcp"));
            }
            closeResource(rs, pstmt);
            
                // Inner joins: a trace row whose payable or receipt row is missing returns
                // nothing, and hdrMap stays empty.
                sql = "SELECT misc_payables.sundry_type , "
                    +" misc_payables.sundry_code , "
                    +" misc_pay_rcp_trace.tran_ser__pay , "
                    +" misc_pay_rcp_trace.ref_no__pay , "
                    +" misc_pay_rcp_trace.tran_id__rcp , " 
                    +" misc_pay_rcp_trace.tran_date , " 
                    +" misc_pay_rcp_trace.adj_amt , "
                    +" misc_pay_rcp_trace.confirmed , "
                    +" misc_pay_rcp_trace.conf_date , "
                    +" misc_pay_rcp_trace.emp_code__aprv , "
                    +" misc_pay_rcp_trace.chg_date , "
                    + " misc_pay_rcp_trace.chg_user , "
                    +" misc_pay_rcp_trace.chg_term , "
                    +" misc_receipt.sundry_code , "
                    +" misc_receipt.sundry_type , "
                    +" space(200) AS sundry_name, "
                    + " space(200) AS sundry_name_1, "
                    +" misc_pay_rcp_trace.add_date , "
                    +" misc_pay_rcp_trace.add_user , "
                    +" misc_pay_rcp_trace.add_term "
                    +" FROM misc_pay_rcp_trace , "
                    +" misc_payables , "
                    +" misc_receipt "
                    
                    +"WHERE ( misc_pay_rcp_trace.tran_ser__pay = misc_payables.tran_ser ) "
                    +"AND ( misc_pay_rcp_trace.ref_no__pay     = misc_payables.ref_no ) "
                    +"AND ( misc_pay_rcp_trace.tran_id__rcp    = misc_receipt.tran_id ) "
                    + "AND ( ( misc_pay_rcp_trace.tran_ser__pay = ? ) "
                    +"AND ( MISC_PAY_RCP_TRACE.REF_NO__PAY     = ? ) "
                    +"AND ( misc_pay_rcp_trace.tran_id__rcp    = ? ) )";
                
                pstmt = conn.prepareStatement( sql );
                pstmt.setString(1, key);
                pstmt.setString(2, key1);
                pstmt.setString(3, key2);
                rs = pstmt.executeQuery();
                
                while( rs.next()){
                    // sundry_type and sundry_code each appear twice in the select, from
                    // misc_payables and from misc_receipt. Looked up by label, JDBC returns the
                    // first matching column, so both pairs of puts store the payable's values.
                    hdrMap.put("sundry_type", rs.getString("sundry_type"));
                    hdrMap.put("sundry_code", rs.getString("sundry_code"));
                    hdrMap.put("tran_ser__pay", rs.getString("tran_ser__pay"));
                    hdrMap.put("ref_no__pay", rs.getString("ref_no__pay"));
                    hdrMap.put("tran_id__rcp", rs.getString("tran_id__rcp"));
                    hdrMap.put("tran_date", rs.getTimestamp("tran_date"));
                    hdrMap.put("adj_amt", rs.getDouble("adj_amt"));
                    hdrMap.put("confirmed", rs.getString("confirmed"));
                    hdrMap.put("conf_date", rs.getTimestamp("conf_date"));
                    hdrMap.put("emp_code__aprv", rs.getString("emp_code__aprv"));
                    hdrMap.put("chg_date", rs.getTimestamp("chg_date"));
                    hdrMap.put("chg_user", rs.getString("chg_user"));
                    hdrMap.put("chg_term", rs.getString("chg_term"));
                    hdrMap.put("sundry_code", rs.getString("sundry_code"));
                    hdrMap.put("sundry_type", rs.getString("sundry_type"));
                    hdrMap.put("sundry_name", rs.getString("sundry_name"));
                    hdrMap.put("sundry_name_1", rs.getString("sundry_name_1"));
                    hdrMap.put("add_date", rs.getTimestamp("add_date"));
                    hdrMap.put("add_user", rs.getString("add_user"));
                    hdrMap.put("add_term", rs.getString("add_term"));
                }
                
            closeResource(rs, pstmt);
                
            // Posting happens while the trace row lock is still held.
            retString = gbfPostMiscPayRcp( hdrMap, conn);
            BaseLogger.log("3",getUserInfo(), null, "retString---[" + retString + "]");
            
            if( retString != null && retString.trim().length() > 0 ){
                return retString;
            }
            
            return retString;
                
        } catch( Exception e ){
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception from gbfPostRcpPayDet--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
        }finally{
            try {
                if ( rs != null ){
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception e) {
                conn.rollback();
                BaseLogger.log("3", getUserInfo(), null, "Exception from gbfPostRcpPayDet--[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException(e);
            }
            genericUtility =  null;
            itmDbAccess = null;
        }
    }
    
    /**
     * Wrapper around gbfPostMiscPayRcpHdr. The result is returned unchanged, and an exception
     * rolls back the connection and is rethrown as ITMException.
     */
    public String gbfPostMiscPayRcp( HashMap hdrValues ,Connection conn) throws ITMException, SQLException{

        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostMiscPayRcp(HashMap hdrValues ,Connection conn) method." );
        String retString="";
        try {
            
            retString = gbfPostMiscPayRcpHdr( hdrValues, conn);
            BaseLogger.log("3", getUserInfo(), null, "retString from gbfPostMiscPayRcpHdr--[" + retString + "]" );
            
            return retString;
        } catch (Exception e) {
            conn.rollback();
            BaseLogger.log("3", getUserInfo(), null, "Exception from gbfPostMiscPayRcp--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
        }
    }

    /**
     * Applies one trace adjustment. It checks the adjustment against the payable's open balance,
     * moves the payable's adj_amt in the direction its series calls for and sets the payable
     * status. It then adds the adjustment to the receipt's adj_amt and marks the trace row
     * confirmed. Each update must change exactly one row, otherwise DS000NR is returned.
     */
    public String gbfPostMiscPayRcpHdr(HashMap hdrMap ,Connection conn) throws ITMException, SQLException{
        
        BaseLogger.log("3", getUserInfo(), null, "Inside gbfPostMiscPayRcpHdr (HashMap hdrMap , Connection conn) method" );
        
        String retString = "" , tranSer = "", refNo = "", tranId = "", databaseName = "", status = "";
        double adjAmt = 0.0, tot = 0.0, adj = 0.0;
        int cnt = 0;
        
        Timestamp today = null;
        
        ITMDBAccessEJB itmDbAccess = null;
        E12GenericUtility genericUtility = null;
        UtilMethods utilMethods = null;
        
        HashMap headerMap = null;
        String sql  = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            today = new Timestamp( System.currentTimeMillis());
            itmDbAccess = new ITMDBAccessEJB();
            genericUtility = new E12GenericUtility();
            utilMethods = new UtilMethods();
            headerMap = hdrMap;
            
            databaseName = CommonConstants.DB_NAME;
            
            // The four keys are read from the map; adj_amt is unboxed into a double, so a missing
            // value throws, and the catch rethrows it as ITMException.
            tranSer = (String) headerMap.get("tran_ser__pay");
            refNo = (String) headerMap.get("ref_no__pay" );
            tranId = (String) headerMap.get("tran_id__rcp" );
            adjAmt = (Double) headerMap.get("adj_amt" );
            
            // The payable row is locked with the same per-database syntax before its totals are
            // read and changed.
            if (("db2".equalsIgnoreCase(databaseName)) || ("mysql".equalsIgnoreCase(databaseName))){
                sql = "select tot_amt, adj_amt from misc_payables "
                    +" where tran_ser = ? and ref_no = ? for update";
                
            }else if ("mssql".equalsIgnoreCase(databaseName)){
                
                sql = "select tot_amt, adj_amt from misc_payables (updlock)\n" 
                    +"		where tran_ser = ? and ref_no = ?";
                
            }else{
                sql = "select tot_amt, adj_amt  from misc_payables \n" 
                    +"		where tran_ser = ? and ref_no = ? for update nowait";
            }
            
            pstmt = conn.prepareStatement( sql );
            pstmt.setString(1, tranSer);
            pstmt.setString(2, refNo );
            rs = pstmt.executeQuery();
            
            // tot and adj stay 0 when no payable row is found, and the last row read wins when
            // several match.
            while( rs.next()){
                tot = rs.getDouble("tot_amt");
                adj = rs.getDouble("adj_amt");
            }
            
            closeResource( rs, pstmt );
            
            // The adjustment may not exceed the open balance |tot - adj|. The difference goes
            // through BigDecimal so binary rounding does not skew it: 0.3 - 0.1 as doubles is
            // 0.19999999999999998, but through BigDecimal.valueOf it is 0.2. With tot 1000, adj
            // 700 and adjAmt 400, 300 is less than 400, so VTBAL1 is returned; adjAmt 300 passes.
            if (Math.abs(BigDecimal.valueOf(tot).subtract(BigDecimal.valueOf(adj)).doubleValue()) < adjAmt){
                retString = itmDbAccess.getErrorString("", "VTBAL1" , userId,"", conn );
                return retString;
                
            }else if (!("M-ADV".equalsIgnoreCase(tranSer.trim())) && 
                    !("P-IBC".equalsIgnoreCase(utilMethods.left(tranSer.trim(),5))&& tot < 0) && 
                    !("M-VOUC".equalsIgnoreCase(tranSer.trim()) && tot < 0) && 
                    !("P-VOUC".equalsIgnoreCase(tranSer.trim()) && tot < 0) && 
                    !("P-ADV".equalsIgnoreCase(tranSer.trim()) && tot < 0) && 
                    !("VOUCH".equalsIgnoreCase(tranSer.trim()) && tot < 0) ){

                // M-ADV always reduces adj. M-VOUC, P-VOUC, P-ADV, VOUCH or a series whose
                // left(..., 5) is P-IBC reduce adj when tot is negative. Every other case adds to
                // adj. Example: M-VOUC with tot -1000, adj -700 and adjAmt 300 passes the balance
                // check, because 300 is not below 300, and gives adj -1000.
                adj = BigDecimal.valueOf(adj).add(BigDecimal.valueOf(adjAmt)).doubleValue();
            }else{
                adj = BigDecimal.valueOf(adj).subtract(BigDecimal.valueOf(adjAmt)).doubleValue();
            }
            BaseLogger.log("3", getUserInfo(), null, "adj--[" + adj + "]");

            // Status A when the new adj equals tot exactly, otherwise P. Because the sums go
            // through BigDecimal, 0.1 + 0.2 comes out as 0.3 and can match a tot of 0.3. In the
            // M-VOUC example, adj -1000 equals tot, so the status is A.
            if (tot == adj){
                status = "A";
            }else{
                status = "P";
            }

            // This condition picks the sign of the stored update. It lists the same series as the
            // test above; the two must be edited together when a series is added.
            if (!("M-ADV".equalsIgnoreCase(tranSer.trim())) &&
                    !("P-IBC".equalsIgnoreCase(utilMethods.left(tranSer.trim(),5)) && tot < 0) &&
                    !("M-VOUC".equalsIgnoreCase(tranSer.trim()) && tot < 0) &&
                    !("P-VOUC".equalsIgnoreCase(tranSer.trim()) && tot < 0) &&
                    !("P-ADV".equalsIgnoreCase(tranSer.trim()) && tot < 0) &&
                    !("VOUCH".equalsIgnoreCase(tranSer.trim()) && tot < 0)){
                
                cnt = 0;
                // The stored adj_amt is changed by adjAmt inside the statement, with null counting
                // as 0. The computed adj only chooses the status.
                sql = "update misc_payables set adj_amt = case when adj_amt is null then 0 else adj_amt end + ?,"
                    +"status = ?, status_date = ? " 
                    +" where tran_ser = ? and ref_no = ? ";
                pstmt = conn.prepareStatement( sql );
                pstmt.setDouble(1, adjAmt);
                pstmt.setString(2, status);
                pstmt.setTimestamp(3, today);
                pstmt.setString(4, tranSer);
                pstmt.setString(5, refNo);
                cnt = pstmt.executeUpdate();
                
                BaseLogger.log("3", getUserInfo(), null, "updated ["+cnt+"] records in misc_payables table.");
                closeResource( pstmt );
                
                if (cnt != 1){
                    retString = itmDbAccess.getErrorString("", "DS000NR" , userId,"", conn );
                    return retString;
                }
            }else{
                // Same update with the adjustment subtracted, for the series and sign combinations
                // listed in the condition.
                sql = "update misc_payables set adj_amt =case when adj_amt is null then 0 else adj_amt end - ?,"
                    +"status = ?, status_date = ? where tran_ser = ? and ref_no = ?";
                
                pstmt = conn.prepareStatement( sql );
                pstmt.setDouble(1, adjAmt);
                pstmt.setString(2, status);
                pstmt.setTimestamp(3, today);
                pstmt.setString(4, tranSer);
                pstmt.setString(5, refNo);
                cnt = pstmt.executeUpdate();
                BaseLogger.log("3", getUserInfo(), null, "updated ["+cnt+"] records in misc_payables table.");
                closeResource( pstmt );
                
                if (cnt != 1){
                    retString = itmDbAccess.getErrorString("", "DS000NR" , userId,"", conn );
                    return retString;
                }
            }
            
            cnt = 0;
            // The receipt side always grows by adjAmt, whatever the payable series or sign.
            sql = "update misc_receipt set adj_amt = case when adj_amt is null then 0 else adj_amt end + ?"
                +"\nwhere tran_id = ?";
            pstmt = conn.prepareStatement( sql );
            pstmt.setDouble(1, adjAmt);
            pstmt.setString(2, tranId);
            cnt = pstmt.executeUpdate();
            BaseLogger.log("3", getUserInfo(), null, "update ["+cnt+"] rows in misc_receipt table.");
            closeResource( pstmt );
            if (cnt != 1){
                retString = itmDbAccess.getErrorString("", "DS000NR" , userId,"", conn );
                return retString;
            }
            
            cnt = 0;
            // Marks this trace row confirmed, with the login employee from the field as approver
            // and the time this method started as conf_date.
            sql = "update misc_pay_rcp_trace set confirmed = 'Y', conf_date = ?,"
                +"\n\t\temp_code__aprv = ? where tran_ser__pay = ? and ref_no__pay = ? and"
                +"\n\t\ttran_id__rcp = ?";
            
            pstmt = conn.prepareStatement( sql );
            pstmt.setTimestamp( 1, today );
            pstmt.setString(2, loginEmpCode );
            pstmt.setString(3, tranSer );
            pstmt.setString(4, refNo );
            pstmt.setString(5, tranId );
            cnt = pstmt.executeUpdate();
            BaseLogger.log("3", getUserInfo(), null, "update ["+cnt+"] rows in misc_pay_rcp_trace table.");
            
            // A count other than 1 makes DS000NR the method's result; no early return is needed
            // because nothing follows.
            if (cnt != 1){
                retString = itmDbAccess.getErrorString("", "DS000NR" , userId,"", conn );
                
            }
            return retString;

        } catch( Exception e) {
            conn.rollback();
            BaseLogger.log("3",getUserInfo(), null, "Exception from gbfPostMiscPayRcpHdr--[" + e.getMessage() + "]" );
            e.printStackTrace();
            throw new ITMException(e);
            
        } finally{
            try {
                if ( rs != null ){
                    rs.close();
                    rs = null;
                }
                if ( pstmt != null ){
                    pstmt.close();
                    pstmt = null;
                }
            } catch (Exception e) {
                conn.rollback();
                BaseLogger.log("3",getUserInfo(), null, "Exception from gbfPostMiscPayRcpHdr--[" + e.getMessage() + "]" );
                e.printStackTrace();
                throw new ITMException(e);
            }
        }
    }

    

    /**
     * Turns null into an empty string and trims everything else, so " abc " becomes "abc". Callers
     * then compare and trim the result without their own null checks.
     */
    private String checkNull(String input){
        
        if(input == null){
            input = "";
        }
        return input.trim();
    }
    
    /**
     * Closes the result set first, then the statement. Setting the parameters to null affects only
     * this method's copies: callers still hold the objects, and their finally blocks close them
     * again, which JDBC treats as a no-op. A failure to close is logged and rethrown as
     * ITMException.
     */
    private void closeResource( ResultSet rs, PreparedStatement pstmt ) throws ITMException{        
        try {
            if ( rs != null ){
                rs.close();
                rs = null;
            }
            if ( pstmt != null ){
                pstmt.close();
                pstmt = null;
            }
        } catch (Exception e) {
            BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][closeResource]--[" + e.getMessage() + "]");
            e.printStackTrace();
            throw new ITMException(e);
        } 
        
    }
    /**
     * Statement-only form, used after updates, which have no result set.
     */
    private void closeResource( PreparedStatement pstmt ) throws ITMException{        
        try {

            if ( pstmt != null ){
                pstmt.close();
                pstmt = null;
            }
        } catch (Exception e) {
            BaseLogger.log("3",getUserInfo(), null, "Exception in MiscRcpConf][closeResource]--[" + e.getMessage() + "]");
            e.printStackTrace();
            throw new ITMException(e);
        } 
        
    }
    
    /**
     * Splits on any of the delimiter characters with StringTokenizer, which drops empty tokens:
     * "A,,B" gives ["A", "B"] and ",X" gives ["X"]. The array is sized from countTokens, so it has
     * no empty slots. Each token is also printed to standard output.
     */
    private String[] string2StringArray(String input, String delimeter) {

        StringTokenizer tokenizer = new StringTokenizer(input, delimeter);
        int count = tokenizer.countTokens();
        String[] tokens = new String[count];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            tokens[i] = tokenizer.nextToken();
            System.out.print("Token " + i + " :[" + tokens[i] + "]");
            i++;

        }
        BaseLogger.log("3",getUserInfo(), null, "");
        return tokens;
    }
    
}
