/*
 * Reconciles bank statement lines with receipts for the financial entity of the login site. Each
 * statement line with status E and no stat_no is first de-duplicated. It is then matched to a
 * receipt by reference, cheque amount and entry batch number. An unconfirmed receipt is confirmed
 * through ReceiptAdvConf on the same connection. The line is then marked Z, or keeps status E with
 * an error remark. A line whose receipt is already confirmed is deleted, and a line with no
 * receipt gets the remark "No Data Found". The result is a message string from getErrorString.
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

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Stateless
public class BankPiFprc extends ActionHandlerEJB implements BankPiFprcLocal,BankPiFprcRemote 
{
	GenericUtility genericUtility	 = GenericUtility.getInstance();

	/**
	 * The no-argument entry point does no work and returns an empty string.
	 */
	public String actionHandler() throws RemoteException, ITMException 
	{
		return "";
	}

	/**
	 * Runs pifprocess with tranId and xtraParams. objContext is only logged. Any exception is
	 * rethrown wrapped in ITMException.
	 */
	public String actionHandler(String tranId, String xtraParams,String objContext) throws RemoteException, ITMException 
	{
		String xtraParam = "";
		String retStr = "";
		Document detailDom = null;
		Document headerDom = null;
		GenericUtility genericUtility	 = GenericUtility.getInstance();
		try 
		{
			BaseLogger.log("3",getUserInfo(),null,".......tranId......."+ tranId    +"objContext["+ objContext   +"]xtraParams["+ xtraParams +"]");
			retStr = pifprocess(tranId,xtraParams); 
			return retStr;
		} 
		catch (Exception e) 
		{
			System.out.println("Exception :BankReconPrcEJB :process(String xmlString, String xmlString2, String windowName, String xtraParams):"+ e.getMessage() +":");
			e.printStackTrace();
			throw new ITMException(e);
		}
	}
	/**
	 * Works through the statement cursor one line at a time. Each line's changes are committed as
	 * soon as a confirmation succeeds or fails; other changes wait for the next commit or the
	 * commit in finally. tranId is overwritten with each matched receipt's id.
	 */
	public String pifprocess(String tranId, String xtraParams) throws RemoteException,ITMException 
	{
		BaseLogger.log("3",getUserInfo(),null,"@@@@@@@@@@@@@@@@@@@@ inside BankPifPrc Process@@@@@@@@@@@@@@@");
		Connection conn 				= null;
		GenericUtility genericUtility	= GenericUtility.getInstance();
		PreparedStatement pstmt 		= null;
		PreparedStatement pstmt1 		= null;
		PreparedStatement pstmtlogin	= null;
		PreparedStatement pstmtSite		= null;
		ResultSet rs					= null;
		ResultSet rs1					= null;
		ResultSet rslogin				= null;
		ResultSet rsSite				= null;
		String sql 						= "";
		String activity_code 			= "";
		String activity_descr 			= "";
		String combocode 				= "";
		String combodescr 				= "";
		String floor 					= "";
		String floor_descr 				= "";
		String configunit				= "";
		String configunit_descr 		= "";
		ConnDriver connDriver 			= null;
		String userId 					= "";
		String loginEmpCode 			= "";
		String chgTerm 					= "";
		String errString 				= "";
		String errCode 					= "";
		ValidatorEJB validatorEJB 		= null;
		ITMDBAccessEJB itmDBAccessEJB 	= null;
		boolean isError 				= false;
		double tempAMt					= 0.0;
		double totAmt1					= 0.0;
		String orgAmt					= "";
		DistCommon disCommon 			= null;
		String forcedFlag				= "";
		ReceiptAdvConf Conf				= null;
		File csvFile 					= null; 
		File destFile 					= null; 
		File filePath 					= null;
		itmDBAccessEJB 					= new ITMDBAccessEJB();
		validatorEJB 					= new ValidatorEJB();
		connDriver 						= new ConnDriver();
        String confirm					= "";
        ArrayList<String> fileLst		= new ArrayList<String>(); 
		int sheetNo						= 0;
		int cnt							= 0;
		int successcnt					= 0;
		double Value					= 0.0;
		Conf 							= new ReceiptAdvConf();
        PreparedStatement psmt			= null;
        Document dom1					= null;
        String xmlParseStr				= "";
        NodeList parentNodeList			= null;
        NodeList childNodeList			= null;
		Node parentNode					= null;
		Node childNode					= null;
		String status					= "";
		String refNo					= "";
		String ediRef					= "";
		String amount					= "";
		String tranId1					= "";
		String description				= "";
		String message					= "";
        int parentNodeListLength		= 0;
		int	detField1					= 0;
		int counter						= 0;
		int cnt1						= 0;
        String retString 				= "";	
        String retString1 				= "";	
		String refNum 					= "";
		String Status1 					= "";
		String refNoOrg 				= "";	
		String loginSite 				= "";	
		String siteCode 				= "";	
		String msgNo 					= "";
		Node arrNode 					= null;
		NamedNodeMap nodeMap 			= null;
		 
		boolean isFlag					= true;
		boolean updateCnt				= false;
		try 
		{	
			conn = getConnection();
			connDriver = null;
			// Auto-commit is off so that a failed confirmation can be rolled back on its own
			// before its error remark is written and committed.
			conn.setAutoCommit(false);
			// loginSite picks the financial entity whose sites' statement lines are processed, and
			// it is also used for the site check on each receipt.
			loginSite = GenericUtility.getInstance().getValueFromXTRA_PARAMS(xtraParams,"loginSite");
			BaseLogger.log("3",getUserInfo(),null,"Login Site:["+ loginSite +"]");
			// unprocessed bank statement lines of the login site's financial entity
			sql="select ref_no ,edi_ref ,amount from bank_statement  where STATUS = ? and stat_no is null and site_code in(select site_code from site where fin_entity =(select fin_entity from site where site_code=?)) ";
			pstmt1 = conn.prepareStatement(sql);
			// Only lines still at status E are read, so lines marked Z or deleted in an earlier
			// run are not seen again.
			pstmt1.setString(1,"E");
			pstmt1.setString(2,loginSite);
			rs1 = pstmt1.executeQuery();
			while(rs1.next())
			{
				refNo =	rs1.getString(1);
				ediRef =rs1.getString(2);
				amount =rs1.getString(3);
				BaseLogger.log("3",getUserInfo(),null,"RefNumber"+refNo);
				// A line with a null reference is skipped without setting updateCnt.
				if (refNo == null)
				{
					continue;
				}
				BaseLogger.log("3",getUserInfo(),null,"Trim Refnumber["+refNo.trim()+"]");
				BaseLogger.log("3",getUserInfo(),null,"amount"+amount);
				BaseLogger.log("3",getUserInfo(),null,"ediRef"+ediRef);
				BaseLogger.log("3",getUserInfo(),null,"tranId1"+tranId1);
				refNoOrg =refNo;
				// References of six or more characters are used as they are; shorter ones are
				// zero-padded to six digits, so "42" becomes "000042" when the receipt is looked
				// up.
				if(refNo.trim().length()>=6)
				{
					refNum = refNo.trim();	
				}
				else
				{
					BaseLogger.log("3",getUserInfo(),null,"Req Decimal");
					refNum	= getReqDecimal(refNo.trim());
					BaseLogger.log("3",getUserInfo(),null,"RefNumber"+refNum);	
				}
				BaseLogger.log("3",getUserInfo(),null,"@@@@@RefNumber"+refNum);	
				BaseLogger.log("3",getUserInfo(),null,"#############RefNumber of Bank Statement"+refNoOrg);	
				// remove duplicate bank statement lines, keeping one
				sql="select count(*) from bank_statement  where ref_no = ? and amount= ? and edi_ref = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,refNoOrg);
				pstmt.setString(2,amount.trim());
				pstmt.setString(3,ediRef.trim());
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					cnt1 = rs.getInt(1);
				}	
				BaseLogger.log("3",getUserInfo(),null,"cnt1@@@@@@@@@@@@@@"+cnt1);
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// With duplicates, the tran_id of one status-E copy is kept and every other
				// status-E row with the same reference, EDI reference and amount is deleted; three
				// E copies leave one. Copies with another status stay.
				if (cnt1 > 1)
				{
					sql="select tran_id from bank_statement  where status = ? and ref_no= ? and amount=? and edi_ref = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,"E");
					pstmt.setString(2,refNoOrg);
					pstmt.setString(3,amount.trim());
					pstmt.setString(4,ediRef.trim());
			 		rs = pstmt.executeQuery();
			 		if(rs.next())
			 		{
			 			tranId1 = rs.getString(1);
			 			BaseLogger.log("3",getUserInfo(),null,"tranId1"+tranId1);
			 		}
			 		rs.close();
			 		rs = null;
			 		pstmt.close();
			 		sql="delete from  bank_statement where ref_no=? and edi_ref=? and amount=? and tran_id != ? and status = ?";
					pstmt = conn.prepareStatement(sql);	
	      			pstmt.setString(1,refNoOrg);
					pstmt.setString(2,ediRef.trim());
					pstmt.setString(3,amount.trim());
					pstmt.setString(4,tranId1.trim());
					pstmt.setString(5,"E");
					int i = pstmt.executeUpdate();
					BaseLogger.log("3",getUserInfo(),null,"Delete  Successfully@@@@@@@@@@@@@@@@@@@"+i);
					pstmt.close();
					pstmt = null;
				}
				// look for a matching receipt
				sql="select count(1) from receipt  where ref_no = ? and chq_amt= ? and entry_batch_no = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,refNum.trim());
				pstmt.setString(2,amount.trim());
				pstmt.setString(3,ediRef.trim());
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					cnt = rs.getInt(1);
				}	
				BaseLogger.log("3",getUserInfo(),null,"sql@@"+sql+"count-->"+cnt);
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				// A count above zero means a receipt exists; otherwise the else branch records "No
				// Data Found".
				if(cnt > 0)
				{
					BaseLogger.log("3",getUserInfo(),null,"@@ Count>0");
					// Takes the first receipt with this reference, amount and entry_batch_no, as
					// the count does.
					sql="select tran_id,confirmed,site_code from receipt  where ref_no = ? and chq_amt=? and entry_batch_no = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,refNum.trim());
					pstmt.setString(2,amount.trim());
					pstmt.setString(3,ediRef.trim());
			 		rs = pstmt.executeQuery();
			 		if(rs.next())
			 		{
			 			tranId = rs.getString(1);
			 			confirm = rs.getString(2);
			 			siteCode = checkNull(rs.getString(3));
			 		}
			 		// A null or blank confirmed flag is treated as N, so such a receipt goes on to
			 		// be confirmed.
			 		if (confirm == null || confirm.trim().length() ==0)
			 		{
			 			confirm = "N";	
			 		}
			 		BaseLogger.log("3",getUserInfo(),null,"confirm["+confirm+"] tranID["+tranId+"] Site COde["+siteCode+"]");
			 		rs.close();
			 		rs = null;
			 		pstmt.close();
			 		pstmt = null;
			 		
			 		// receipt site must belong to the login site's financial entity
			 		String finLogin = "";	
			 		String finSite = "";
			 		sql="select fin_entity from site where site_code=?";
			 		pstmtlogin = conn.prepareStatement(sql);	
		    		pstmtlogin.setString(1,loginSite);
		    		rslogin = pstmtlogin.executeQuery();
		    		if(rslogin.next())
		    		{
		    			finLogin	= checkNull(rslogin.getString(1));
		    		}
			 		rslogin.close();
		    		rslogin = null;
		    		pstmtlogin.close();
		    		pstmtlogin = null;
		    		BaseLogger.log("3",getUserInfo(),null,"finLogin["+ finLogin +"]" );
		    		sql="select fin_entity from site where site_code=?";
			 		pstmtSite = conn.prepareStatement(sql);
			 		pstmtSite.setString(1,siteCode);
		    		rsSite = pstmtSite.executeQuery();
		    		if(rsSite.next())
		    		{
		    			finSite	= checkNull(rsSite.getString(1));
		    		}
		    		BaseLogger.log("3",getUserInfo(),null,"finSite["+ finSite +"]" );
		    		rsSite.close();
		    		rsSite = null;
		    		pstmtSite.close();
		    		pstmtSite = null;
		    		BaseLogger.log("3",getUserInfo(),null,"!(finLogin.trim()["+finLogin.trim() +"] .equals(finSite.trim()["+finSite.trim()+"]" );
		    		// If the two financial entities differ, the method returns NORECFND at once.
		    		// Remaining statement lines are not processed, and the finally block commits
		    		// the work already done. A receipt site with no site row gives an empty
		    		// finSite, which fails this check unless finLogin is also empty.
		    		if(!(finLogin.trim().equals(finSite.trim())))
		    		{
		    			BaseLogger.log("3",getUserInfo(),null,"finLogin"+ finLogin);
		    			BaseLogger.log("3",getUserInfo(),null,"finSite"+ finSite);
		 				errString = itmDBAccessEJB.getErrorString("","NORECFND",userId,"",conn);
		 				return errString;
		    		}
		    		BaseLogger.log("3",getUserInfo(),null,"MAtch SIte Code");
		    		// Only an N flag, in any case, leads to confirmation; any other value counts
		    		// as already confirmed.
		    		if(confirm != null && confirm.equalsIgnoreCase("N"))
		    		{
		    			boolean isPreview = false;
			    		// ReceiptAdvConf.confirm runs on this connection with an empty forced flag
			    		// and no preview, so its changes share this transaction.
			    		retString1 = Conf.confirm(tranId,xtraParams,forcedFlag,conn,isPreview);
		    				// An empty result, or one containing VTCICONF3, counts as a successful
		    				// confirmation.
		    				if(retString1.contains("VTCICONF3") || retString1.trim().length()==0)
		    				{
		    					BaseLogger.log("3",getUserInfo(),null,"retString1.trim().length() == 0["+retString1+"]");
		    					String remark ="Receipt No - " + tranId  +":"+ "confirm Successfully";
		    					BaseLogger.log("3",getUserInfo(),null,"Ref Number"+ refNo.trim());
				    			// The update matches on the trimmed original reference, not the
				    			// padded refNum, together with the EDI reference and amount.
				    			sql ="update bank_statement set status=?,remarks=? where ref_no=? and edi_ref=? and amount=?";
		 				    	pstmt = conn.prepareStatement(sql);
		 				    	pstmt.setString(1,"Z");
					 			pstmt.setString(2,remark);
		 				    	pstmt.setString(3,refNo.trim());
		 				    	pstmt.setString(4,ediRef.trim());
		 				    	pstmt.setString(5,amount.trim());
		 				    	int i = pstmt.executeUpdate();
		 				    	BaseLogger.log("3",getUserInfo(),null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
		 				    	pstmt.close();
		 				    	pstmt = null;
		 				    	conn.commit();
		    				}		    			
		    				else 
		    				{
						    		// The rollback undoes whatever the failed confirmation wrote
						    		// before the error remark is saved and committed.
						    		conn.rollback();
		    				    	BaseLogger.log("3",getUserInfo(),null,"Recent  retString1 !=null["+retString1+"]");
						    		dom1=new ValidatorEJB().parseString(retString1);
						    		// msgNo is taken from the id attribute of the first error
						    		// element in the returned XML.
						    		arrNode =dom1.getElementsByTagName("error").item(0); // id of the first error is the message number
						        		nodeMap =arrNode.getAttributes();
										msgNo = nodeMap.getNamedItem("id").getNodeValue().trim();
										BaseLogger.log("3",getUserInfo(),null,"msgno[" + msgNo  + "]");
					    		BaseLogger.log("3",getUserInfo(),null," retString1 dom1>>>>>: "+dom1);
					    		parentNodeList = dom1.getElementsByTagName("error");
								parentNodeListLength = parentNodeList.getLength();
								BaseLogger.log("3",getUserInfo(),null,"parentNodeListLength["+parentNodeListLength +"]");
								// retString is rebuilt for each error element, so the remark keeps
								// the last error's message together with the first error's msgNo.
								for(int lineCount=0;lineCount<parentNodeListLength;lineCount++)
								{
									parentNode=parentNodeList.item(lineCount);
									childNodeList=parentNode.getChildNodes(); 
									BaseLogger.log("3",getUserInfo(),null,"childNodeList[" + childNodeList + "]");
									for(detField1=0;detField1<childNodeList.getLength();detField1++) 
									{
										childNode=childNodeList.item(detField1);
										if(childNode!=null && childNode.getFirstChild()!=null && childNode.getNodeName().equalsIgnoreCase("message"))	
										{
											message=childNode.getFirstChild().getNodeValue().trim();
											BaseLogger.log("3",getUserInfo(),null,">>>message : "+message);
										}else if(childNode!=null && childNode.getFirstChild()!=null && childNode.getNodeName().equalsIgnoreCase("description"))	
										{
											description=childNode.getFirstChild().getNodeValue().trim();
											BaseLogger.log("3",getUserInfo(),null,">>>Description : "+description);
										}
									}
									// The remark takes the form "Rcp
									// No-<receipt>:<msgNo>:<message>".
									retString = "Rcp No-" + tranId + ":" + msgNo + ":" + message ;
									 
									// remark is limited to 60 characters
									if(retString.length() > 60)
									{
										// totalLength works out to 60, so a 75-character remark
										// has 15 characters cut from its end.
										int retLength	 = retString.length();
										int extraLenth	= (retLength - 60);
										int totalLength = (retLength - extraLenth);
										BaseLogger.log("3",getUserInfo(),null,"retLength[" + retLength + "]");
										BaseLogger.log("3",getUserInfo(),null,"extraLenth[" + extraLenth + "]");
										BaseLogger.log("3",getUserInfo(),null,"totalLength[" + totalLength + "]");
										retString = retString.substring(0,totalLength);
										BaseLogger.log("3",getUserInfo(),null,"retString Grater than then Remark is["+  retString +"]");
									}
									BaseLogger.log("3",getUserInfo(),null,"retString Final Bnak Pif Process["+  retString +"]");
								}
									BaseLogger.log("3",getUserInfo(),null,"Ref Number" + refNo.trim());
									BaseLogger.log("3",getUserInfo(),null,"if Error ---> Update Status M");
									// The line keeps status E, so a later run retries it; only the
									// remark changes.
									sql ="update bank_statement set status=?,remarks=? where ref_no=? and edi_ref=? and amount=?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1,"E");
									pstmt.setString(2,retString);
									pstmt.setString(3,refNo.trim());
									pstmt.setString(4,ediRef.trim());
									pstmt.setString(5,amount.trim());
									int i = pstmt.executeUpdate();
									BaseLogger.log("3",getUserInfo(),null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
									pstmt.close();
									pstmt = null;
									conn.commit();
		    				}
		    		}
		    		else 
		    		{
		    				// remark is built here but not written, because the line is deleted
		    				// below.
		    				String remark =  "Receipt No -" + tranId  +":"+"Already confirm";
		    					BaseLogger.log("3",getUserInfo(),null,"Ref Number"+ refNo.trim());
		    					// Now Delete The Record
		    					BaseLogger.log("3",getUserInfo(),null,"Added Delete Statement");
		    					// Only status-E rows with this reference, EDI reference and amount
		    					// are removed.
		    					sql="delete from  bank_statement where ref_no=? and edi_ref=? and amount=? and status=?";
								pstmt = conn.prepareStatement(sql);	
				      			pstmt.setString(1,refNo.trim());
								pstmt.setString(2,ediRef.trim());
								pstmt.setString(3,amount.trim());
								pstmt.setString(4,"E");
								int i = pstmt.executeUpdate();
								BaseLogger.log("3",getUserInfo(),null,"confirm Successfully@@@@@@@@@@@@@@@@@@@"+i);
								pstmt.close();
								pstmt = null;
		    		}
		    		BaseLogger.log("3",getUserInfo(),null,"Already Process");
				}	
				else
				{
					BaseLogger.log("3",getUserInfo(),null,"Else no Found Record Condition");
					retString	= "No Data Found";
					// The line stays at status E with the remark "No Data Found" and is retried on
					// a later run.
					sql ="update bank_statement set status=?,remarks=? where ref_no=? and edi_ref=? and amount=?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,"E");
					pstmt.setString(2,retString);
					pstmt.setString(3,refNo.trim());
					pstmt.setString(4,ediRef.trim());
					pstmt.setString(5,amount.trim());
					int i = pstmt.executeUpdate();
					BaseLogger.log("3",getUserInfo(),null,"Not Data found @@@@@@@@@@@@@@@@@@@"+i);
					pstmt.close();
					pstmt = null;
				}
				// updateCnt records that at least one non-null reference was handled, and counter
				// counts those lines.
				updateCnt = true;
				counter++;
	    		}
	    		rs1.close();
	    		rs1 = null;
	    		pstmt1.close();
	    		pstmt1 = null;
	    		// end first cursor
				BaseLogger.log("3",getUserInfo(),null,"CHEK isFlag:::["+isFlag+"]");
				if(!isFlag)	//error
				{
					BaseLogger.log("3",getUserInfo(),null,"PROCESS FAILUER");
					errString = "VTPRCERR";
					errString	= itmDBAccessEJB.getErrorString("",errString,"","",conn);
				}
				// If no line was handled, NORECFND is returned.
				if (!updateCnt)
				{
					errString = itmDBAccessEJB.getErrorString("","NORECFND",userId,"",conn);
					BaseLogger.log("3",getUserInfo(),null,"errString BankPif Count" + errString );
				}
				// Any error text found here is returned instead of the success message.
				if(errString!=null  && errString.trim().length() != 0)
				{
					String str1 = errString;
					return str1;		
				}
				else
				{   
					// On success, the message for VTBPRC1 is fetched and returned at the end of
					// the method.
					errCode = "VTBPRC1";
					errString = itmDBAccessEJB.getErrorString("",errCode,userId);         
				}
		}
		catch(Exception e) 
		{
			// The exception reaches the caller as ITMException. Uncommitted work is rolled back.
			isError = true;
			e.printStackTrace();
			BaseLogger.log("3",getUserInfo(),null,"Exception: Process method ..> "+ e.getMessage());
			throw new ITMException(e);
		}
		finally 
		{
			// The statements and result sets are closed one by one; a failure in closing is only
			// printed and does not stop the connection handling below.
			try
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if (rs1 != null)
				{
					rs1.close();
					rs1 = null;
				}
				if (pstmt1 != null)
				{
					pstmt1.close();
					pstmt1 = null;
				}
				if (rslogin != null)
				{
					rslogin.close();
					rslogin = null;
				}
				if (pstmtlogin != null)
				{
					pstmtlogin.close();
					pstmtlogin = null;
				}
				if (rsSite != null)
				{
					rsSite.close();
					rsSite = null;
				}
				if (pstmtSite != null)
				{
					pstmtSite.close();
					pstmtSite = null;
				}
			}
			catch (Exception d)
			{
				d.printStackTrace();
			}
			// The remaining work is committed unless an exception set isError, and the connection
			// is then closed and set to null.
			if (conn != null) 
			{
				try 
				{
					if (isError) 
					{
						conn.rollback();
						BaseLogger.log("3",getUserInfo(),null,"Process: Connection Rollback");
					}
					else 
					{
						conn.commit();
						BaseLogger.log("3",getUserInfo(),null,"Process: Connection Commit");
					}
					conn.close();
					conn = null;
				}
				catch (Exception d) 
				{
					d.printStackTrace();
				}
			}
		}
		if (conn != null) 
		{
			try 
			{
				if (isError) 
				{
					conn.rollback();
					BaseLogger.log("3",getUserInfo(),null,"Process: Connection Rollback");
				}
				else 
				{
					conn.commit();
					BaseLogger.log("3",getUserInfo(),null,"Process: Connection Commit");
				}
				conn.close();
				conn = null;
			}
			catch (Exception d) 
			{
				d.printStackTrace();
			}
		}
		return errString;
	}
	/**
	 * Zero-pads a numeric reference to at least six digits, for example "123" to "000123".
	 * Integer.parseInt throws NumberFormatException on non-numeric text, which pifprocess wraps in
	 * ITMException and rolls back.
	 */
	public String  getReqDecimal(String chqAmt)
	{
		
		DecimalFormat df = new DecimalFormat("000000");
		int num = Integer.parseInt(chqAmt);
		String refAmt = df.format(num);
		BaseLogger.log("3",getUserInfo(),null,"@@@@@"+refAmt);
		return refAmt;
	}
	/**
	 * Maps null to an empty string so that the site and entity values can be trimmed and compared
	 * without a null check.
	 */
	private String checkNull(String input)
	{
		if(input == null)
		    {
			input = "";
		    }
		return input;
	}
}
