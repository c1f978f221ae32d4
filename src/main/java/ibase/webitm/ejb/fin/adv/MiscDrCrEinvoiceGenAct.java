/*
 * Generates an e-invoice for a misc_drcr_rcp transaction. actionEinvoiceGen reads that row's
 * tran_ser and closes its connection, then passes the id and series to generateEinvoice with no
 * connection. generateEinvoice checks e_invoice for matching rows and takes the first one still
 * pending. It skips that row when e_invoice_update already has a reg_stat '1' entry; otherwise it
 * builds JSON through EInvoiceProcessData and sends it with EInvoicePush. Most results are
 * messages fetched by code from ITMDBAccessEJB.getErrorString. A connection that generateEinvoice
 * opens itself is committed or rolled back and closed there, while a caller's connection is left
 * open and uncommitted.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.gstclient.EInvoiceProcessData;
import ibase.webitm.ejb.gstclient.EInvoicePush;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MiscDrCrEinvoiceGenAct extends ActionHandlerEJB {
	
	E12GenericUtility genericUtility= new E12GenericUtility();

	public MiscDrCrEinvoiceGenAct() 
	{
	}

	/**
	 * Any exception from the lookup or from generateEinvoice is logged and rethrown wrapped in
	 * ITMException.
	 */
	public String actionEinvoiceGen(String tranId, String xtraParams, String forcedFlag) throws RemoteException,ITMException 
	{
		Connection conn= null;
		// If tranId has no misc_drcr_rcp row, refSer keeps this initial value and is still passed
		// on as the series.
		String retString = "", sql = "", refSer ="";
		System.out.println("inside MiscDrCrEinvoiceGenAct.actionEinvoiceGen tranId:::" + tranId);
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		
		try
		{
			conn = this.getConnection();
			
			sql = "select tran_ser from misc_drcr_rcp where tran_id = ?";
 			pstmt = conn.prepareStatement(sql);
 			pstmt.setString(1, tranId);
 			rs = pstmt.executeQuery();
 			
 			if (rs.next())
 			{
 				refSer = rs.getString(1);
 			}
 			rs.close();
 			rs = null;
 			pstmt.close();
 			pstmt = null;

			// Setting conn to null after closing it means the finally block does nothing on the
			// normal path.
			conn.close();
			conn = null;
			System.out.println("inside actionEinvoiceGen refSer:::" + refSer);
			
			// This connection is null here, so generateEinvoice opens, commits or rolls back, and closes its own.
			retString = generateEinvoice(tranId, refSer, xtraParams, conn);
			System.out.println("inside actionEinvoiceGen retString:::" + retString);
			
			
			return retString;
		} catch (Exception e) {
			e.printStackTrace();
			BaseLogger.log("3", this.getUserInfo() , null , "Exception actionEinvoiceGen.actionEinvoiceGen::" + e.getMessage());
			throw new ITMException(e); 
		}
		finally
		{
			try
			{
				// A live connection reaches this point only when the tran_ser lookup threw before
				// the explicit close.
				if (conn != null && !conn.isClosed())
				{
					conn.close();
					conn = null;
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * Returns a getErrorString message, the push result, or an empty String. The empty String
	 * comes back when no row is pending or when an update with reg_stat '1' already exists. A
	 * SQLException propagates as ITMException; any other exception turns into the EINVFAILED
	 * message.
	 */
	public String generateEinvoice(String refId, String refSer, String xtraParams, Connection conn) throws RemoteException, ITMException 
	{
		PreparedStatement pstmt = null, pstmt1 = null;		
		ResultSet rs = null, rs1 = null;
		
		String sql = "", retString = "";
		int count = 0; boolean isError = false, isLocConn = false;
		
		ArrayList<String> tranIdList = null;
		HashMap processDataMap = null;		
		ArrayList<JSONObject> invoiceJsonObjList =new ArrayList<JSONObject>();
		String traceMsg = "";
		// procStatus is never reassigned, so PROCESS_STATUS is always sent with this initial
		// value.
		String refNo="",siteCodeShip="",procStatus="",tranId="";
		
		ITMDBAccessEJB itmDBAccessEJB= new ITMDBAccessEJB();
		
		try
		{
			// A null conn makes this method own the transaction, and isLocConn later drives commit
			// or rollback and the close in finally.
			if (conn == null)
			{
				conn = this.getConnection();
				isLocConn = true;
			}
			
			System.out.println("inside generateEinvoice refId:::..."+refId+" ref_ser::" +refSer);
			
 			sql = "select count(*) from e_invoice where ref_id = ? and ref_ser = ?";
 			pstmt = conn.prepareStatement(sql);
 			pstmt.setString(1, refId);
 			pstmt.setString(2, refSer);
 			rs = pstmt.executeQuery();

 			if (rs.next())
 			{
 				count = rs.getInt(1);
 			}
 			rs.close();
 			rs = null;
 			pstmt.close();
 			pstmt = null;

 			// The count ignores proc_stat, so NOEINVOICE appears only when no e_invoice row exists
 			// at all for this ref_id and ref_ser.
 			if (count == 0)
 			{
 				retString = itmDBAccessEJB.getErrorString("" , "NOEINVOICE" , "", "", conn);
			}
 			else
 			{
 				
				System.out.println("inside generateEinvoice refId:::::[" + refId + "]");
				// Only the first pending row (proc_stat 'N') is processed, and this query filters
				// on ref_id and ref_ser. When no row is pending, retString keeps its initial value.
				sql = "select tran_id, ref_id, ref_ser, site_code__ship from e_invoice where ref_id = ? and ref_ser = ? and proc_stat = 'N' ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, refId);
				pstmt.setString(2, refSer);
				rs = pstmt.executeQuery();

				if (rs.next())
				{
					int invoiceUpdtCnt = 0;
					refNo = rs.getString("ref_id");
					// refSer is overwritten from the row, which returns the same value because the
					// query filtered on it.
					refSer = rs.getString("ref_ser");
					siteCodeShip = rs.getString("site_code__ship");
					tranId = rs.getString("tran_id");
					BaseLogger.log("3", null, null, "refNo:::" + refNo + "tranId::::" + tranId);
					
					// Update rows are matched using the ref_id and ref_ser read from the pending
					// e_invoice row, with reg_stat bound as the string "1".
					sql = "select count(*) as updtCnt from e_invoice_update where ref_id = ? and ref_ser = ? and reg_stat = ?";
					pstmt1 = conn.prepareStatement(sql);
					pstmt1.setString(1, refNo);
					pstmt1.setString(2, refSer);
					pstmt1.setString(3, "1");
					rs1 = pstmt1.executeQuery();
					if(rs1.next())
					{
						invoiceUpdtCnt = rs1.getInt("updtCnt");;
					}
					if(pstmt1 != null)
					{
						pstmt1.close();
						pstmt1 = null;
					}
					if(rs1 != null)
					{
						rs1.close();
						rs1 = null;
					}
					
					//If count of updation is greater than 0 then E-Invoice is already generated for the ref_id and ref_ser.
					if(invoiceUpdtCnt > 0)
					{
						BaseLogger.log("3", null, null, "EinvoiceProcessSchedule: Successful IRN is already present against ref_id::" + refNo + " and ref_ser::" +refSer);
					}
					else
					{
						tranIdList = new ArrayList<String>();
						tranIdList.add(tranId);
						
						EInvoiceProcessData eInvoiceProcessData = new EInvoiceProcessData();
						// getProcessData gets a one-element list holding the pending row's
						// tran_id. It returns a map whose DATA entry is the JSON list and whose
						// TRACE_MSG entry is the text spliced into the error trace below.
						processDataMap = eInvoiceProcessData.getProcessData(tranIdList ,"" , conn);
						invoiceJsonObjList = (ArrayList)processDataMap.get("DATA");
						traceMsg = (String)processDataMap.get("TRACE_MSG");
						
						BaseLogger.log("3", null, null, "invoiceJsonObjList:::" + invoiceJsonObjList + "traceMsg::::" + traceMsg);
						
						if ( invoiceJsonObjList.isEmpty())
						{
							retString = itmDBAccessEJB.getErrorString("", "NULLJSON" , "", "", conn);

							// Replace the trace section of the error with the trace message
							if (retString.indexOf("<trace>") != -1)
							{
								// Example: "<e><trace>x</trace></e>" with traceMsg T becomes
								// "<e><trace> following data is incorrect: T</trace></e>". The
								// split assumes a closing "</trace>" follows the opening tag.
								String xmlStr1 = retString.substring(0, retString.indexOf("<trace>"));
								String xmlStr2 = retString.substring(retString.indexOf("</trace>") + "</trace>".length());
								retString = xmlStr1 + "<trace> following data is incorrect: " + traceMsg + "</trace>" + xmlStr2;
							}
						}	
						else
						{
							HashMap argDataMap = new HashMap();
							argDataMap.put("DATA", invoiceJsonObjList);
							argDataMap.put("SITE_CODE", siteCodeShip);
							argDataMap.put("PROCESS_STATUS", procStatus);
							
							EInvoicePush eInvoicePush = new EInvoicePush();
		                    retString = eInvoicePush.invoicePush(argDataMap, conn);
		                    BaseLogger.log("3", null, null, "retString after calling invoicePush::::" + retString);
		                    
							// A null or blank push result maps to EINVGENSUC, and text containing
							// PRCTRNREJ maps to EINVGENREJ; any other text from invoicePush is
							// returned unchanged.
							if (((retString == null) || (retString.trim().length() == 0)) && !isError )
							{				
								BaseLogger.log("3", null, null, "inside SUCCESS FIRST if ");
								retString = itmDBAccessEJB.getErrorString("", "EINVGENSUC", "", "", conn);
							}
							else if (retString.contains("PRCTRNREJ") && !isError)
							{
								BaseLogger.log("3", null, null, "inside PRCTRNREJ second if ");
								retString = itmDBAccessEJB.getErrorString("", "EINVGENREJ", "", "", conn);
							}
						}
					}
				}
				// tranIdList is still null here unless a push was prepared for a pending row.
				BaseLogger.log("3", null, null, "tranIdList is:::" + tranIdList);
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}				
 			}
		} catch (SQLException e1) {
			// Setting isError makes finally roll back an owned connection before the wrapped
			// exception propagates.
			isError = true;
			e1.printStackTrace();
			BaseLogger.log("3", this.getUserInfo() , null , "Exception ::" + e1.getMessage());
			throw new ITMException(e1); 
		} catch(Exception e)
		{
			// Failures other than SQLException are not rethrown: an owned connection is rolled
			// back and the EINVFAILED message becomes the result.
			isError = true;
			e.printStackTrace();
			BaseLogger.log("3", this.getUserInfo() , null , "Exception in generateEinvoice ::" + e.getMessage());
			retString = itmDBAccessEJB.getErrorString("" , "EINVFAILED" , "", "", conn);
		}
		finally
		{
			try
			{
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				// Commit or rollback runs before the close, so an owned connection's outcome is
				// settled before it is released.
				if (isLocConn)
				{
					if (isError)
					{
						BaseLogger.log("3", this.getUserInfo() , null , "EinvoiceGenAct::Rollback from finally.");
						conn.rollback();
					}
					else
					{
						BaseLogger.log("3", this.getUserInfo() , null , "EinvoiceGenAct::Commit from finally.");
						conn.commit();
					}
					if(conn != null && !conn.isClosed())
					{
						conn.close();
						conn = null;
					}
				}
			}
			catch(Exception e) 
			{
				// A failure while committing, rolling back or closing discards retString and
				// surfaces as ITMException, even after a successful push.
				e.printStackTrace();
				BaseLogger.log("3", this.getUserInfo() , null , "Exception generateEinvoice::" +e.getMessage());
				throw new ITMException(e);
			} 
		}
		return retString;
	}

}
