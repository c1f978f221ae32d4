/*
 * Reconciles bank statement rows still in status M with receipts, and confirms or settles each
 * matched receipt in one database transaction. pifprocess reads the open statement rows for the
 * login site's financial entity and removes duplicate copies of each row. It then looks for a
 * receipt with the same customer (the statement number), reference, date and amount. Depending on
 * the receipt's confirmed flag, it confirms the receipt through ReceiptAdvConf and marks the row
 * Z, deletes the row, or leaves it in M with a remark. actionHandler is the entry point and
 * delegates to pifprocess.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.ejb.dis.DistCommon;
import ibase.webitm.utility.GenericUtility;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Stateless
public class BankPifRtgsprc extends ActionHandlerEJB  {
	GenericUtility genericUtility = GenericUtility.getInstance();

	/**
	 * Does no work and always returns an empty string.
	 */
	public String actionHandler() throws RemoteException, ITMException {
		return "";
	}
	
	/**
	 * Delegates to pifprocess with the same tranId and xtraParams; objContext is only logged. Any
	 * exception, including an ITMException from pifprocess, is logged and wrapped in a new
	 * ITMException.
	 */
	public String actionHandler(String tranId, String xtraParams, String objContext)
			throws RemoteException, ITMException {
		String xtraParam = "";
		String retStr = "";
		Document detailDom = null;
		Document headerDom = null;
		GenericUtility genericUtility = GenericUtility.getInstance();
		try {
			
			BaseLogger.log("3", getUserInfo(), null, ".......tranId......."+tranId+ "objContext["+objContext+"]xtraParams["+xtraParams+"]");

			retStr = this.pifprocess(tranId , xtraParams);
		
			return retStr;
		} catch (Exception e) {
			BaseLogger.log("3", this.getUserInfo(), null,
						"Exception :RtgsBankPifprc :process(String xmlString, String xmlString2, String windowName, String xtraParams):"
								+ e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		
		
	}
	/**
	 * Returns message text from getErrorString: NORECFND when no status M row is found or when a
	 * receipt belongs to another financial entity, otherwise VTBPRC1. The tranId argument is
	 * overwritten by each matched receipt's tran_id, so its incoming value is never used to look
	 * anything up.
	 */
	public String pifprocess(String tranId, String xtraParams) throws RemoteException, ITMException {
		BaseLogger.log("3", getUserInfo(), null,"@@@@@@@@@@@@@@@@@@@@ inside RtgsBankPif Process@@@@@@@@@@@@@@@");
		Connection conn = null;
		GenericUtility genericUtility = GenericUtility.getInstance();
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmtlogin = null;
		PreparedStatement pstmtSite = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rslogin = null;
		ResultSet rsSite = null;
		String sql = "";
		ConnDriver connDriver = null;
		String userId = "";
		String errString = "";
		String errCode = "";
		ValidatorEJB validatorEJB = null;
		ITMDBAccessEJB itmDBAccessEJB = null;
		boolean isError = false;
		boolean updateCnt = false;		
		DistCommon disCommon = null;
		String forcedFlag = "";
		ReceiptAdvConf Conf = null;
		
		itmDBAccessEJB = new ITMDBAccessEJB();
		validatorEJB = new ValidatorEJB();
		connDriver = new ConnDriver();
		String confirm = "" ;
		String shDescr= "";
		
		ArrayList<String> itmPriceList = new ArrayList<>();
		
		int cnt= 0;
		int successcnt = 0;
		
		// Receives this method's connection in confirm, with forcedFlag left empty.
		Conf = new ReceiptAdvConf();
		String refdate = "";
		String refdate1="";
		String refno="";
		String custcode="";
		String ediRef="";
		String refNumber="";
		Document dom1 = null;
		String xmlParseStr = "";
		NodeList parentNodeList = null;
		NodeList childNodeList = null;
		Node parentNode = null;
		Node childNode = null;
		String description = "";
		String message = "";
		String Error = "";
		String fileName1 = "";
		int parentNodeListLength = 0;
		int detField1 = 0;
		int cnt1 = 0;
		Date refDate = null;
		String retString = "";
		String retString1 = "";
		String currentTime ="";
		java.util.Date FromDate = null;
		String amount ="";
		String statNo ="";
		String refNum="";
		String Status1 = "";
		String refNoOrg = "";
		 String tranId1 = "";
		 String loginSite = "";
		 String siteCode = "";
		// Never assigned, so the error remarks built below read "Rcp No-<id>::<message>".
		String msgNo = "";
		
		
		try {
			conn = getConnection();
			connDriver = null;
			// Auto-commit is off, and the finally block commits whatever was done, or rolls back
			// after a caught exception. This includes the early NORECFND return, so rows handled
			// earlier stay changed.
			conn.setAutoCommit(false);
			 // The login site decides which statement rows are processed: only rows from sites
			 // that share its fin_entity.
			 loginSite = GenericUtility.getInstance().getValueFromXTRA_PARAMS(xtraParams, "loginSite");
				BaseLogger.log("3", getUserInfo(), null,"Login Site Rtgs Process:["+loginSite+"]");
			// Only status M rows that have a statement number are processed; the statement number
			// is later matched against the receipt's cust_code.
			sql = "select ref_no,amount,stat_no ,ref_date from bank_statement where STATUS = ? and stat_no is not null and site_code in(select site_code from site where fin_entity =(select fin_entity from site where site_code=?)) ";
			pstmt1 = conn.prepareStatement(sql);
			pstmt1.setString(1, "M");
			pstmt1.setString(2, loginSite);
			rs1 = pstmt1.executeQuery();
			BaseLogger.log("3", getUserInfo(), null, "sql@@@@@@"+sql);
			
			// Each statement row is handled in full, including any deletes or updates, before the
			// next row is read, all on the same connection.
			while(rs1.next())
			{
				refno = rs1.getString(1);
				amount = rs1.getString(2);
				statNo = rs1.getString(3);
				refDate = rs1.getDate(4);
				refNoOrg = refno;
				 BaseLogger.log("3", getUserInfo(), null,"RefNumber Orginial"+refno);
				 BaseLogger.log("3", getUserInfo(), null,"amount"+amount);
				 BaseLogger.log("3", getUserInfo(), null,"statNo"+statNo);
				 BaseLogger.log("3", getUserInfo(), null,"refDate"+refDate);
				 BaseLogger.log("3", getUserInfo(), null,"ediRef"+ediRef);
				
				 // Short reference numbers are zero-padded to six digits to match the receipt
				 if(refno.trim().length() >= 6 )
				 {
					 refNum = refno.trim();
				 }
				 else
				 {	 
					 BaseLogger.log("3", getUserInfo(), null,"Req Decimal");
					  refNum = getReqDecimal(refno.trim());
					 BaseLogger.log("3", getUserInfo(), null,"RefNumber"+refNum);
				
				 }
				 BaseLogger.log("3", getUserInfo(), null,"@@@@@RefNumber"+refNum);
				 BaseLogger.log("3", getUserInfo(), null,"#############RefNumber of Bank Statement"+refNoOrg);
				 
				 // Counts rows with the same four keys whatever their status, so copies of one
				 // entry can be detected.
				 sql = "select count(*) from bank_statement  where ref_no = ? and amount= ? and stat_no=? and ref_date=?";
				 pstmt = conn.prepareStatement(sql);
				 pstmt.setString(1, refNoOrg);
				 pstmt.setString(2, amount);
				 pstmt.setString(3, statNo);
				 pstmt.setDate(4, refDate);
				 rs= pstmt.executeQuery();
				 if (rs.next()) {
						cnt1 = rs.getInt(1);	
				}
				 BaseLogger.log("3", getUserInfo(), null,"cnt1 is#############"+cnt1);
				 rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
				
				 // Keeps the first status M copy found and deletes the other M copies; rows in
				 // other statuses stay. Example: copies A(M), B(M) and C(Z) give a count of 3; A
				 // is kept, B is deleted and C is untouched.
				 if(cnt1 >1)
				 {
					 
					 sql = "select tran_id from bank_statement  where status = ? and ref_no = ? and amount= ? and stat_no=? and ref_date=?";
					 pstmt = conn.prepareStatement(sql);
					 pstmt.setString(1, "M");
					 pstmt.setString(2, refNoOrg);
					 pstmt.setString(3, amount);
					 pstmt.setString(4, statNo);
					 pstmt.setDate(5, refDate);
					 rs= pstmt.executeQuery();
					 if (rs.next()) {
						 	tranId1 = rs.getString(1);	
						 	 BaseLogger.log("3", getUserInfo(), null,"tranId1"+tranId1);
					 	}
					 rs.close();
					 rs = null;
					 pstmt.close();
					 
					 sql = "delete from  bank_statement where ref_no = ? and amount= ? and stat_no=? and ref_date=? and tran_id != ? and status = ?";
					 pstmt = conn.prepareStatement(sql);
					 pstmt.setString(1, refNoOrg);
					 pstmt.setString(2, amount);
					 pstmt.setString(3, statNo);
					 pstmt.setDate(4, refDate);
					 pstmt.setString(5, tranId1.trim());
					 pstmt.setString(6, "M");
					 int i=pstmt.executeUpdate();
					 BaseLogger.log("3", getUserInfo(), null,"Delete  Successfully@@@@@@@@@@@@@@@@@@@"+i);
					 pstmt.close();
					 pstmt = null;

		
				 }
				
				// The receipt is matched on the padded reference, while the statement updates
				// below use the original refno.
				sql = "select count(1) from receipt where cust_code = ? and ref_no=? and ref_date = ? and chq_amt =? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, statNo.trim());
				pstmt.setString(2, refNum.trim());
				pstmt.setDate(3, refDate);
				pstmt.setString(4, amount.trim());
				rs= pstmt.executeQuery();
				if (rs.next()) {
					cnt = rs.getInt(1);	
			}
			BaseLogger.log("3", getUserInfo(), null," sql@@@"+sql+"-->count"+cnt);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			if( cnt > 0)
			{
			 	BaseLogger.log("3", getUserInfo(), null,"@@ Count>0");
				// This lookup matches date and amount as the count does and reads only the first
				// row. The count above guarantees at least one such row exists.
				sql = "select tran_id,confirmed,site_code from receipt  where cust_code = ? and ref_no=? and ref_date = ? and chq_amt =? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, statNo.trim());
				pstmt.setString(2, refNum.trim());
				pstmt.setDate(3, refDate);
				pstmt.setString(4, amount.trim());
				rs= pstmt.executeQuery();
				 BaseLogger.log("3", getUserInfo(), null,"sql@@@@@"+sql);
				if (rs.next()) {
					// Overwrites the method's tranId argument with the receipt's own id, which is
					// then used for confirmation and in remarks.
					tranId = rs.getString(1);
					confirm = rs.getString(2);	
					siteCode = checkNull(rs.getString(3));
			 
				}
				 BaseLogger.log("3", getUserInfo(), null,"confirm["+confirm+"] traniD"+tranId+"] Site Code["+siteCode+"]");
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// A missing or blank confirmed flag is treated as unconfirmed, so the receipt goes
				// to confirmation.
				if(confirm == null ||  confirm.trim().length() == 0)
				{
					confirm = "N";
				}
			
				 BaseLogger.log("3", getUserInfo(), null,"confirm["+confirm+"] tranID["+tranId+"] Site COde["+siteCode+"]");
				
				String finLogin = "";
				String finSite = "";
				
				// The login site's and the receipt site's fin_entity are compared; checkNull turns
				// a missing site into "", so an unknown site only matches another unknown one.
				sql = "select fin_entity from site where site_code=?";
				pstmtlogin = conn.prepareStatement(sql);
				pstmtlogin.setString(1, loginSite);
				rslogin = pstmtlogin.executeQuery();
				if (rslogin.next()) {
					
					finLogin = checkNull(rslogin.getString(1));
			 
				}
				
				rslogin.close();
				rslogin = null;
				pstmtlogin.close();
				pstmtlogin = null;
				 BaseLogger.log("3", getUserInfo(), null,"finLogin["+finLogin+"]");
				 
				 
				 sql = "select fin_entity from site where site_code=?";
					pstmtSite = conn.prepareStatement(sql);
					pstmtSite.setString(1, siteCode);
					rsSite = pstmtSite.executeQuery();
					if (rsSite.next()) {
						
						finSite = checkNull(rsSite.getString(1));
				 
					}
					
					 BaseLogger.log("3", getUserInfo(), null,"finSite["+finSite+"]");
					rsSite.close();
					rsSite = null;
					pstmtSite.close();
					pstmtSite = null;
					 BaseLogger.log("3", getUserInfo(), null,"!(finLogin.trim()["+finLogin.trim()+"] .equals(finSite.trim()["+finSite.trim()+"]");
				 
					 // A mismatch stops the whole run at this row, and the remaining statement
					 // rows are not processed.
					 if(!finLogin.trim().equals(finSite.trim()))
					 {
						 BaseLogger.log("3", getUserInfo(), null,"finLogin"+finLogin);
						 BaseLogger.log("3", getUserInfo(), null,"finSite"+finSite);
						 errString  = itmDBAccessEJB.getErrorString("","NORECFND",userId,"",conn);
						 return errString;
					 }
					 
					 BaseLogger.log("3", getUserInfo(), null,"MAtch SIte Code Rtgs");
			
			// Only an "N" flag, in any case, leads to confirmation; any other value counts as
			// already confirmed.
			if(confirm!= null && confirm.equalsIgnoreCase("N"))
			{
				
				boolean isPreview = false;
				 // isPreview false asks for a real confirmation rather than a preview.
				 retString1 = Conf.confirm(tranId,xtraParams,forcedFlag,conn,isPreview);
				
				 // A result that contains VTCICONF3, or an empty result, counts as success. The
				 // row then moves to status Z, which the status M query above no longer selects.
				 if(retString1.contains("VTCICONF3") || retString1.trim().length() == 0)
					{
						
			
						String remark = "Receipt No - "+tranId+":confirm Successfully";
						 BaseLogger.log("3", getUserInfo(), null,"Ref Number"+refno.trim());
						// Rows are keyed here by the unpadded reference number, as stored in
						// bank_statement.
						sql = "update bank_statement set status=?,remarks=? where stat_no = ? and ref_no=? and ref_date = ? and amount =? ";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, "Z");
						pstmt.setString(2, remark);
						pstmt.setString(3, statNo.trim());
						pstmt.setString(4, refno.trim());
						pstmt.setDate(5, refDate);
						pstmt.setString(6, amount.trim());
						
						int i=pstmt.executeUpdate();
						BaseLogger.log("3", getUserInfo(), null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
						pstmt.close();
						pstmt = null;
						
					
					}
					else 
					{
						 // Any other result is parsed as XML with error elements. Each error
						 // element rebuilds retString from its message child, so the remark keeps
						 // the last error's message.
						 dom1 = parseString(retString1);
							BaseLogger.log("3", getUserInfo(), null,"dom1>>>>>: "+dom1);
							parentNodeList = dom1.getElementsByTagName("error");
							parentNodeListLength = parentNodeList.getLength();

							for( int lineCount =0;lineCount<parentNodeListLength ; lineCount++)
							{
								parentNode = parentNodeList.item(lineCount);
								childNodeList = parentNode.getChildNodes();
								BaseLogger.log("3", getUserInfo(), null,"childNodeList["+childNodeList+"]");
								
								for(detField1 = 0; detField1 < childNodeList.getLength(); detField1 ++)
								{
									childNode = childNodeList.item(detField1);
									if(childNode != null && childNode.getFirstChild() != null && childNode.getNodeName().equalsIgnoreCase("message"))
									{
										message = childNode.getFirstChild().getNodeValue().trim();
										BaseLogger.log("3", getUserInfo(), null,">>>message : "+message);
								
									}
									else if(childNode != null && childNode.getFirstChild() != null && childNode.getNodeName().equalsIgnoreCase("description"))
									{
										description = childNode.getFirstChild().getNodeValue().trim();
										BaseLogger.log("3", getUserInfo(), null,">>>Description : "+description);
								
									}
								
								}
							

								retString = "Rcp No-"+tranId+":"+msgNo+":"+message;
								// Remarks are limited to 60 characters
								if(retString.length() > 60)
								{
									// Example: a 75-character string gives extraLenth 15 and
									// totalLength 60, so substring(0, 60) keeps the first 60
									// characters.
									int retLength =  retString.length();
									int extraLenth = retLength - 60;
									int totalLength = retLength - extraLenth;
									
									BaseLogger.log("3", getUserInfo(), null,"retLength["+retLength+"]");
									BaseLogger.log("3", getUserInfo(), null,"extraLenth["+extraLenth+"]");
									BaseLogger.log("3", getUserInfo(), null,"totalLength["+totalLength+"]");
									
									 retString = retString.substring(0,totalLength);
									 BaseLogger.log("3", getUserInfo(), null,"retString Grater than then Remark is["+retString+"]");
								
								}
								else
								{
									  // Rebuilds the same string as above, so short messages are
									  // kept whole.
									  retString = "Rcp No-"+tranId+":"+msgNo+":"+message;
								}
								BaseLogger.log("3", getUserInfo(), null,"retString Final RTgs Process["+retString+"]");

							}
							BaseLogger.log("3", getUserInfo(), null,"The Record of tran_id : "+tranId+ "State No:"+statNo+" and Reference Number : "+refNum+" and Reference Date :  "+refDate+" and Cheque Amount : "+amount+":"+retString+" is   Unconfirmed");
							
							 BaseLogger.log("3", getUserInfo(), null,"Ref Number"+refno.trim());
							BaseLogger.log("3", getUserInfo(), null,"if Error ---> Update Status M");
							// The row stays in status M with the error as its remark, so a later
							// run selects it again.
							sql = "update bank_statement set status=?,remarks=? where stat_no = ? and ref_no=? and ref_date = ? and amount =? ";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, "M");
							pstmt.setString(2, retString);
							pstmt.setString(3, statNo.trim());
							pstmt.setString(4, refno.trim());
							pstmt.setDate(5, refDate);
							pstmt.setString(6, amount.trim());
							
							int i=pstmt.executeUpdate();
							BaseLogger.log("3", getUserInfo(), null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
							pstmt.close();
							pstmt = null;
	
					}
				
			}
			else
			{
				
				String remark = "Receipt No -"+tranId+":Already confirm";
				 BaseLogger.log("3", getUserInfo(), null,"Ref Number"+refno.trim());
				 
				 BaseLogger.log("3", getUserInfo(), null,"Added Delete Statement");
				 
					// For a receipt that is already confirmed, the status M statement rows with
					// these keys are deleted rather than marked.
					sql = "delete from  bank_statement where stat_no = ? and ref_no=? and ref_date = ? and amount =? and status=? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, statNo.trim());
					pstmt.setString(2, refno.trim());
					pstmt.setDate(3, refDate);
					pstmt.setString(4, amount.trim());
					pstmt.setString(5, "M");
					int i=pstmt.executeUpdate();
					BaseLogger.log("3", getUserInfo(), null,"Not Data found @@@@@@@@@@@@@@@@@@@"+i);
					pstmt.close();
					pstmt = null;
			}
			BaseLogger.log("3", getUserInfo(), null,"Complete Process");
				
		}
			else
			{
				BaseLogger.log("3", getUserInfo(), null,"Else no Found Record");
				retString = "No Data Found";
				
				// With no matching receipt, the row stays in status M with the remark "No Data
				// Found", so it is retried on later runs.
				sql = "update bank_statement set status=?,remarks=? where stat_no = ? and ref_no=? and ref_date = ? and amount =? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, "M");
				pstmt.setString(2, retString);
				pstmt.setString(3, statNo.trim());
				pstmt.setString(4, refno.trim());
				pstmt.setDate(5, refDate);
				pstmt.setString(6, amount.trim());
				
				int i=pstmt.executeUpdate();
				BaseLogger.log("3", getUserInfo(), null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
				pstmt.close();
				pstmt = null;
			}
			
			// Set once any row has been handled, whatever its outcome.
			updateCnt = true; 
			
			
			
		}
			rs1.close();
			rs1 = null;
			pstmt1.close();
			pstmt1 = null;
			
			// No status M row was found for the login site's financial entity.
			if (!updateCnt) {
				
				errString = itmDBAccessEJB.getErrorString("","NORECFND",userId,"",conn);
				 BaseLogger.log("3", getUserInfo(), null,"errString Rtgs Count"+errString);
			}
			if (errString != null && errString.trim().length() != 0) {
				return errString;
			}
			// userId is still empty here, as in every getErrorString call in this method.
			errCode = "VTBPRC1";
			errString = itmDBAccessEJB.getErrorString("", errCode, userId);
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null,"Exception: confirm method ..> " + e.getMessage());
			e.printStackTrace();
			// Makes the finally block roll back every change of this run instead of committing it.
			isError = true;
			throw new ITMException(e);
		} finally {
			// Runs on every exit from the try, including the early returns, so each path ends in
			// either a commit or a rollback.
			if (conn != null) {
				try {
					if (isError) {
						conn.rollback();
						BaseLogger.log("3", this.getUserInfo(), null,
								"RtgsBankPifprc: Connection Rollback");
					} else {
						conn.commit();
						BaseLogger.log("3", this.getUserInfo(), null,
								"RtgsBankPifprc: Connection Commit");
					}
					conn.close();
					conn = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Runs only when the finally block left conn non-null, which happens when its commit,
		// rollback or close threw.
		if (conn != null) {
			try {
				if (isError) {
					conn.rollback();
					BaseLogger.log("3", this.getUserInfo(), null,
							"RtgsBankPifprc: Connection Rollback");
				} else {
					conn.commit();
					BaseLogger.log("3", this.getUserInfo(), null,
							"RtgsBankPifprc: Connection Commit");
				}
				conn.close();
				conn = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return errString;
	}
	  /**
	   * Parses the reference as an int and formats it with at least six digits, for example "42"
	   * to "000042". A non-numeric reference throws NumberFormatException, which pifprocess's
	   * catch turns into an ITMException and a rollback.
	   */
	  public String getReqDecimal(String chqAmt)
	  {
		 
		  DecimalFormat df = new DecimalFormat("000000");  
		  int num= Integer.parseInt(chqAmt);
		  String  refAmt = df.format(num);  
		  BaseLogger.log("3", getUserInfo(), null,"@@@@@"+refAmt);
		  return refAmt;
	  }
	  /**
	   * Turns null into "" so that the trim and equals calls in pifprocess cannot fail on a
	   * missing column value.
	   */
	  private String checkNull(String input) {
			if (input == null) {
				input = "";
			}
			return input;
		}
	
}
