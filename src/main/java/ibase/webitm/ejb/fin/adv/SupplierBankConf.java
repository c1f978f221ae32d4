/*
 * Confirms one pending supplier bank record, keyed by a colon-separated string of supplier code,
 * beneficiary bank code and effective-from date. Both public confirm overloads hand off to
 * confirmSuppBank, which opens and owns a connection when none is passed. It rejects rows that are
 * already confirmed or have inverted dates, marks the row confirmed and active, and can close an
 * earlier confirmed active row for the same supplier and bank. After a successful confirmation,
 * unless run mode is "I", it may pass an XML document for the transaction to a batch-load step,
 * depending on the EDI option for w_supplier_bank. The result is a message string looked up by
 * code, and the finally block commits a locally owned connection only when that string contains
 * VTCONSUCF.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.ejb.Stateless;

import org.w3c.dom.Document;

/**
 * Stateless session bean whose only instance state is the shared utility helper below, so calls do
 * not depend on one another.
 */
@Stateless
public class SupplierBankConf extends ActionHandlerEJB implements SupplierBankConfLocal, SupplierBankConfRemote
{
        
    /**
     * Supplies the application and database date formats, reads values out of xtraParams, builds
     * error strings and parses the EDI XML.
     */
    E12GenericUtility genericUtility= new E12GenericUtility();
    
    /**
     * Passes a null connection, so confirmSuppBank opens, commits and closes its own. Any failure
     * is rethrown as ITMException, so callers see errors as exceptions rather than as a returned
     * string.
     */
    @Override
    public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException, ITMException
    {
        BaseLogger.log("3", getUserInfo(),null, "Inside SupplierBankConf method>>>>>  : " + tranId);
        
        String retString = "";
        Connection conn = null;
        try 
	{
            retString = confirm(tranId, xtraParams,forcedFlag, conn);
	} 
	catch (Exception e) 
	{
            BaseLogger.log("3", getUserInfo(),null,"Exception :SuppBankConf :confirm():" + e.getMessage() + ":");

            retString=genericUtility.createErrorString(e);
            e.printStackTrace();
            throw new ITMException(e);
        }
	return retString;
    }//confirm()
	
    /**
     * With a non-null connection the caller owns the transaction: confirmSuppBank does not commit,
     * roll back or close it, and the caller must commit after a VTCONSUCF result.
     */
    public String confirm(String tranId, String xtraParams,String forcedFlag, Connection conn) throws RemoteException, ITMException
    {
        BaseLogger.log("3", getUserInfo(),null, "Inside SupplierBankConf confirm with connection method>>>>>  : " + tranId);
        String retString = "";
                
	try 
	{
            retString = confirmSuppBank(tranId, xtraParams,forcedFlag, conn);
	} 
	catch (Exception e) 
	{
            BaseLogger.log("3", getUserInfo(),null,"Exception :SuppBankConf :confirm():" + e.getMessage() + ":");
            
            retString=genericUtility.createErrorString(e);
            e.printStackTrace();
            throw new ITMException(e);
        }
	return retString;
    }//confirm()
        
     /**
      * Returns a message from getErrorString. VTINVCONF2 means the row is already confirmed,
      * VMSDLTED means its eff_from is after its valid_upto, and VTINVPREDT means the closing date
      * of the earlier row would fall before that row's start. VTMCONF20 means no row matched the
      * update, and VTCONSUCF means success.
      */
     private String confirmSuppBank(String tranId, String xtraParams,String forcedFlag, Connection conn) throws RemoteException, ITMException
     {
        BaseLogger.log("3", getUserInfo(),null, "SuppBankConf>>>> confirm method called>>>>>>>");
         
        String confirmed = "";
        String activeYn = "";
        String errString = "";
        String retString = "";
        String sql = "";
        String empCodeAprv = "";       
        String bankCode = "", suppCode="";
        String runMode = "";
        String dataStr = "";
        String ediOption = "0";
        
        Date validUptoDate  = null;
        Date effFromDate  = null;
        Timestamp validUpto = null;
        Date effFrom = null;
        Date prevDate = null;
        Date effFromNew = null;
        Date validUptoNew = null;
        
        Timestamp effFromDt = null;
        Timestamp validUptoDt = null;
        Timestamp effFromTmstp = null;
        Timestamp validUptoTmstp = null;
        Timestamp preTmstp = null;
        Timestamp effFromTmstp1  = null;
        Timestamp validUptoTmstp1  = null;
        
        String effFromStr = "";
        String effFromStr1 = "";
        String validUptoStr = "";
        String validUptoSrt1 = "";
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        int updateCount = 0, updateCount1  = 0, ediOpt = 0;
        
        boolean isLocConn   = false;
        boolean isPreExist  = false;
        ConnDriver connDriver = new ConnDriver();
        
        SimpleDateFormat sdf = null;
        SimpleDateFormat sdf1  = null;
        
        ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
                
        try 
	{
            // Autocommit is turned off so the confirming update and the closing of the earlier row
            // commit or roll back together. isLocConn then decides whether this method commits,
            // rolls back and closes.
            if (conn == null) 
            {
                conn = getConnection();
                conn.setAutoCommit(false);
                isLocConn = true;
            }
            
            // Holds the application format here; it is replaced with the database format before it
            // is used to build the previous-day timestamp.
            sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
            
            // StringTokenizer drops empty tokens, so "SUP1::X" yields two tokens and X lands in
            // bankCode. With only two tokens, effFromStr stays empty and effFromDt stays null, so
            // every eff_from comparison below is bound to null.
            String[] pkValuesArr = string2StringArray(tranId, ":");            
            if (pkValuesArr.length > 0)
                suppCode = checkNull(pkValuesArr[0]).trim();
            if (pkValuesArr.length > 1)
                bankCode = checkNull(pkValuesArr[1]).trim();
            if (pkValuesArr.length > 2)
                effFromStr = checkNull(pkValuesArr[2]).trim();                        
            if (effFromStr != null && effFromStr.trim().length() > 0)
            {
                // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss form, so this parses only
                // when the database date format produces that shape. Otherwise an
                // IllegalArgumentException reaches the generic catch.
                effFromDt = Timestamp.valueOf(genericUtility.getValidDateString(effFromStr,
				genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())+ " 00:00:00.0");
            }
            
            BaseLogger.log("3", getUserInfo(),null, "Effective from TimeStamp pkvalues>>>>>>>>"+effFromDt);                    
            empCodeAprv = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
            runMode = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "runMode");
            BaseLogger.log("3", getUserInfo(),null, "Employee Code ------->> " + empCodeAprv + "Run Mode>>>" + runMode);
            
            // currDate is today at midnight, built by formatting and reparsing. It becomes
            // conf_date, status_date and the new eff_from, and it is the base for the previous-day
            // date.
            Date currdt = new java.sql.Date(new Date().getTime());
               
            sdf1 = new SimpleDateFormat(genericUtility.getDBDateFormat());
            Timestamp currDate = Timestamp.valueOf(sdf1.format(currdt).toString() + " 00:00:00.0");

            BaseLogger.log("3", getUserInfo(),null, "TimeStamp currDate>>>"+currDate + "Tran ID>>>>>>>>"+tranId + "Supplier Code>>>>>>>>"+suppCode);
                        
            // When no row matches, confirmed stays "" and the checks below go on.
            sql = "select confirmed, active_yn from supplier_bank where supp_code= ? and bank_code__ben= ? and eff_from = ? ";
            
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,suppCode);
            pstmt.setString(2, bankCode);
            pstmt.setTimestamp(3, effFromDt);            
            rs = pstmt.executeQuery();
            
            if (rs.next()) 
            {
                confirmed = checkNull(rs.getString("confirmed"));
                activeYn  = checkNull(rs.getString("active_yn"));
            } //if
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;
            
            BaseLogger.log("3", getUserInfo(),null, "Confirm>>>>>>>>>" + confirmed);
            BaseLogger.log("3", getUserInfo(),null, "ActiveYn>>>>>>>>" + activeYn);
            // The finally block sees a non-empty string without VTCONSUCF, so a local connection
            // is rolled back and closed before this value reaches the caller.
            if(confirmed != null && confirmed.equalsIgnoreCase("Y"))
            {
                errString = itmDBAccessEJB.getErrorString("", "VTINVCONF2", "", "", conn);
                return errString;
            }
            
            // Reads the dates only while the row is unconfirmed. validUptoDt is kept because the
            // confirming update matches on valid_upto, and if no row is found it stays null and
            // that update matches nothing.
            sql = "select eff_from,valid_upto from supplier_bank where supp_code = ? and bank_code__ben = ? and eff_from = ? " + 
            " and confirmed = 'N' ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,suppCode);
            pstmt.setString(2, bankCode);
            pstmt.setTimestamp(3, effFromDt);
            rs = pstmt.executeQuery();
                        
            if (rs.next()) 
            {
                effFromTmstp1  = rs.getTimestamp("eff_from");
                validUptoTmstp1  = rs.getTimestamp("valid_upto");
                BaseLogger.log("3", getUserInfo(),null, "Effective effFromTmstp1>>>>>"+effFromTmstp1+"Valid upto validUptoTmstp1>>>>>"+validUptoTmstp1);
            }
            pstmt.close();
            pstmt = null;
            rs.close();
            rs = null;
            validUptoDt = validUptoTmstp1;
        
            // Only checked when both dates are present. A row whose start is later than its end is
            // refused with VMSDLTED.
            if(effFromTmstp1 !=null && validUptoTmstp1 !=null )
            {
                if (effFromTmstp1.after(validUptoTmstp1))
                {
                    BaseLogger.log("3", getUserInfo(),null, "Active_N $ Confirm_N>>>");
                    errString = itmDBAccessEJB.getErrorString("", "VMSDLTED", "", "", conn);
                    return errString;
                }
            }
       
            // Finds another confirmed, active row for the same supplier and bank. Only the first
            // row returned is read, and with no ORDER BY that is whichever row the database yields
            // first.
            sql = "select eff_from,valid_upto from supplier_bank where supp_code = ? and bank_code__ben = ? and eff_from <> ? " + 
            " and active_yn = 'Y' and confirmed= 'Y' ";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,suppCode);
            pstmt.setString(2, bankCode);
            pstmt.setTimestamp(3, effFromDt);
            
            rs = pstmt.executeQuery();
                        
            if(rs.next()) 
            {
                effFromTmstp = rs.getTimestamp("eff_from");
                validUptoTmstp = rs.getTimestamp("valid_upto");
                isPreExist = true;
                BaseLogger.log("3", getUserInfo(),null, "Effective Date>>>>>"+effFromTmstp+"Valid upto Date>>>>>"+validUptoTmstp+"isPreExist>>>>>"+isPreExist);
            }
            
            pstmt.close();
            pstmt = null;
            rs.close();
            rs = null;
            
            // Both branches run the same confirming update. They differ only in whether an earlier
            // active row has to be closed afterwards.
            if(effFromTmstp == null && validUptoTmstp == null)
            {
                BaseLogger.log("3", getUserInfo(),null, "Inside if(effFromTmstp==null && validUptoTmstp==null)");
                // eff_from is overwritten with today, so the confirmed row no longer carries the
                // date it was looked up by.
                sql = "update supplier_bank set confirmed = 'Y', wf_status='C', active_yn='Y', conf_date = ?," + 
                "emp_code__aprv = ?, eff_from =?, status_date= ? where supp_code = ?  and bank_code__ben = ? and eff_from = ?" + 
                " and valid_upto= ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setTimestamp(1, currDate);
                pstmt.setString(2,empCodeAprv);
                pstmt.setTimestamp(3, currDate);
                pstmt.setTimestamp(4, currDate);
                pstmt.setString(5, suppCode);
                pstmt.setString(6, bankCode);
                pstmt.setTimestamp(7, effFromDt);
                pstmt.setTimestamp(8, validUptoDt);
                updateCount = pstmt.executeUpdate();
                BaseLogger.log("3", getUserInfo(),null, "no of row update updateCount: " + updateCount);
                pstmt.close();
                pstmt = null;

                // When nothing is updated, VTMCONF20 is returned below and the EDI step is skipped.
                if(updateCount > 0)
                {
                    BaseLogger.log("3", getUserInfo(),null, "The selected transaction Updated");
                    
                    // Commits at once when the connection is local. The finally block commits
                    // again because errString holds VTCONSUCF.
                    if (isLocConn)
                    {
                        conn.commit();
                    }
                    errString = itmDBAccessEJB.getErrorString("", "VTCONSUCF", "", "", conn);
                    BaseLogger.log("3", getUserInfo(),null, "ErrorString inside 1st Confirm" + errString); 
                }
            }
            else
            {
                BaseLogger.log("3", getUserInfo(),null, "Inside ELSE OF (effFromTmstp==null && validUptoTmstp==null)");
                sql = "update supplier_bank set confirmed = 'Y', wf_status='C', active_yn='Y', conf_date = ?," + 
                "emp_code__aprv = ?, eff_from =?, status_date= ? where supp_code = ? and bank_code__ben = ? and eff_from = ?" + 
                " and valid_upto= ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setTimestamp(1, currDate);
                pstmt.setString(2,empCodeAprv);
                pstmt.setTimestamp(3, currDate);
                pstmt.setTimestamp(4, currDate);
                pstmt.setString(5, suppCode);
                pstmt.setString(6, bankCode);
                pstmt.setTimestamp(7, effFromDt);
                pstmt.setTimestamp(8, validUptoDt);
                updateCount = pstmt.executeUpdate();
                BaseLogger.log("3", getUserInfo(),null, "no of row update: " + updateCount);
                pstmt.close();
                pstmt = null;
                
                if(updateCount > 0)
                {
                    BaseLogger.log("3", getUserInfo(),null, "The selected transaction is confirmed successfully");
                    BaseLogger.log("3", getUserInfo(),null, "validUptoTmstp>>>>>"+validUptoTmstp+"effFromDt>>>>>"+effFromDt);
                    // isPreExist only shows that a row was found. Its date columns can still be
                    // null, which is why both are tested before comparing.
                    if(isPreExist)
                    {
                        if(effFromTmstp !=null && validUptoTmstp !=null )
                        {
                            // previous record ends on the new effective date: keep its valid_upto, otherwise close it as of yesterday
                            if(!validUptoTmstp.after(effFromDt) && !validUptoTmstp.before(effFromDt))
                            {
                                BaseLogger.log("3", getUserInfo(),null, "Previous date inside else>>>>>"+validUptoTmstp);
                                preTmstp = validUptoTmstp;
                                BaseLogger.log("3", getUserInfo(),null, "Previous date inside else>>>>>"+preTmstp);
                            }
                            else
                            {
                                BaseLogger.log("3", getUserInfo(),null, "Inside Previous Date ");
                                // getPreDate steps currDate back one calendar day, and its second
                                // argument does not change the result. For a currDate at midnight
                                // on the 10th, it gives midnight on the 9th.
                                prevDate = getPreDate(currDate,1);
                                BaseLogger.log("3", getUserInfo(),null, "Previous date>>>>>"+prevDate);

                                // Switches to the database format so the formatted string matches
                                // what Timestamp.valueOf parses.
                                sdf = new SimpleDateFormat(genericUtility.getDBDateFormat());
                                preTmstp = Timestamp.valueOf(sdf.format(prevDate).toString()+ " 00:00:00.0");
                                
                                BaseLogger.log("3", getUserInfo(),null, "Previous date in Timestamp>>>>>"+preTmstp);
                            }
                            // Example: if the earlier row started today, yesterday falls before
                            // its start and VTINVPREDT is returned. The pending row was already
                            // updated, but the finally block rolls that back on a local connection
                            // because the string lacks VTCONSUCF.
                            if(preTmstp.before(effFromTmstp))
                            {
                                errString = itmDBAccessEJB.getErrorString("", "VTINVPREDT", "", "", conn);
                                return errString;
                            }
                            // Closes the earlier row by marking it inactive and ending it at
                            // preTmstp, matched on the effective and valid-upto timestamps read
                            // from it above.
                            sql = "update supplier_bank set active_yn = 'N', valid_upto= ? where trim(supp_code)=? and bank_code__ben = ? and trim(eff_from) = ?" + 
                            " and trim(valid_upto)= ?";
                            pstmt = conn.prepareStatement(sql);
                            pstmt.setTimestamp(1, preTmstp);
                            pstmt.setString(2, suppCode);
                            pstmt.setString(3, bankCode);
                            pstmt.setTimestamp(4, effFromTmstp);
                            pstmt.setTimestamp(5, validUptoTmstp);
                            updateCount1 = pstmt.executeUpdate();
                            BaseLogger.log("3", getUserInfo(),null, "no of row update: " + updateCount1);
                            pstmt.close();
                            pstmt = null;
                        }
                    }
                    
                    // updateCount1 is nonzero only when the earlier row was closed. The pending
                    // row is confirmed either way, and control goes on to the EDI step.
                    if(updateCount1 > 0)
                    {
                        BaseLogger.log("3", getUserInfo(),null, ">>The selected transaction is confirmed");
                    }
                    errString = itmDBAccessEJB.getErrorString("", "VTCONSUCF", "", "", conn);
                }        
            }
            // Covers both branches. If the confirming update matched no row, errString is still
            // empty here and becomes VTMCONF20, which later makes the finally block roll back.
            if(updateCount == 0)
            {
                errString = itmDBAccessEJB.getErrorString("", "VTMCONF20", "", "", conn);
            }
           
            BaseLogger.log("3", getUserInfo(),null, "Run Mode>>>>>>"+runMode);  
            // The EDI step is reached only after a successful confirmation, and never in run
            // mode "I".
            if(!"I".equals(runMode) && errString != null && errString.indexOf("VTCONSUCF") > -1)
            {
                // Reads the EDI option configured for this window. Only the first row is used.
                sql = "select edi_option from transetup where tran_window = 'w_supplier_bank' ";    
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();

                if( rs.next() )
                {
                    ediOption  = rs.getString("edi_option");
                    BaseLogger.log("3", getUserInfo(),null, "Edi OPtion>>>>>>"+ediOption);
                }            
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;

                // A missing row or edi_option counts as 0, which skips the batch load. A non-numeric
                // value throws in parseInt and ends in the generic catch, which rolls back a local
                // connection.
                ediOption = ediOption != null ? ediOption : "0";                                

                ediOpt = Integer.parseInt(ediOption);

                BaseLogger.log("3", getUserInfo(),null, "Edit Opt (Integer)>>>>>>>>>>" + ediOpt);            

                if ( ediOpt > 0 )
                { 
                    // The EDI document is built from tranId and the same connection, so it sees
                    // the updates above.
                    CreateRCPXML createRCPXML= new CreateRCPXML("w_supplier_bank", "tran_id");
                                   
                    // Builds the transaction XML from tranId on the same connection, then parses
                    // it into a DOM for the batch loader.
                    dataStr = createRCPXML.getTranXML(tranId, conn);
                                        
                    BaseLogger.log("3", getUserInfo(),null, "dataStr =[ " + dataStr + "]");
                    Document ediDataDom = genericUtility.parseString(dataStr);        
                    
                    E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb();
                    // The batch-load result lands in retString and is only logged; the method
                    // still returns errString. If this call throws, the catch rolls back a local
                    // connection. In the first branch the confirmation was already committed
                    // above, while in the second branch that rollback still undoes it.
                    retString = e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_supplier_bank", ediOpt+"", xtraParams, conn);
                                  
                    createRCPXML=null;
                    e12CreateBatchLoad=null;
                    if(retString != null && "SUCCESS".equals(retString))
                    {
                        BaseLogger.log("3", getUserInfo(),null, "retString = [" + retString + "]");   
                    }                
                }  
            }
        } //try
	catch (SQLException se) 
	{
            BaseLogger.log("3", getUserInfo(),null, "SQLException : class SupplierBankConf : " + se.getMessage());
            se.printStackTrace();
            try { if (isLocConn) conn.rollback(); } catch (Exception e) 
            { 
                BaseLogger.log("3", getUserInfo(),null, "Exception : Occured during rollback........" + e.getMessage());
                e.printStackTrace(); 
                throw new ITMException(e);
            }
            throw new ITMException(se);
        } //catch (SQLException se)
        catch (Exception e) 
	{
            try { if (isLocConn) conn.rollback(); } catch (Exception e1) 
            {  e1.printStackTrace(); BaseLogger.log("3", getUserInfo(),null, "Exception Class [SupplierBankConf]::" + e1.getMessage());throw new ITMException(e1); }
            e.printStackTrace();
            BaseLogger.log("3", getUserInfo(),null, "Exception Class [SupplierBankConf]::" + e.getMessage());
            throw new ITMException(e);
        } //catch (Exception e)
	finally 
	{
            try 
            { 
                BaseLogger.log("3", getUserInfo(),null, ">>>>>In finally errString:" + errString);
                
                // The commit decision rests on the message text. An empty errString, as after an
                // exception, leaves commit and rollback to the catch blocks that already ran.
                if(errString != null && errString.trim().length() > 0 )
                {
                    if(errString.indexOf("VTCONSUCF") > -1)
                    {
                        if (isLocConn) 
                        {
                            conn.commit();
                            BaseLogger.log("3", getUserInfo(),null, "Commit Completed");
                        }
                    }
                    else
                    {
                        if (isLocConn) 
                        {
                            conn.rollback();
                        }
                    }
                }
                // Frees statements left open by an early return or by an exception in the middle
                // of a query.
                if (rs != null) 
                { 
                    rs.close(); rs = null; 
                } 
                if (pstmt != null) 
                {
                    pstmt.close(); pstmt = null;
                } 
                // The connection is closed here only when it was opened locally. A caller's
                // connection is left open.
                if (isLocConn)
                {
                    conn.close();
                }
            } 
            catch (Exception e) 
            { 
                    BaseLogger.log("3", getUserInfo(),null, "Exception : " + e);
                    e.printStackTrace(); 
                    throw new ITMException(e);
            }
        }//finally
        BaseLogger.log("3", getUserInfo(),null, "[SupplierBankConf]errstring :" + errString);
		
        return errString;
    }
			
    /**
     * Each character of the delimiter counts as a separator, and empty tokens are dropped. An
     * empty input gives a zero-length array, and a null input makes the StringTokenizer
     * constructor throw NullPointerException.
     */
    private String[] string2StringArray( String input, String delimeter)
    {
        StringTokenizer st = new StringTokenizer( input, delimeter );
        int count = st.countTokens();
        BaseLogger.log("3", getUserInfo(),null, "TOKEN COUNT" + count);
        String[] tokens = new String[count];
        int i=0;
        while ( st.hasMoreTokens() )
        {
            tokens[i] = st.nextToken();
            BaseLogger.log("3", getUserInfo(),null, "Token " + i + " :[" + tokens[i] + "]");
            i++;
        }
        return tokens;
    }
        
    /**
     * Maps null to "" so callers can trim and compare without null checks. Other values are
     * returned unchanged.
     */
    private String checkNull(String input)
    {
        if ( input == null )
            input = "";
        return input;
    }

    /**
     * Subtracts one day with Calendar in the default time zone, so month and year boundaries roll
     * over; for example, the 1st of a month becomes the last day of the month before.
     */
    private Date getPreDate(Date currDate, int noOfMonths)
    {
        Date preDate = null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(currDate);
        
        cal.add(Calendar.DATE, -1);
        preDate = cal.getTime();
        
        BaseLogger.log("3", getUserInfo(),null, ">>>>Previous Date:"+preDate);
        return preDate;
    }
}
