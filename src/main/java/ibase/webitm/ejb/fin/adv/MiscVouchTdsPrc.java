/*
 * Lists the TDS trace lines of one miscellaneous voucher that have no series id yet, then stamps
 * them with newly generated series ids. getData reads tran_id from the first document and checks
 * the voucher's type. It also checks that MISC_VOUCHER_TRACE still has rows with a null
 * TRAN_ID__SER, then returns those rows as tab-separated text or as an error message. process
 * walks the Detail2 rows of the second document in order, groups neighbouring rows by sundry type
 * and code, draws one new id per group and writes it to the matching trace rows. Both String
 * overloads only parse the two XML strings and delegate to their Document forms.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.ProcessEJB;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import javax.ejb.Stateless;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless session bean with no fields; each call gets its own connection through getConnection
 * and closes it in a finally block.
 */
@Stateless
public class MiscVouchTdsPrc extends ProcessEJB implements MiscVouchTdsPrcLocal, MiscVouchTdsPrcRemote{
	/**
	 * Parses both XML strings and passes the documents on; any failure, parse errors included, is
	 * logged and rethrown wrapped in ITMException.
	 */
	public String getData(String xmlString , String xmlString2 ,String windowName ,String xtraParams ) throws RemoteException,ITMException
	{
		BaseLogger.log("3", getUserInfo(), null, "In getData() Method of MiscVouchTdsEJB ::");
		Document dom1 = null ;
		Document dom2 = null;
		E12GenericUtility genericUtility = new E12GenericUtility();
		String retString = "";
		
		try 
		{
			dom1  = genericUtility.parseString(xmlString);
			dom2  = genericUtility.parseString(xmlString2);
			retString = getData(dom1, dom2, windowName, xtraParams) ;
		}
		catch( Exception se )
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception in MiscVouchTdsEJB :: "+se.getMessage());
			throw new ITMException(se);
		}
		finally
		{
			genericUtility = null;
		}			
		return retString;
	}
	
	/**
	 * Returns one tab-separated line per pending trace group, or, when a check fails, the message
	 * text that ITMDBAccessEJB.getErrorString gives for the error code.
	 */
	public String getData( Document dom , Document dom2 ,String windowName ,String xtraParams ) throws RemoteException,ITMException
	{
		Connection conn=null ;
		PreparedStatement pstmt=null ;
		ResultSet rs = null;
		String sql = "" ;
		String tranId = "", vouchType = "", errCode = "", errString = "";
		int cnt = 0;
		StringBuffer retString = new StringBuffer();
		new ConnDriver();
		E12GenericUtility genericUtility = new E12GenericUtility();

		try
		{
			conn = getConnection();
			// Only tran_id is read from the header document; dom2 is not used here.
			tranId = genericUtility.getColumnValue("tran_id" , dom );
			sql = "SELECT VOUCH_TYPE FROM MISC_VOUCHER WHERE TRAN_ID = ?";
			BaseLogger.log("3", getUserInfo(), null, "Exceutin SQL :: "+sql);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// With no voucher row vouchType stays empty, which fails the type check below.
			if(rs.next())
			{
				vouchType = rs.getString("VOUCH_TYPE");
			}
			rs.close();
			pstmt.close();
			// Only vouchers of type T, in either case, may go on; any other type gets VTVOUCH3.
			if(! vouchType.equalsIgnoreCase("T"))
			{
				errCode= "VTVOUCH3";
			}
			BaseLogger.log("3", getUserInfo(), null, "Voucher Type :: "+ vouchType);
			sql = "SELECT COUNT(*) AS COUNT FROM MISC_VOUCHER_TRACE WHERE TRAN_ID = ? AND TRAN_ID__SER IS NULL";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if(rs.next())
			{
				cnt = rs.getInt("COUNT");
			}
			rs.close();
			pstmt.close();
			// This check runs after the type check, so when both fail the code returned is
			// VTNOREC.
			if(cnt == 0)
			{
				errCode = "VTNOREC";
			}
			if(errCode.equals(""))
			{

				// Sums AMOUNT per trace group over the voucher's rows with no series id. The
				// Oracle (+) outer joins keep a row whose referenced id is found in only one of
				// VOUCHER and MISC_VOUCHER, and remarks come from MISC_VOUCHER unless null, then
				// from VOUCHER. The plain join to TAX drops rows whose tax code has no TAX entry;
				// ordering by sundry type, code and date keeps rows of one party together.
				sql = "SELECT MISC_VOUCHER_TRACE.TRAN_ID,"
				+" MISC_VOUCHER_TRACE.REF_SER,"
				+" MISC_VOUCHER_TRACE.TRAN_ID__REF,"
				+" SUM(MISC_VOUCHER_TRACE.AMOUNT) AS AMOUNT,"
				+" MISC_VOUCHER_TRACE.TAX_CODE,"
				+" MISC_VOUCHER_TRACE.TRAN_DATE,"
				+" MISC_VOUCHER_TRACE.SUNDRY_TYPE,"
				+" MISC_VOUCHER_TRACE.SUNDRY_CODE,"
				+" MISC_VOUCHER_TRACE.TRAN_ID__SER,"
				+" (CASE WHEN MISC_VOUCHER.REMARKS IS NULL THEN VOUCHER.REMARKS ELSE MISC_VOUCHER.REMARKS END) MISC_VOUCHER_REMARKS,"
				+"TAX.TAX_GROUP FROM MISC_VOUCHER_TRACE,VOUCHER, MISC_VOUCHER,TAX "
				+" WHERE ( MISC_VOUCHER_TRACE.TRAN_ID__REF = VOUCHER.TRAN_ID (+)) AND"
				+" ( MISC_VOUCHER_TRACE.TRAN_ID__REF = MISC_VOUCHER.TRAN_ID (+)) AND"
				+" ( MISC_VOUCHER_TRACE.TAX_CODE = TAX.TAX_CODE ) AND"  
				+"   ( ( MISC_VOUCHER_TRACE.TRAN_ID = ? ) AND"
				+" ( MISC_VOUCHER_TRACE.TRAN_ID__SER IS NULL ) )"
				+" GROUP BY MISC_VOUCHER_TRACE.TRAN_ID,"
				+"MISC_VOUCHER_TRACE.REF_SER,MISC_VOUCHER_TRACE.TRAN_ID__REF,"
				+"MISC_VOUCHER_TRACE.TAX_CODE, MISC_VOUCHER_TRACE.TRAN_DATE,"
				+"MISC_VOUCHER_TRACE.SUNDRY_TYPE,MISC_VOUCHER_TRACE.SUNDRY_CODE,"
				+"MISC_VOUCHER_TRACE.TRAN_ID__SER,"
				+"(CASE WHEN MISC_VOUCHER.REMARKS IS NULL THEN VOUCHER.REMARKS ELSE MISC_VOUCHER.REMARKS END),"
				+"TAX.TAX_GROUP ORDER BY MISC_VOUCHER_TRACE.SUNDRY_TYPE ASC, MISC_VOUCHER_TRACE.SUNDRY_CODE ASC,"
				+"MISC_VOUCHER_TRACE.TRAN_DATE ASC ";
				BaseLogger.log("3", getUserInfo(), null, "Executing SQL :: "+sql);
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				cnt = 0;
				while(rs.next())
				{
					// Columns are written in SELECT order, tab-separated, with a newline after the
					// eleventh; a null column is appended by StringBuffer as the text null.
					retString.append(rs.getString(1)).append("\t");
					retString.append(rs.getString(2)).append("\t");
					retString.append(rs.getString(3)).append("\t");
					retString.append(rs.getString(4)).append("\t");
					retString.append(rs.getString(5)).append("\t");
					retString.append(rs.getString(6)).append("\t");
					retString.append(rs.getString(7)).append("\t");
					retString.append(rs.getString(8)).append("\t");
					retString.append(rs.getString(9)).append("\t");
					retString.append(rs.getString(10)).append("\t");
					retString.append(rs.getString(11)).append("\n");
					cnt++;
				}
				rs.close();
				pstmt.close();
				BaseLogger.log("3", getUserInfo(), null, "No Of Records ::" + cnt);
				// An empty string comes back when the grouped query yields no rows; the finally
				// block still closes the statement and connection.
				return retString.toString();

			}			
			// Reached only when a check set errCode, so the caller gets that code's message
			// instead of data.
			ITMDBAccessEJB itmDBAccessEJB=new ITMDBAccessEJB();
			errString=itmDBAccessEJB.getErrorString("",errCode,"","",conn);
			conn.close();
			return errString;
		}
		catch( Exception e )
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception in MiscVouchTdsEJB ::" + e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally 
		{	
			BaseLogger.log("3", getUserInfo(), null,"Closing Connection....");
			try
			{
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
				conn.close();
				conn = null; 
				genericUtility = null;
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Parses both XML strings and delegates to the Document overload; any failure is logged and
	 * rethrown as ITMException.
	 */
	public String process(String xmlString, String xmlString2, String windowName,
			String xtraParams) throws RemoteException,  ITMException 
			{
		Document dom1 = null ;
		Document dom2 = null;		
        String retString="";
        BaseLogger.log("3", getUserInfo(), null, "In Process Logic....[MiscVouchTdsEJB]");
		try 
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			dom1  = genericUtility.parseString(xmlString);
			dom2  = genericUtility.parseString(xmlString2);
			retString = process(dom1,dom2,windowName,xtraParams);
			genericUtility = null;
		}
		catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception ::MiscVouchTdsEJB :: process() Method :: " +e.getMessage());
			throw new ITMException(e);
		}		
		return retString;
	}

	/**
	 * Returns the VTSUCC message when every Detail2 row was updated, or the message for the first
	 * error code met, after conn.rollback has been called.
	 */
	public String process(Document dom, Document dom2, String windowName,
			String xtraParams) throws RemoteException,  ITMException 
			{
		Connection conn=null ;
		Statement stmt=null ;
		PreparedStatement pstmt=null ;
		ResultSet rs = null;
		String sql = "" ,env = "",errCode="", xmlString="",retString="";
		// cnt counts rows in the current group and starts at 1; printCnt holds the TDSPRN limit
		// read below.
		int cnt = 1,printCnt = 0, detLen = 0,  detRec = 0, posted = 0,upd = 0;      
 		NodeList detailNodes = null , childNodes = null;
		Node child = null;
		String  nodeName = "", nodeValue = "";
		String syndryType ="",syndryCode = "",tranID = "",refSeries ="",tranIDRef = "";
		String taxCode ="",taxGroup ="",siteCode="";
		// The previous sundry type and code start empty, so the first row normally opens a new
		// group.
		String keystr = "" ,SundryTypeOld = "" ,sundryCodeOld = "";
		String tranDate = "" ,tranIDSer = "";
		
		ITMDBAccessEJB itmDBAccessEJB=new ITMDBAccessEJB();
		E12GenericUtility genericUtility = new E12GenericUtility();
		new ConnDriver();
		try 
		{	
			new SimpleDateFormat(genericUtility.getApplDateFormat()); 
			conn = getConnection();
			stmt = conn.createStatement(); 

			// The TDSPRN finance setting gives how many rows of differing sundry code one id may
			// cover; NULLFOUND or 0 stops with TDSPRN, and a non-numeric value throws from
			// parseInt.
			env = itmDBAccessEJB.getEnvFin("999999","TDSPRN",conn);
			if (env.equalsIgnoreCase("NULLFOUND"))
			{
				errCode = "TDSPRN";
			}
			else
			{
				printCnt =  Integer.parseInt(env);
				if (printCnt == 0)
				{
					errCode = "TDSPRN";
				}
			}
			if (errCode.equals(""))
			{
				// Each Detail2 element is one trace row whose child elements are matched by name,
				// ignoring case.
				detailNodes = dom2.getElementsByTagName("Detail2");//get detail tag nodes  
				detLen = detailNodes.getLength();
				for(int i = 0; i<detLen ; i++)
				{
					child = detailNodes.item(i);
					childNodes = child.getChildNodes();  
					detRec = childNodes.getLength();  
					// Values are not reset between rows, so a tag absent from one Detail2 keeps
					// the previous row's value.
					for(int j = 0; j < detRec; j++)
					{
						nodeName = childNodes.item(j).getNodeName();
						if(nodeName.equalsIgnoreCase("sundry_type"))
						{
							syndryType = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("sundry_code"))
						{
							syndryCode = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("tran_id"))
						{
							tranID = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("ref_ser"))
						{
							refSeries = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("tran_id__ref"))
						{
							tranIDRef = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("tax_code"))
						{
							taxCode = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("tax_group"))
						{
							taxGroup = childNodes.item(j).getTextContent().trim();
						}
						if(nodeName.equalsIgnoreCase("tran_date"))
						{
							tranDate = childNodes.item(j).getTextContent().trim();
							// Converts the date from the database format to the application format
							// before it goes to the id generator.
							tranDate = genericUtility.getValidDateString(tranDate, genericUtility.getDBDateFormat(), genericUtility.getApplDateFormat());
						}
					}								
					// A row joins the current group when its sundry type matches the previous row
					// and either its code matches too or the group has fewer than printCnt rows.
					// With printCnt 3 and codes A, B, C, D of one type: A opens id 1, B joins (cnt
					// 2), C joins (cnt 3), D has a new code and cnt 3 is not below 3, so it opens
					// id 2.
					if(syndryType.equalsIgnoreCase(SundryTypeOld) && (syndryCode.equalsIgnoreCase(sundryCodeOld) || cnt < printCnt ) )
					{
						cnt = cnt + 1;
					}
					else
					{
						// Opening a group resets cnt and looks up the site of this row's voucher;
						// no row or a null site gives VMVOUC4.
						cnt = 1;					
						sql = "SELECT SITE_CODE FROM MISC_VOUCHER WHERE TRAN_ID = ?" ;
						if (pstmt != null) pstmt.close();
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tranID);
						rs = pstmt.executeQuery();
						if(!rs.next())
						{
							errCode = "VMVOUC4";
							// break leaves the Detail2 loop, so later rows are skipped and the
							// error branch below runs.
							break;
						}
						siteCode = rs.getString("SITE_CODE");
						if(siteCode == null)
						{
							errCode = "VMVOUC4";
							break;
						}
						// The key format for trace ids comes from TRANSETUP for
						// w_misc_voucher_trace; no row or a null key string gives VTSEQ.
						sql = "SELECT KEY_STRING FROM TRANSETUP WHERE TRAN_WINDOW = 'w_misc_voucher_trace'" ;
						rs = stmt.executeQuery(sql);
						if(!rs.next())
						{
							errCode = "VTSEQ";
							break;
						}
						keystr = rs.getString("KEY_STRING");
						if(keystr == null)
						{
							errCode = "VTSEQ";
							break;
						}					
						// Hands this row's tax code, date, site and tax group to the id generator
						// as a Detail1 record.
						xmlString = "<Detail1><tax_code>"+ taxCode +"</tax_code>"
												     + "<tran_date>"+ tranDate +"</tran_date>"
												     + "<site_code>"+ siteCode +"</site_code>"
												     + "<tax_group>"+ taxGroup +"</tax_group>"
												     + "</Detail1>";
						BaseLogger.log("3", getUserInfo(), null, "XMLString for TranIDGenerator :: \n"+xmlString);
						TransIDGenerator tg = new TransIDGenerator(xmlString, "Base", "oracle");
						tranIDSer = tg.generateTranSeqID("MTRACE", "TRAN_ID",keystr, conn);
						BaseLogger.log("3", getUserInfo(), null, "Generated Key :: "+tranIDSer);
						// A generated id containing ERROR counts as failure and ends the run with
						// VTTRANID.
						if (tranIDSer.indexOf("ERROR") > -1)
						{
							errCode = "VTTRANID";							
							break;
						}
					}
					// Every row, whether it opened or joined the group, writes the current
					// tranIDSer onto all trace rows matching its tran id, ref series and
					// referenced tran id; zero rows updated gives DS000NR.
					sql = "UPDATE MISC_VOUCHER_TRACE SET TRAN_ID__SER = ? "
							+" WHERE TRAN_ID = ? AND REF_SER = ? "
							+" AND TRAN_ID__REF = ?";
					BaseLogger.log("3", getUserInfo(), null, "Update SQL :: "+sql);
					if (pstmt != null) pstmt.close();
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tranIDSer);
					pstmt.setString(2, tranID);
					pstmt.setString(3, refSeries);
					pstmt.setString(4, tranIDRef);
					upd = pstmt.executeUpdate();
					if(upd == 0)
					{
						errCode = "DS000NR";
						break;
					}
					// Kept for the grouping test of the next Detail2 row.
					SundryTypeOld = syndryType;
					sundryCodeOld = syndryCode;
					posted = posted + 1;
				}
			}
			// Any error code leads to rollback and that code's message; otherwise the updates are
			// committed and the VTSUCC message is returned.
			if(errCode != null && errCode.length() > 0)
			{
				conn.rollback();
				retString = itmDBAccessEJB.getErrorString("",errCode,"","",conn);
			}
			else
			{
				conn.commit();
				retString = itmDBAccessEJB.getErrorString("","VTSUCC","","",conn);
			}
		}
		catch (SQLException se) 
		{
			BaseLogger.log("3", getUserInfo(), null, "SQLException :: " + se.getMessage());
			throw new ITMException(se);
		}
		catch (Exception e) 
		{
			BaseLogger.log("3", getUserInfo(), null, "Exception in MiscVouchTdsEJB :: Process :: " + e.getMessage());
			throw new ITMException(e);
		} 
		finally 
		{
			// Statements and connection are closed on every path, and errors while closing are
			// ignored.
			try 
			{
				BaseLogger.log("3", getUserInfo(), null, "Closing Connection.....");
				if (pstmt != null) pstmt.close();
				if (stmt != null) stmt.close();
				conn.close();
				conn = null;
				genericUtility = null;
			}
			catch (Exception e) 
			{
			}
		}
		return retString;
	}

}
