/*
 * Collects the trace history of one receivable reference for display. recvTraceDetails first runs
 * a stored procedure for the series and reference, then reads the matching receivables_trace rows
 * joined with site and receivables. It turns each row into a HashMap of trimmed strings and
 * formatted dates. The connection, statement, result set and current row map are instance fields
 * that a call sets and clears. The finally block closes the connection before the list is
 * returned.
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

public class ReceivablesTraceDetails extends ValidatorEJB
{
  Connection conn = null;
  /**
   * Built anew on each call and returned; it stays empty when no trace row matches.
   */
  ArrayList traceData = null;
  HashMap recvDetails = null;
  PreparedStatement pstmt = null;
  ResultSet rs = null;
  Timestamp refDate = null;
  Timestamp statDate = null;
  SimpleDateFormat formatter = null;
  E12GenericUtility genericUtility = new E12GenericUtility();

  public ReceivablesTraceDetails(UserInfoBean objUserInfoBean)
  {
    setUserInfo(objUserInfoBean);
  }

  /**
   * Returns one map per row, ordered by tran_id, keyed tranSer, refNo, refDate, totAmt, adjAmt,
   * refSerAdj, refNoAdj, amtBefore, amtAfter, statusDate, siteCode and siteDescr. Any failure,
   * including during cleanup, is rethrown as ITMException.
   */
  public ArrayList<HashMap> recvTraceDetails(String tranSer, String refNo, UserInfoBean userInfo)
    throws ITMException
  {
    String sql = "";
    String errString = "";
    String newrefDate = "";
    String newStatDate = "";
    BaseLogger.log("3", getUserInfo(), null, "Tran ser: [" + tranSer + "]\n Ref No :[" + refNo + "]");

    try
    {
      // Uses the application's configured date pattern, so both dates come out in that pattern
      // rather than as raw timestamps.
      this.formatter = new SimpleDateFormat(this.genericUtility.getApplDateFormat());
      this.conn = getConnection();
      this.traceData = new ArrayList();

      // Builds the receivables_trace rows for the reference before they are read
      CallableStatement callStat = this.conn.prepareCall("{CALL DP_RECV_TRACE_REFNO(?,?)}");
      callStat.setString(1, tranSer);
      callStat.setString(2, refNo);
      callStat.executeUpdate();
      callStat.close();
      String tranSerNo = "";

      // For series R-DIS the reference is matched against the adjusting columns, listing rows
      // where this reference did the adjusting. Any other series matches the trace's own
      // reference. Both placeholders take tranSer, then refNo.
      if ("R-DIS".equalsIgnoreCase(tranSer))
        tranSerNo = "rt.ref_ser__adj = ? and rt.ref_no__adj = ? order by rt.tran_id ";
      else {
        tranSerNo = "rt.ref_ser = ? and rt.ref_no = ? order by rt.tran_id ";
      }
      // Inner joins mean a trace row with no matching receivables row, or whose site_code has no
      // site, is left out; receivables supplies tot_amt.
      sql = "select rt.ref_ser ref_ser , rt.ref_no ref_no, rt.ref_date ref_date, rt.status_date status_date, r.tot_amt tot_amt, rt.adj_amt adj_amt, rt.ref_ser__adj ref_ser__adj, rt.ref_no__adj ref_no__adj, rt.amt_before amt_before, rt.amt_after amt_after, rt.site_code site_code, s.descr descr from receivables_trace rt , site s , receivables r where rt.site_code = s.site_code and r.tran_ser = rt.ref_ser and r.ref_no = rt.ref_no and " + tranSerNo;

      this.pstmt = this.conn.prepareStatement(sql);
      this.pstmt.setString(1, tranSer);
      this.pstmt.setString(2, refNo);
      this.rs = this.pstmt.executeQuery();

      while (this.rs.next())
      {
        this.recvDetails = new HashMap();
        this.refDate = this.rs.getTimestamp("ref_date");
        this.statDate = this.rs.getTimestamp("status_date");
        newrefDate = "";
        newStatDate = "";

        // Formats only when both dates are present; if either is null, refDate and statusDate are
        // both empty strings.
        if ((this.refDate != null) && (this.statDate != null))
        {
          newrefDate = this.formatter.format(this.refDate);
          newStatDate = this.formatter.format(this.statDate);
        }
        this.recvDetails.put("tranSer", checkNullAndTrim(this.rs.getString("ref_ser")));
        this.recvDetails.put("refNo", checkNullAndTrim(this.rs.getString("ref_no")));
        this.recvDetails.put("refDate", newrefDate);
        this.recvDetails.put("totAmt", checkNullAndTrim(this.rs.getString("tot_amt")));
        this.recvDetails.put("adjAmt", checkNullAndTrim(this.rs.getString("adj_amt")));
        this.recvDetails.put("refSerAdj", checkNullAndTrim(this.rs.getString("ref_ser__adj")));
        this.recvDetails.put("refNoAdj", checkNullAndTrim(this.rs.getString("ref_no__adj")));
        this.recvDetails.put("amtBefore", checkNullAndTrim(this.rs.getString("amt_before")));
        this.recvDetails.put("amtAfter", checkNullAndTrim(this.rs.getString("amt_after")));
        this.recvDetails.put("statusDate", newStatDate);
        this.recvDetails.put("siteCode", checkNullAndTrim(this.rs.getString("site_code")));
        this.recvDetails.put("siteDescr", checkNullAndTrim(this.rs.getString("descr")));
        this.traceData.add(this.recvDetails);
        BaseLogger.log("3", getUserInfo(), null, "Trace Data::[" + this.traceData + "]");
      }
      this.rs.close();
      this.rs = null;
      this.pstmt.close();
      this.pstmt = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      errString = e.getMessage();
      throw new ITMException(e);
    }
    finally {
      try {
        if (this.conn != null) {
          if (this.rs != null)
          {
            this.rs.close();
            this.rs = null;
          }
          if (this.pstmt != null)
          {
            this.pstmt.close();
            this.pstmt = null;
          }
          this.conn.close();
        }
        this.conn = null;
      } catch (Exception d) {
        d.printStackTrace();
        throw new ITMException(d);
      }
    }
    return this.traceData;
  }

  /**
   * Turns null into an empty string and otherwise strips surrounding whitespace, so "  SITE1 "
   * becomes "SITE1".
   */
  public String checkNullAndTrim(String input)
  {
    if (input == null) {
      input = "";
      return "";
    }
    return input.trim();
  }
}
