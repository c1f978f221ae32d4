package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.utility.ITMException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.Stateless;

@Stateless
public class MiscPayConfirm extends ActionHandlerEJB{ 
	E12GenericUtility genericUtility = new E12GenericUtility();
	FinCommon finCommon=new FinCommon();
	
	/**
	 * Posts the header, then the detail, optionally checks the GL debit/credit balance, and only
	 * then marks the payment confirmed. It returns an empty string on success, or the first
	 * non-empty error text. Nothing here commits or rolls back the connection.
	 */
	private String gbfPostMiscPay(String tranId,HashMap mPayHdrMap,ArrayList<HashMap> mPayDetList,Connection conn,String xtraParams) throws ITMException
	{
		BaseLogger.log("3",getUserInfo(),null,"gbfPostMiscPay called >>>>>>");
		String retString="";
		String sql="";
		String sql1="";
		PreparedStatement pstmt=null;
		PreparedStatement pstmt1=null;
		ResultSet rs=null;
		ResultSet rs1=null;
		String errorCode="";
		String custCode="";
		String siteCode="";
		String remarks="";
		String tranSer="";
		String loginSiteCode="";
		String wfStatus="";
		String confirmed="";
		String todayDate="";
		String postOnline ="";
		String currDateStr="";
		String loginEmpCode="";
		Timestamp tranDate=null;
		Timestamp today=null;
		Timestamp custRefDate=null;
		Timestamp gpDate=null;
		String currCode="";
		String acctCode="";
		String cctrCode="";
		String autoRcp="";
		String bankCode="";
		String recd="";
		String refType="";
		String crTerm="";
		String itemSer="";
		String salesPers="";
		String salesPers1="";
		String salesPers2="";
		String custRefNo="";
		String gpNo="";
		String chgUser="";
		String chgTerm="";
		String invoiceID="";
		double exchRate=0;
		double discount=0;
		double taxAmount=0;
		double custRefAmount=0;
		double amountBc=0;
		double cnt=0;
		int llRows=0;
		SimpleDateFormat sdf = null;
		HashMap<String, String> hashMap = new HashMap<>();
		try
		{
			// This current timestamp becomes conf_date.
			tranDate=new java.sql.Timestamp(System.currentTimeMillis());
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			currDateStr = sdf.format(tranDate);
			
			chgUser = checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode"));
			chgTerm= checkNullAndTrim(genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId"));
			// Stored untrimmed as emp_code__aprv.
			loginEmpCode=genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginEmpCode");
			
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayHdr---->["+retString+"]"+"tranId["+tranId+"]");
			if(chgTerm== null || chgTerm.trim().length()==0)
			{
				chgTerm ="SYSTEM";
			}
			retString=gbfPostMiscPayhdr(tranId,mPayHdrMap,mPayDetList,conn,xtraParams);
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayHdr---->["+retString+"]");
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
			// Runs only after the header posts without error. Any non-empty result returns before
			// the confirmation update.
			retString=gbfPostMiscPaydet(tranId,mPayHdrMap,mPayDetList,conn,xtraParams);
			BaseLogger.log("3", getUserInfo(),null,"After postMiscPayDet---->["+retString+"]");
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
	
			// Only a POST_ON_LINE value of exactly "Y" triggers the balance check. Otherwise
			// retString keeps the empty result from the detail step.
			postOnline = checkNullAndTrim(finCommon.getFinparams("999999","POST_ON_LINE",conn));
			BaseLogger.log("3", getUserInfo(),null,"PostOnline["+postOnline+"]");
			
			if ("Y".equals(postOnline))
			{
				retString = finCommon.checkGlTranDrCr("M-PAY",tranId, conn);
			}
	
			if (retString!=null && retString.trim().length() >0)
			{
				return retString;
			}
			
			//mark misc payment confirmed with current date
			confirmed = ((String)mPayHdrMap.get("confirmed"));
			// A header already confirmed ("Y" in any case) is left alone, so its conf_date and
			// approver are not overwritten.
			if(!("Y".equalsIgnoreCase(confirmed)))
			{
				sql = "update misc_payment set confirmed = 'Y', conf_date = ? ,emp_code__aprv = ?  where tran_id = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1,tranDate);
				pstmt.setString(2,loginEmpCode);
				pstmt.setString(3,tranId);
				pstmt.executeUpdate();
				if(pstmt !=null){
					pstmt.close();
					pstmt = null;
				}
				wfStatus =((String)mPayHdrMap.get("wf_status"));
				// The workflow status changes from "S" to "C" only together with a new
				// confirmation.
				if((retString==null || retString.trim().length()==0) && "S".equalsIgnoreCase(wfStatus))
				{
					sql ="update misc_payment set wf_status = 'C' where tran_id = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,tranId);
					pstmt.executeUpdate();
					if(pstmt !=null){
						pstmt.close();
						pstmt = null;
					}
				}
			}
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(),null,"Exception inside gbfPostMiscPay==>"+e.getMessage());
			e.printStackTrace();
			// Any failure, including SQL errors, reaches the caller as an ITMException.
			throw new ITMException(e);
		}
		finally
		{
			try
			{
				if(rs != null){
					rs.close();
					rs = null;
				}
				if (pstmt !=null){
					pstmt.close();
					pstmt=null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return retString;
	}
	
	
	}
