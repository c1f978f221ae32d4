/*
 * Reads a dishonoured-receipt row by transaction id and decides from its confirmed flag, sync
 * status and reason code whether it may be sent. It then builds a four-field JSON payload from the
 * linked receipt's cheque amount and remarks. doAuthantication must run first, because pushData
 * sends the token it returns as the Authorization header of the second call. Both endpoints, the
 * credentials and the excluded reason list are read through getFinparams under key 999999. Every
 * outcome comes back as an error string from getErrorString; getError splices the service's reply
 * into a VTSUCCESS or VTFAILURE description, and only a success reply writes sync_status 'Y'.
 */
package ibase.webitm.ejb.fin.adv;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;

import ibase.system.config.AppConnectParm;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.ejb.Stateless;
import javax.naming.InitialContext;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Pushes dishonoured receipt payment data to an external web service.
 */
@Stateless
public class RcpDishnrPushData extends ActionHandlerEJB implements
		RcpDishnrPushDataLocal,
		RcpDishnrPushDataRemote {

	/**
	 * Used only to pull loginCode out of xtraParams; the instance is shared by every call on this
	 * bean instance.
	 */
	E12GenericUtility 	genericUtility = new E12GenericUtility();
	FinCommon 			Fcommon	 		 = new FinCommon();
	

	/**
	 * Entry point. It opens its own connection, runs the push, commits the sync status it recorded
	 * and closes the connection once the push has returned. Any exception is rethrown wrapped in
	 * ITMException.
	 */
	public String confirm(String tranId, String xtraParams, String forcedFlag)
			throws ITMException {
		BaseLogger.log("3", getUserInfo(), null, "Post Confirm gets called ........... [alex]");
		String retString = "";
		Connection conn = null;
		Document dom = null;
		try {
			BaseLogger.log("3", getUserInfo(), null, "tranId [" + tranId + "] \n xtraParams ["+ xtraParams + "] \n forcedFlag[" + forcedFlag + "]");
			// getConnection comes from the base class; rcpDishnrPush does not commit, so the
			// commit here is what keeps the sync_status update. The early-return paths also reach
			// this commit, without having run that update.
			conn = getConnection();			
			retString = this.rcpDishnrPush(tranId, xtraParams, forcedFlag, conn);
			conn.commit();

		} catch (Exception exception) {
			exception.printStackTrace();
			BaseLogger.log("3", getUserInfo(), null,
					"Exception in [RcpDishnrPushData] " + exception.getMessage());
			// rcpDishnrPush already wraps its failures in ITMException, so they arrive here
			// wrapped a second time, and the commit is skipped on this path.
			throw new ITMException(exception);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				conn = null;
			}
		}
		return retString;
	}
	
	/**
	 * Returns an error string rather than a flag: VTNOTDEF when the excluded-reason parameter is
	 * unset, NOTTOSYNC when the row must not be sent, the authentication error when the first call
	 * fails, VTALRDAUTH when no token comes back, and otherwise VTSUCCESS or VTFAILURE carrying
	 * the service reply. The caller's connection is neither committed nor closed here; confirm
	 * does both.
	 */
	public String rcpDishnrPush(String tranId, String xtraParams, String forcedFlag, Connection conn) throws RemoteException, ITMException
	  {
		BaseLogger.log("3", getUserInfo(), null, "rcpDishnrPush Confirm called........");
		String errString = "";
		String errorXML = "";
		String reasonCode = "";
		String sql = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String chequeAmt = "";
		String acctCode = "";
		String receiptNo = "";
		String remark = "";
		String rctRemarks = "";
		String callStatus = "";
		String authToken = "";
		String responseJsonStr = "";
		String errMsg = "";
		double chqAmount = 0.0;
		String paymentNumber = "";
		String customerAccountNumber = "";
		String varValue = "";
		String loginCode = "";
		JSONObject dataObj = new JSONObject();
		AppConnectParm appConnect = null;
		InitialContext initialCtx = null;
		ITMDBAccessEJB itmDBAccess = null;
		FinCommon finCommon = null;
		int reasListLen = 0;
		ArrayList <String> reasVarValues = null;
		String isConfirmed = "";
		String syncStatus = "";
		String errStringMsg = "";
		try
	    {
			BaseLogger.log("3", getUserInfo(), null, "********************** Inside confirm method of [RcpDishnrConf] class ***************************");
			itmDBAccess = new ITMDBAccessEJB();
			finCommon   = new FinCommon();
			// loginCode is passed only to the getErrorString calls for VTNOTDEF, NOTTOSYNC and
			// VTALRDAUTH; the other lookups pass a blank login.
			loginCode	= genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
			
			sql = "select receipt_no, remarks ,reas_code ,confirmed, sync_status from rcpdishnr where tran_id=?";	
		    pstmt = conn.prepareStatement(sql);    
		    pstmt.setString(1, tranId);
		    rs = pstmt.executeQuery();
		    // With no matching row every field stays blank, so the confirmed check below fails and
		    // NOTTOSYNC is returned without any HTTP call.
		    if(rs.next()) 
	        {
		    	receiptNo = this.checkNull(rs.getString("receipt_no"));
		    	remark = this.checkNull(rs.getString("remarks"));
		    	reasonCode = this.checkNull(rs.getString("reas_code"));
		    	isConfirmed = this.checkNull(rs.getString("confirmed"));
		    	syncStatus = this.checkNull(rs.getString("sync_status"));
		    	BaseLogger.log("3", getUserInfo(), null, "Receipt Number :[" +receiptNo+"] ; Remark :[" +remark+"] ; reasonCode :[" +reasonCode+"]"
		    			+ "confirmed--["+isConfirmed+"]"
		    			+ "syncStatus--["+syncStatus+"]");
	        }
		    // Closed here because the same pstmt and rs variables are reused for the receipt
		    // query.
		    if(rs != null) { rs.close() ; rs = null ;}
	        if(pstmt != null) { pstmt.close() ; pstmt = null ; }
	        
	        // A parameter holding the text NULLFOUND is treated as not set by the check below.
	        varValue = finCommon.getFinparams("999999","RCDISHNR_NOSYNC_REAS",conn);
	        
	        // The whole parameter value is trimmed and spaces around each comma are dropped, so
	        // "R1, R2" gives "R1" and "R2".
	        reasVarValues = new ArrayList <String> (Arrays.asList(varValue.trim().split("\\s*,\\s*")));
	        
	        BaseLogger.log("3", getUserInfo(), null, "reasVarValues---[" + reasVarValues + "]");
	        
	        // The comparison uses the raw value, not the split list, so only an exact NULLFOUND
	        // (any case) stops the run with VTNOTDEF, before the eligibility check and before any
	        // HTTP call.
	        if("NULLFOUND".equalsIgnoreCase(varValue))
	        {
	        	errString = itmDBAccess.getErrorString("","VTNOTDEF",loginCode,"",conn);
	            return errString;
	        }  
	        // A row goes ahead only if confirmed is Y, sync_status is not Y and the reason code is
	        // not in the list; with varValue "R1, R2" and reasonCode "R2" the list holds R2, so
	        // NOTTOSYNC is returned. Because a success sets sync_status to Y, a second run for the
	        // same tranId also ends here.
	        if(!isConfirmed.equalsIgnoreCase("Y") || "Y".equalsIgnoreCase(syncStatus) || reasVarValues.contains(reasonCode.trim()))
	        {
	        	errString = itmDBAccess.getErrorString("","NOTTOSYNC",loginCode,"",conn);
	            return errString;
	        }        
	        
	        // The receipt is found by the receipt_no taken from rcpdishnr, matched against
	        // receipt.tran_id; if none matches, chqAmount stays 0.0 and the remarks stay blank.
	        sql = "select chq_amt , remarks from receipt where tran_id=?";	
		    pstmt = conn.prepareStatement(sql);    
		    pstmt.setString(1, receiptNo);
		    rs = pstmt.executeQuery();
		    if(rs.next()) 
	        {
		    	chqAmount = rs.getDouble("chq_amt");
		    	rctRemarks = this.checkNull(rs.getString("remarks"));
		    	BaseLogger.log("3", getUserInfo(), null, "Cheque Amount :[" +chqAmount+"] ; Receipt Remarks :[" +rctRemarks+"]");
	        }
		    if(rs != null) { rs.close() ; rs = null ;}
	        if(pstmt != null) { pstmt.close() ; pstmt = null ; }
	        
		    // String.valueOf on a double always keeps a decimal part and switches to exponent form
		    // from ten million up, so 1500 gives "1500.0" and 12500000 gives "1.25E7" as
		    // basePrice.
		    chequeAmt = String.valueOf(chqAmount);
	        // Only the first two comma parts are used, and they are not trimmed: "P123, AC9" gives
	        // "P123" and " AC9", "P123," gives an empty account number, and any third part is
	        // dropped.
	        if(rctRemarks.indexOf(",") != -1)
	        {
	        	String getStrArr[] = rctRemarks.split(",", -1);
	        	paymentNumber = getStrArr[0];
	        	customerAccountNumber = getStrArr[1];
	        	BaseLogger.log("3", getUserInfo(), null, 
	        	"paymentNumber is :["+paymentNumber+"] \t customerAccountNumber is :["+customerAccountNumber+"]");
	        }
	        else
	        {
	        	// Without a comma the whole remarks become the payment number, and
	        	// customerAccountNumber is sent blank.
	        	paymentNumber = rctRemarks;
	        	BaseLogger.log("3", getUserInfo(), null, "paymentNumber is :["+paymentNumber+"] \t customerAccountNumber is :["+customerAccountNumber+"]");
	        }
	        
			// All four values are strings, basePrice included; remarks comes from rcpdishnr, while
			// paymentNumber and customerAccountNumber come from the receipt's remarks.
			dataObj.put("paymentNumber",paymentNumber);
			dataObj.put("basePrice",chequeAmt);
			dataObj.put("remarks",remark);
			dataObj.put("customerAccountNumber",customerAccountNumber);
			BaseLogger.log("3", getUserInfo(), null,"11111111112"+ dataObj.toString());
	        
			// doAuthantication returns blank only when a 200 response has data with neither token
			// nor code. That case falls to the VTALRDAUTH branch.
			// An error message it returns is passed back as it is and is never sent as a token.
			authToken = doAuthantication(conn);
			// In that case nothing is pushed and sync_status is left as it was.
			if (authToken != null && authToken.indexOf("</description>") != -1)
			{
				return authToken;
			}
			if (authToken != null && authToken.trim().length() > 0) 
			{
				// pushData gives back either the message, code and status text of a 200 reply or a
				// VTNOCONN error string.
				errString =  pushData(authToken, dataObj,conn);				
				
				BaseLogger.log("3", getUserInfo(), null, "Final errString is [" + errString + "]");
				// The match is on the status part at the end of the returned text, ignoring case.
				if(errString.toLowerCase().endsWith("status :success"))
				{
					BaseLogger.log("3", getUserInfo(), null, "1");
					errStringMsg = "SUCCESS";		
				}
				else
				{	
					BaseLogger.log("3", getUserInfo(), null, "2");
					errStringMsg = "FAILED";			
				} 
				
				if("SUCCESS".equalsIgnoreCase(errStringMsg))
				{
					  		
			    	//Update in Rcpdisnr
			        int updCount = 0;
			        // This is the only write the class makes, and it runs only after a success
			        // reply.
			        sql = "update rcpdishnr set sync_status = 'Y' where tran_id = ?";
			        pstmt = conn.prepareStatement(sql);
			        pstmt.setString(1, tranId) ;
			        updCount = pstmt.executeUpdate();	
			        BaseLogger.log("3", getUserInfo(), null, "Update in rcpdishnr ----[" + updCount + "]");
			        if(pstmt != null) { pstmt.close() ; pstmt = null ; }
				  	// getError splices the reply text into the VTSUCCESS description.
				  	errString = getError(errString, "VTSUCCESS",conn);
				   return errString; 
				}
				else 
				{		
					// On a non-200 reply errString is the whole VTNOCONN error string, which
					// getError then places inside the VTFAILURE description.
					errString = getError(errString, "VTFAILURE",conn);
					BaseLogger.log("3", getUserInfo(), null, "errString ::: [" + errString + "]");
				 	return errString; 
				}
			}
			else 
			{
				BaseLogger.log("3", getUserInfo(), null, "Already Authenticated!!!");
				errString = itmDBAccess.getErrorString("","VTALRDAUTH",loginCode,"",conn);
				return errString;
			}			
	    }
	     catch (Exception e) {
	    	 BaseLogger.log("3", getUserInfo(), null, "Error in method confirm() "+ e); 
			e.printStackTrace();
			// confirm catches this ITMException as well and wraps it once more.
			throw new ITMException(e);
		}finally
		{
			// Statements left open by an exception are closed here; a failure while closing is
			// thrown as ITMException and replaces any value being returned or any exception
			// already in flight.
			try {
				if(rs != null) { rs.close() ; rs = null ;}
		        if(pstmt != null) { pstmt.close() ; pstmt = null ; }
			} catch (Exception e) {
				BaseLogger.log("3", getUserInfo(), null, "Exception--[" + e.getMessage() + "]");
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		
	 }
	
	/**
	 * Posts the credentials of RCPDISHNR_PUSH_USER and RCPDISHNR_PUSH_PASSWORD to RCPDISHNR_PUSH_URL1 and returns the token. Otherwise it returns
	 * VTNOCONN for a non-200 status, VTNODATA without data, VTCODE plus the code when data carries
	 * one, or blank.
	 */
	private String doAuthantication(Connection conn) throws ITMException {
		String APPLICATION_JSON = "application/json";
		String authToken = "";
		String retString = "";
		AppConnectParm appConnect = null;
		InitialContext initialCtx = null;
		ITMDBAccessEJB itmDBAccess = null;
		FinCommon finCommon = null;
		String retCode = "";
		try {

			BaseLogger.log("3", getUserInfo(), null,
					"******************** Inside callWebService1() Method ************************");
			itmDBAccess = new ITMDBAccessEJB();
			finCommon = new FinCommon();
			// This is the authentication endpoint; the push endpoint is the separate
			// RCPDISHNR_PUSH_URL2 parameter.
			String url = finCommon.getFinparams("999999", "RCPDISHNR_PUSH_URL1", conn);
			BaseLogger.log("3", getUserInfo(), null, "URL For [doAuthantication()]" + url);
			// HTTP POST request
			JSONObject authTokenReqObj = new JSONObject();

			String userName = finCommon.getFinparams("999999", "RCPDISHNR_PUSH_USER", conn);
			String password = finCommon.getFinparams("999999", "RCPDISHNR_PUSH_PASSWORD", conn);
			// A NULLFOUND parameter is not sent as such; the fixed literal shown goes in its place
			// and the request is still made.
			authTokenReqObj.put("username", "NULLFOUND".equals(userName) ? "<USERNAME>" : userName);
			authTokenReqObj.put("password", "NULLFOUND".equals(password) ? "<PASSWORD>" : password);
			authTokenReqObj.put("sId", 1);

			HttpRequest extServiceReq = Unirest.post(url)
					.header("Content-Type", APPLICATION_JSON)
					.body(new JsonNode(authTokenReqObj.toString()))
					.getHttpRequest();

			BaseLogger.log("3", getUserInfo(), null, "URL IS ::[" + extServiceReq.getUrl() + "]" + "\n"+"HEADER IS ::[" + extServiceReq.getHeaders() + "]");

			// asJson sends the request and waits for the reply; a transport failure surfaces as an
			// exception and leaves through the catch below as ITMException.
			HttpResponse<JsonNode> extServiceResp = extServiceReq.asJson();
			BaseLogger.log("3", getUserInfo(), null,
					String.format("authTokenResp Request : Status[%s] Response[%s]", extServiceResp.getStatus(),
					extServiceResp.getBody()));

			// Only status 200 counts; any other status gives VTNOCONN without the body being
			// examined.
			if (extServiceResp.getStatus() == 200) {
				// on success
				JSONObject jsonObject = extServiceResp.getBody().getObject();
				BaseLogger.log("3", getUserInfo(), null, "object []" + new JsonNode(jsonObject.toString()));

				if (jsonObject.has("data")) {
					JSONObject param1 = jsonObject.getJSONObject("data");
					BaseLogger.log("3", getUserInfo(), null, "param1" + param1.toString());

					// With a token the code branch is skipped and the token is returned at the end
					// of the method.
					if (param1.has("token")) {
						authToken = param1.getString("token");
						BaseLogger.log("3", getUserInfo(), null, "Authentication Token received");
						retString = authToken;
					}
					else {
						BaseLogger.log("3", getUserInfo(), null, "Response Data Not Found!!!!!!");
						// The code is appended to the error code, so a data code of 401 looks up
						// VTCODE401. If data has neither token nor code, retString stays blank and
						// blank is returned.
						if (param1.has("code")) {
							retCode = param1.getString("code");
				                 retString = itmDBAccess.getErrorString("", "VTCODE"+ retCode, "", "", conn);
				                 return retString;
				            }

					}

				} else {
					BaseLogger.log("3", getUserInfo(), null, "Response Data Not Found!!!!!!");
					retString = itmDBAccess.getErrorString("", "VTNODATA", "", "", conn);
					return retString;
				}

			} else {
				BaseLogger.log("3", getUserInfo(), null, "Getting Error While Connection!!!!!");
				retString = itmDBAccess.getErrorString("", "VTNOCONN", "", "", conn);
				return retString;
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Error In Method[doAuthantication ::]" + e);
			e.printStackTrace();
			throw new ITMException(e);
		}
		// Reached only with a token or with blank.
		return retString.toString();

	}
 
	/**
	 * Posts the payload to RCPDISHNR_PUSH_URL2 with the token placed in the Authorization header
	 * exactly as received, with no prefix added. On 200 the reply's message, code and status are
	 * joined into one text; any other status returns the VTNOCONN error string. A 200 reply
	 * lacking message, code or status makes getString or getInt throw, and that becomes
	 * ITMException.
	 */
	private String pushData(String authToken, JSONObject dataObj,Connection conn) throws ITMException {
		String APPLICATION_JSON = "application/json";
		String authUrl = "";
		String retString = "";
		AppConnectParm appConnect = null;
		InitialContext initialCtx = null;
		ITMDBAccessEJB itmDBAccess = null;
		String errMsg = "";
		String responseString = "";
		FinCommon finCommon = null;
		try {
			BaseLogger.log("3", getUserInfo(), null, "******************** Inside pushData Method ************************");
			itmDBAccess = new ITMDBAccessEJB();
			finCommon = new FinCommon();
			authUrl = finCommon.getFinparams("999999", "RCPDISHNR_PUSH_URL2", conn);
			BaseLogger.log("3", getUserInfo(), null, "URL For [callWebService2()]" + authUrl);

			HttpRequest extServiceReqcall = Unirest.post(authUrl)
					.header("Content-Type", APPLICATION_JSON)
					.header("Authorization", authToken)
					.body(new JsonNode(dataObj.toString()))
					.getHttpRequest();

			BaseLogger.log("3", getUserInfo(), null, "authUrl IS ::[" + extServiceReqcall.getUrl() + "]" + "\n"+"authUrl BODY IS ::[" + IOUtils.toString(extServiceReqcall.getBody().getEntity().getContent()) + "]");

			HttpResponse<JsonNode> extServiceRespcall = extServiceReqcall.asJson();
			BaseLogger.log("3", getUserInfo(), null,
					String.format("authTokenResp Request : Status[%s] Response[%s]",
					extServiceRespcall.getStatus(),extServiceRespcall.getBody()));

			if (extServiceRespcall.getStatus() == 200) {
				// on success
				JSONObject jsonObject = extServiceRespcall.getBody().getObject();
				responseString = jsonObject.toString();
				// For message "Saved", code 0 and status "success" this gives "\n Message : Saved
				// \n Return code : 0\n Status :success", whose lower-cased end matches the success
				// test in rcpDishnrPush; a status of "success " with a trailing space would not
				// match.
				errMsg = "\n Message : "+jsonObject.getString("message")+" \n Return code : "+jsonObject.getInt("code")+"\n Status :"+jsonObject.getString("status");
				BaseLogger.log("3", getUserInfo(), null, "responseString is :["+responseString+"] \t errMsg :["+errMsg+"]");					
				retString =errMsg;
				return retString;
			} else {
				BaseLogger.log("3", getUserInfo(), null, "Getting Error While Connection!!!!!");
				retString = itmDBAccess.getErrorString("", "VTNOCONN", "", "", conn);
				return retString;
			}
		} catch (Exception e) {
			BaseLogger.log("3", getUserInfo(), null, "Error In pushData ::]" + e);
			e.printStackTrace();
			throw new ITMException(e);
		}
		
	}
	
	/**
	 * Turns null into an empty string and trims everything else, so " Y " becomes "Y"; every
	 * string column read above passes through it.
	 */
	private String checkNull(String input) 
	{
		if (input == null) 
		{
			input = "";
		}
		return input.trim();
	}

	/**
	 * Looks up the error string for Code and inserts errMsg just before its first
	 * "</description>", trimming the text on either side but not errMsg. With
	 * "<description>Done</description>" and errMsg "\n Status :success" the result is
	 * "<description>Done\n Status :success</description>". If the looked-up string has no
	 * "</description>", indexOf gives -1, substring throws and the call ends in ITMException.
	 */
	private String getError(String errMsg, String Code,Connection conn) throws ITMException,Exception
	{
		String mainStr = "";
		try 
		{
			String errString = "";
			errString = new ITMDBAccessEJB().getErrorString("",Code,"","",conn);
			BaseLogger.log("3", getUserInfo(), null, "Origional ErrorString is =====> <"+errString+">");
			String begPart = errString.substring(0,errString.indexOf("</description>"));
			String endDesc = errString.substring(errString.indexOf("</description>"),errString.length());
			
			BaseLogger.log("3", getUserInfo(), null, "begPart ["+begPart+"] \t endDesc ["+endDesc+"]");
			
			mainStr = checkNull(begPart)+errMsg+checkNull(endDesc);
			
			BaseLogger.log("3", getUserInfo(), null, "mainStr:::::::::::::::::: "+mainStr);
			return mainStr;
		}catch (Exception e) {
			e.printStackTrace();
			throw new ITMException(e);
		}
	}
	
}
