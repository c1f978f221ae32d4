/*
 * Builds a payable trace for one transaction series and reference number. It first calls the
 * stored procedure DP_MPAY_TRACE_REFNO, then reads PAYABLES_TRACE joined with site and
 * misc_payables, turning each row into a map of trimmed strings. Dates are formatted with the
 * application date format. The connection, statement, result set, formatter and result list are
 * instance fields that payTraceDetails reassigns on each call, so concurrent calls on one instance
 * would share them.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.utility.ITMException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PayableTraceDetails extends ValidatorEJB 
{
	Connection conn = null;	
	ArrayList traceData = null;
	HashMap payDetails = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	Timestamp refDate = null;
	Timestamp statDate = null;
	java.text.SimpleDateFormat formatter = null;
	E12GenericUtility genericUtility = new E12GenericUtility();
	
	/**
	 * Stores the user info so that getUserInfo() can supply it to the log calls.
	 */
	public PayableTraceDetails(UserInfoBean userInfo)
	{
		setUserInfo(userInfo);
	}
	public ArrayList<HashMap> payTraceDetails(String tranSer,String refNo,UserInfoBean userInfo) throws ITMException
	{
		String sql = "";
		String errString = "";
		String newrefDate = "";
		String newStatDate = "";
		BaseLogger.log("3",getUserInfo(),null,"Tran ser: ["+tranSer+"]\n Ref No :["+refNo+"]");
		try
		{
			// The formatter is rebuilt on each call from the configured application date format.
			formatter = new SimpleDateFormat(genericUtility.getApplDateFormat());
			conn = getConnection();
			traceData = new ArrayList<HashMap>();
			// The procedure runs and completes on the same connection before the select below
			// reads PAYABLES_TRACE.
			CallableStatement callStat = conn.prepareCall("{CALL DP_MPAY_TRACE_REFNO(?,?)}");
			callStat.setString(1, tranSer);
			callStat.setString(2, refNo);
			callStat.executeUpdate();
			callStat.close();
			
			// The inner joins drop trace rows that have no matching site or misc_payables entry.
			// Results come back in tran_id order.
			sql = "select p.ref_ser ref_ser , p.ref_no ref_no, p.ref_date ref_date, p.status_date status_date, m.tot_amt tot_amt, p.adj_amt adj_amt, p.ref_ser__adj ref_ser__adj, "+
					"p.ref_no__adj ref_no__adj, p.amt_before amt_before, p.amt_after amt_after, p.site_code site_code, s.descr descr, p.sundry_code sundry_code, "+
					"DDF_GET_SUNDRY_NAME(p.sundry_code,p.syndry_type) as sundry_name from PAYABLES_TRACE p , site s , misc_payables m "+
					"where p.site_code = s.site_code and m.tran_ser = p.ref_ser and m.ref_no = p.ref_no and p.ref_ser = ? and p.ref_no = ? order by p.tran_id";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranSer);
			pstmt.setString(2, refNo);
			rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				payDetails = new HashMap();
				refDate = rs.getTimestamp("ref_date");
				statDate = rs.getTimestamp("status_date");
				// The date strings are declared outside the loop. When either date is null, both
				// are "" for this row.
				newrefDate = "";
				newStatDate = "";
				if(refDate!=null && statDate!=null)
				{
					newrefDate = formatter.format(refDate);
					newStatDate = formatter.format(statDate);
				}
				// Amounts are read as strings and trimmed, so a null column becomes "" rather than
				// a number.
				payDetails.put("tranSer", checkNullAndTrim(rs.getString("ref_ser")));
				payDetails.put("refNo", checkNullAndTrim(rs.getString("ref_no")));
				payDetails.put("refDate", newrefDate);
				payDetails.put("totAmt", checkNullAndTrim(rs.getString("tot_amt")));
				payDetails.put("adjAmt", checkNullAndTrim(rs.getString("adj_amt")));
				payDetails.put("refSerAdj", checkNullAndTrim(rs.getString("ref_ser__adj")));
				payDetails.put("refNoAdj", checkNullAndTrim(rs.getString("ref_no__adj")));
				payDetails.put("amtBefore", checkNullAndTrim(rs.getString("amt_before")));
				payDetails.put("amtAfter", checkNullAndTrim(rs.getString("amt_after")));
				payDetails.put("statusDate",newStatDate);
				payDetails.put("siteCode", checkNullAndTrim(rs.getString("site_code")));
				payDetails.put("siteDescr", checkNullAndTrim(rs.getString("descr")));
				payDetails.put("sundryName", checkNullAndTrim(rs.getString("sundry_name")));
				payDetails.put("sundryCode", checkNullAndTrim(rs.getString("sundry_code")));
				// Each row gets its own map, so entries in the list never share state.
				traceData.add(payDetails);
				BaseLogger.log("3",getUserInfo(),null,"Trace Data::["+traceData+"]");
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			errString = e.getMessage();
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				// The result set and statement are closed here only when a connection was
				// obtained.
				if(conn!=null)
				{
					if(rs!=null)
					{
						rs.close();
						rs = null;
					}
					if(pstmt!=null)
					{
						pstmt.close();
						pstmt = null;
					}
					conn.close();
				}
				conn=null;
			}
			catch (Exception d) {
				d.printStackTrace();
				throw new ITMException(d);
			}
		}
		// Returns an empty list when the query finds no rows.
		return traceData;
	}
	/**
	 * Turns null into "" and trims anything else, e.g. " S01 " becomes "S01".
	 */
	public String checkNullAndTrim(String input)
	{
 	 if (input == null)
 	 {
 		input = "";
 		return "";
 	 }
 		 else
 	 {
		return input.trim();
 	 }
   }
}
