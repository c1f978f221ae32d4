/*
 * Runs as a scheduled job that reconciles banks one at a time through BankRecoPrc. The XML
 * overload of schedule builds a UserInfoBean from the schedule parameters to choose the database.
 * It then collects the distinct bank codes that have RCP log entries with status 'E'. For each
 * code it builds a header XML with today's date and calls getData and then process, all on one
 * shared connection. Errors are logged and swallowed, the connection is closed in finally, and the
 * method returns an empty string in every case.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.scheduler.utility.interfaces.Schedule;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BankRecoPrcSchedule implements Schedule {

	/**
	 * Set from the schedule XML on each schedule(String) call and read only there, to pick the
	 * transaction database.
	 */
	UserInfoBean userInfo = null;

	
    /**
     * Map-based Schedule entry point; it does no work and returns null, so only the XML overload
     * runs the reconciliation.
     */
    public String schedule(HashMap parameters) throws Exception {		
    	return null;
    }
    
    	
	public String schedule(String scheduleParamXML) throws Exception {
		BaseLogger.log("3", null, null, "BankRecoPrcSchedule.schedule() method called...... ");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		String detailString = "";			
		String headerString = "";
		String resultString = "";
		String sql = "";
		String transDB = "";
		E12GenericUtility   genericUtility = new E12GenericUtility();
		ArrayList<String> bankCodeList = new ArrayList<String>();
				
		try {
			// The date is formatted once per run, so every bank code in the same run gets
			// identical eff_date and ref_date values.
			DateFormat dtFormat = new SimpleDateFormat(genericUtility.getApplDateFormat());
			Date date = Calendar.getInstance().getTime();
			String currDate = dtFormat.format(date);
			BaseLogger.log("3", null, null, "currDate::::" + currDate);
													
			this.userInfo = new UserInfoBean(scheduleParamXML);
			transDB = userInfo.getTransDB();
			// Without a non-blank trans DB name in the user info, DriverITM is opened.
			if (transDB != null && transDB.trim().length() > 0){
				conn = connDriver.getConnectDB(transDB);
			} else {
				conn = connDriver.getConnectDB("DriverITM");
			}
			connDriver = null;

			// Only banktran_log rows of series RCP, whose tran_no appears as a tran_id__rcp in
			// receipt_form and whose status is 'E', are selected; distinct yields one entry per
			// bank even when it has several such rows.
			sql = "select distinct (bank_code) as bank_code from banktran_log where tran_ser = 'RCP' and tran_no in (select tran_id__rcp from receipt_form) and status = 'E'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// A null bank code is not dropped: checkNull turns it into a single space, and
				// that space is still processed as a bank code.
				bankCodeList.add(checkNull(rs.getString("bank_code")));
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}

			// run the manual bank reconciliation process once per bank code
			Iterator iterator = bankCodeList.iterator();
			while (iterator.hasNext()) {
				String bankCode = (String) iterator.next();

				StringBuffer headerStrBuff = new StringBuffer("<?xml version = \"1.0\"?>");
				headerStrBuff.append("<DocumentRoot>");
				headerStrBuff.append("<description>").append("Datawindow Root").append("</description>");
				headerStrBuff.append("<group0>");
				headerStrBuff.append("<description>").append("Group0 description").append("</description>");
				headerStrBuff.append("<Header0>");
				headerStrBuff.append("<Detail1>");
				headerStrBuff.append("<bank_code>").append("<![CDATA[" + bankCode + "]]>").append("</bank_code>");
				headerStrBuff.append("<eff_date>").append("<![CDATA[" + currDate + "]]>").append("</eff_date>");
				headerStrBuff.append("<ref_date>").append("<![CDATA[" + currDate + "]]>").append("</ref_date>");
				headerStrBuff.append("</Detail1>");
				headerStrBuff.append("</Header0>");
				headerStrBuff.append("</group0>");
				headerStrBuff.append("</DocumentRoot>");
				headerString = headerStrBuff.toString();

				BankRecoPrc bankRecoPrc = new BankRecoPrc();
				// getData runs first to build the detail XML that process then consumes. An
				// exception for one bank code leaves the loop, so the remaining codes are skipped
				// for this run.
				detailString = bankRecoPrc.getData(headerString,detailString, "w_bank_reco_manual", "Schedule", conn);
				resultString = bankRecoPrc.process(headerString,detailString, "w_bank_reco_manual", "", conn);
				BaseLogger.log("3", null, null, "resultString:::::" + resultString);
			}
		} catch (Exception ex) {
			BaseLogger.log("3", null, null, "inside scheduler exception:::" + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The empty string is returned whether processing succeeded, failed or found no bank
		// codes.
		return "";
	}
	
	
	/**
	 * Returns null without using its argument.
	 */
	public String schedulePriority(String arg0) throws Exception {
			return null;
    }

    /**
     * Maps null and the literal text "null" to a single space; any other value, including an empty
     * string, is returned unchanged.
     */
    private String checkNull(String input) {

		if (input == null || "null".equals(input) )
    		input = " ";
		return input;
	}
    
}
