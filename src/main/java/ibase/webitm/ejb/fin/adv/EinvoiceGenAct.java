/*
 * Generates the e-invoice for one invoice on demand. actionEinvoiceGen opens a connection and
 * calls generateEinvoice with the reference series fixed at "S-INV", then commits on return, or
 * rolls back and rethrows on exception, and always closes. generateEinvoice checks e_invoice for
 * the reference and takes one pending row (proc_stat N or R, einv_opt Y). If e_invoice_update has
 * no successful row for it, the method builds JSON through EInvoiceProcessData, pushes it with
 * EInvoicePush and maps the outcome to a message string from getErrorString. A caller that passes
 * a connection to generateEinvoice owns its commit and close; passing null makes the method open
 * and finish its own.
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

/*This action handler use to generate E-invoice individually.
 * */
public class EinvoiceGenAct extends ActionHandlerEJB
{
	E12GenericUtility genericUtility= new E12GenericUtility();
	/**
	 * Returns whatever message string generateEinvoice produces. Because a non-null connection is
	 * handed over, generateEinvoice never commits or closes it, so that work stays here.
	 */
	public String actionEinvoiceGen(String invoiceId, String xtraParams, String forcedFlag) throws RemoteException,ITMException
	{
		Connection conn = null;
		String retString = "";
		System.out.println("inside actionEinvoiceGen invoiceId:::"+invoiceId);
		String refSer="S-INV";
		try
		{
			conn = getConnection();
			retString=generateEinvoice(invoiceId,refSer, xtraParams, conn);
			System.out.println("inside actionEinvoiceGen retString:::"+retString);
			// The commit happens only here, because generateEinvoice finishes only connections it
			// opened itself.
			conn.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			BaseLogger.log("3", getUserInfo(), null, "Exception actionEinvoiceGen.actionEinvoiceGen::"+e.getMessage());
			try
			{
				if (conn != null)
				{
					conn.rollback();
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
			// Reached for SQL failures that generateEinvoice rethrows, or for a failing
			// getConnection or commit. Other exceptions inside generateEinvoice come back as an
			// EINVFAILED message string and are committed instead.
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if (conn != null && !conn.isClosed())
				{
					conn.close();
					conn = null;
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		return retString;
	}
	
	/**
	 * Returns a message string for the given reference id and series. The string is empty when no
	 * pending row matches, or when a successful registration already exists.
	 */
	public String generateEinvoice(String refId, String refSer, String xtraParams, Connection conn) throws RemoteException,ITMException
	{
		PreparedStatement pstmt = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs = null,rs1=null;
		String sql = "", retString = "";
		int count = 0;
		boolean isError = false, isLocConn = false;
		ArrayList<String> tranIdList = null;
		HashMap processDataMap = null;
		ArrayList<JSONObject> invoiceJsonObjList = new ArrayList<JSONObject>();
		String traceMsg="";
		String refNo = "", siteCodeShip = "", procStatus ="",tranId="";
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		try
		{
			// A null connection makes this method the owner: the finally block then commits or
			// rolls back and closes it.
			if(conn==null)
			{
				conn = getConnection();
				isLocConn = true;
			}
			System.out.println("inside generateEinvoice refId:::..."+refId+" ref_ser::"+refSer);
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
			
			// No e_invoice row at all for this reference gives the NOEINVOICE message, and no
			// further query runs.
			if(count == 0)
			{
				retString = itmDBAccessEJB.getErrorString("", "NOEINVOICE", "", "", conn);//e-invoice not requered
			}
			else
			{
				System.out.println("inside generateEinvoice refId:::::["+refId+"]");
				// Only the first pending row is used. If none matches, retString stays "" and is
				// returned as it is.
				sql = "select tran_id, ref_id, ref_ser, site_code__ship from e_invoice where ref_id = ? and ref_ser = ?  and (proc_stat = 'N' or proc_stat = 'R') and einv_opt = 'Y'  ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, refId);
				pstmt.setString(2, refSer);
				rs = pstmt.executeQuery();
				if(rs.next())
				{
					int invoiceUpdtCnt=0;
					refNo=rs.getString("ref_id");
					refSer=rs.getString("ref_ser");
					siteCodeShip=rs.getString("site_code__ship");
					tranId=rs.getString("tran_id");
					BaseLogger.log("3", null, null, "refNo:::"+refNo+"tranId::::"+tranId);

					sql="select count(*) as updtCnt from e_invoice_update where ref_id = ? and ref_ser = ? and reg_stat = ?" ;
					pstmt1 = conn.prepareStatement(sql);
					pstmt1.setString(1, refNo);
					pstmt1.setString(2, refSer);
					pstmt1.setString(3, "1");//get data for successful IRN generation.
					rs1 = pstmt1.executeQuery();
					if(rs1.next())
					{
						invoiceUpdtCnt=rs1.getInt("updtCnt");
					}
					if (pstmt1 != null)
					{
						pstmt1.close();
						pstmt1 = null;
					}
					if (rs1 != null)
					{
						rs1.close();
						rs1 = null;
					}
					// Any existing successful row blocks a second push; nothing is sent and
					// retString stays empty.
					if(invoiceUpdtCnt>0)
					{
						BaseLogger.log("3",null,null,"EinvoiceProcessSchedule: Successful IRN is already present against ref_id::"+refNo +" and ref_ser::"+refSer);
					}
					else
					{
						tranIdList = new ArrayList<String>();
						tranIdList.add(tranId);
						EInvoiceProcessData eInvoiceProcessData = new EInvoiceProcessData();
						// The list holds the single tran_id. The returned map carries the JSON
						// objects under DATA and a diagnostic text under TRACE_MSG.
						processDataMap = eInvoiceProcessData.getProcessData(tranIdList, "", conn);
						invoiceJsonObjList = (ArrayList) processDataMap.get("DATA");
						traceMsg=(String)processDataMap.get("TRACE_MSG");
						BaseLogger.log("3", null, null, "invoiceJsonObjList:::"+invoiceJsonObjList+"traceMsg::::"+traceMsg);
						
						if(invoiceJsonObjList.isEmpty())
						{
							retString = itmDBAccessEJB.getErrorString("", "NULLJSON", "", "", conn);		//JSON NULL
							// Replaces the body of the message's trace element with the trace
							// text. For example "A<trace>x</trace>B" with trace "gstin" becomes
							// "A<trace> following data is incorrect: gstin</trace>B". A message
							// without "<trace>" is returned unchanged.
							if (retString.indexOf("<trace>") != -1)
							{
								String xmlStr1 = retString.substring(0, retString.indexOf("<trace>"));
								String xmlStr2 = retString.substring(retString.indexOf("</trace>") + "</trace>".length());
								retString = xmlStr1 + "<trace> following data is incorrect: " + traceMsg + 
								"</trace>" + xmlStr2;
							}
						}
						else
						{
							HashMap argDataMap = new HashMap();
							argDataMap.put("DATA", invoiceJsonObjList);
							argDataMap.put("SITE_CODE", siteCodeShip);
							// procStatus is still "" here, since nothing in this method assigns
							// it.
							argDataMap.put("PROCESS_STATUS", procStatus);

							EInvoicePush eInvoicePush = new EInvoicePush();
							retString = eInvoicePush.invoicePush(argDataMap, conn);

							BaseLogger.log("3", null, null, "retString after calling invoicePush::::"+retString);

							// A null or blank push result counts as success (EINVGENSUC). A result
							// containing PRCTRNREJ becomes EINVGENREJ. Any other text is passed
							// back as the push returned it. The null test comes first, so contains
							// is never called on null.
							if ((retString == null || retString.trim().length() == 0) && isError == false)
							{	
								BaseLogger.log("3", null, null, "inside SUCCESS FIRST if ");
								retString = itmDBAccessEJB.getErrorString("", "EINVGENSUC", "", "", conn);//SUCCESS
							}
							else if(retString.contains("PRCTRNREJ") && isError == false)
							{
								BaseLogger.log("3", null, null, "inside PRCTRNREJ second if ");
								retString = itmDBAccessEJB.getErrorString("", "EINVGENREJ", "", "", conn);//FAILURE
							}
						}
					}
				}
				BaseLogger.log("3", null, null, "tranIdList is:::"+tranIdList);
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
			}
		}
		catch (SQLException e)
		{
			// isError makes the finally block roll back a locally opened connection before the
			// wrapped exception propagates.
			isError = true;
			e.printStackTrace();
			BaseLogger.log("3", getUserInfo(), null, "Exception ::"+e.getMessage());
			throw new ITMException(e);
		}
		catch (Exception e)
		{
			// Non-SQL failures do not propagate. They are turned into the EINVFAILED message, and
			// a local connection is rolled back.
			isError = true;
			e.printStackTrace();
			BaseLogger.log("3", getUserInfo(), null, "Exception in generateEinvoice ::"+e.getMessage());
			retString = itmDBAccessEJB.getErrorString("", "EINVFAILED", "", "", conn);
		}
		finally
		{
			try
			{
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if (rs != null)
				{
					rs.close();
					rs = null;
				}

				// A connection supplied by the caller is left open and uncommitted.
				if(isLocConn)
				{
					if (isError)
					{
						BaseLogger.log("3", getUserInfo(), null, "EinvoiceGenAct::"
								+ "Rollback from finally.");
						conn.rollback();
					}
					else
					{
						BaseLogger.log("3", getUserInfo(), null, "EinvoiceGenAct::"
								+ "Commit from finally.");
						conn.commit();
					}
					if (conn != null && !conn.isClosed())
					{
						conn.close();
						conn =null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				BaseLogger.log("3", getUserInfo(), null, "Exception generateEinvoice::"+e.getMessage());

				throw new ITMException(e);
			}
		}
		return retString;
	}
}
