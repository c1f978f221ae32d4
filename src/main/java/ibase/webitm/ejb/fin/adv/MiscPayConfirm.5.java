package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.adm.AdmCommon;
import ibase.webitm.ejb.adm.adv.LoanChk;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.Stateless;

 /**
  * Stateless action handler that confirms a misc payment. Its helpers are created once per bean
  * instance and shared by every call on it. Nothing here commits, so every write made through the
  * caller's connection stays in the caller's transaction.
  */
 public @Stateless class MiscPayConfirm extends ActionHandlerEJB {
	E12GenericUtility genericUtility = new E12GenericUtility();
	FinCommon finCommon = new FinCommon ();
	AdmCommon admCommon = new AdmCommon();
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
	UtilMethods utilMethods = new UtilMethods();

// Posts each payment detail to gl_trace, sundry balances and misc_payables,
// then posts the reversal entries of the linked misc vouchers.
private String gbfPostMiscPaydet(String tranId,HashMap mPayHdrMap,ArrayList<HashMap> mPayDetList,Connection conn,String xtraParams) throws ITMException
  { 
	  BaseLogger.log("3", getUserInfo(),null,"gbfPostMiscPaydet Called............");
	  String errString="",sql="",admFinLink="",tranSer="",vouchNo="",remarks="",partydocref="",acctCode="",cctrCode="",taxRecoCctr="",tranType="",acctReco="",cctrReco="",sundryType="",status="", lsType="", refNo="",dateInterest="",code="",acctCodeRevr="",cctrCodeRevr="",lsAcctRevr="";
	  String termid = "",userId = "",lineNo = "";
	  String lsTaxRecoAcct = "";
	  Timestamp frDate = null, toDate = null, startRecoDate = null;
	  HashMap mPayDetMap=null,lstrGltrace= new HashMap(),lstrSundrybal = new HashMap();
	  double payAmt=0,discountAmt=0,taxAmt=0,recoAmount=0,totAmt=0,adjAmt=0,lcAmount=0;
	  PreparedStatement pstmt = null,pstmt1=null;
	  ResultSet rs =null,rs1=null;
	  List lsTaxRecoAcctList = null;
	  UserInfoBean userInfo	= null;
	  LoanChk loanchk = new LoanChk();
	  int cnt = 0,cnt1 = 0;
	  try 
	   {
		  termid =genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId");
		  userId =genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode");
		  // The finance link flag is read once and then governs the loan-recovery branch for every
		  // detail line. A value of NULLFOUND stops the call with VSENVAR1 before anything is
		  // posted.
		  admFinLink = checkNull(admCommon.getEnv("999999","ADM_FIN_LINK",conn));
		  BaseLogger.log("3", getUserInfo(),null,"admFinLink["+admFinLink+"]");
		  if("NULLFOUND".equalsIgnoreCase(admFinLink))
		  {
			  errString = itmDBAccessEJB.getErrorString("", "VSENVAR1", "", "", conn);
			  return errString;
		  }
		  	  
		  // Any non-blank error string returns at once, partway through the list. Entries already
		  // written for earlier lines stay on conn for the caller to commit or roll back.
		  for(int ctr=0;ctr < mPayDetList.size() ; ctr++)
		  {
			  mPayDetMap = mPayDetList.get(ctr);
				  tranSer = mPayDetMap.get("tran_ser").toString();
			 	  vouchNo = mPayDetMap.get("vouch_no").toString();
				  BaseLogger.log("3", getUserInfo(),null,"tranSer["+tranSer+"]vouchNo["+vouchNo+"]");
				  
				  //gl_trace--PAYABLE A/C
				  lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
				  lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
				  lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
				  lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
				  lstrGltrace.put("sundry_type",mPayDetMap.get("sundry_type"));
				  lstrGltrace.put("sundry_code",mPayDetMap.get("sundry_code"));
				  lstrGltrace.put("acct_code",mPayDetMap.get("acct_code__ap"));
				  lstrGltrace.put("cctr_code",mPayDetMap.get("cctr_code__ap"));
				  lstrGltrace.put("emp_code","");
				  lstrGltrace.put("anal_code","");
				  lstrGltrace.put("curr_code",mPayDetMap.get("curr_code"));
				  lstrGltrace.put("exch_rate",mPayDetMap.get("exch_rate__vouch"));
				  // A null amount counts as 0.00. A non-numeric value throws and surfaces as
				  // ITMException.
				  payAmt = Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString());
				  discountAmt = Double.valueOf((mPayDetMap.get("discount_amt") == null)? "0.00" :mPayDetMap.get("discount_amt").toString());
				  BaseLogger.log("3",getUserInfo(),null,"payAmt["+payAmt+"]discountAmt["+discountAmt+"]");
				  // The payable side is net of discount. For example, pay 1000 with discount 50
				  // debits 950. Pay -200 with discount 10 credits -(-200-10) = 210. Pay 0 lands in
				  // the else branch and posts 0 on both sides.
				  if(payAmt > 0)
				  {
					  if(discountAmt > 0) {
						lstrGltrace.put("dr_amt",payAmt-discountAmt);
					} else{
						lstrGltrace.put("dr_amt",payAmt);
					}
					  lstrGltrace.put("cr_amt",0.0);
				  }
				  else
				  {
					  lstrGltrace.put("dr_amt",0.0);
					  if(discountAmt > 0) {
						lstrGltrace.put("cr_amt",0-(payAmt-discountAmt));
					} else{
						lstrGltrace.put("cr_amt",0-payAmt);
					}
				  }
				  lstrGltrace.put("ref_type","F");
				  lstrGltrace.put("ref_ser","M-PAY");
				  lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
				  
				  remarks = mPayHdrMap.get("remarks").toString();
				  BaseLogger.log("3", getUserInfo(),null,"1633@ remarks["+remarks+"]");
				  // The remark is matched ignoring case but including the trailing space. Only
				  // that exact header remark is replaced by the voucher number and date.
				  if("Automatic Payment ".equalsIgnoreCase(remarks)){
					  lstrGltrace.put("remarks", "Against voucher no. : "+mPayDetMap.get("vouch_no").toString()+" dated : "+mPayDetMap.get("vouch_date").toString());
				  }else{
					  lstrGltrace.put("remarks", remarks);
				  }				  					  
				  partydocref = finCommon.gfGetPartyDocRef(tranSer,vouchNo,conn);
				  lstrGltrace.put("party_doc_ref",partydocref);
				  errString = finCommon.glTraceUpdate(lstrGltrace,conn);
				  BaseLogger.log("3", getUserInfo(),null,"1646@ errString after glTraceUpdate called["+errString+"]");
				  if(errString != null && errString.trim().length() > 0)
				  {
					  return errString;
				  }
				  
				  //gl_trace--TAX A/C
				  lineNo = mPayDetMap.get("line_no").toString();
				  BaseLogger.log("3", getUserInfo(),null,"1653@ lineNo["+lineNo+"]");
				  if((lineNo != null && lineNo.trim().length() > 0)){
					// The taxtran queries below match on the value returned here, not on the raw
					// line_no of the detail.
					lineNo=getLineNewNo(lineNo);
				  }
				  BaseLogger.log("3", getUserInfo(),null,"1658@ New lineNo["+lineNo+"]");
	  					  
				  sql="select sum(case when tax_amt is null then 0 else tax_amt end) as lc_tax_amt, acct_code, cctr_code "+
						  ", case when sum(reco_amount) is null then 0 else sum(reco_amount) end "+ 
						  " as reco_amount from taxtran where tran_code = 'M-PAY' and tran_id = ? and line_no = ? "+
						  "\tand effect <> 'N' group by acct_code, cctr_code";
				 	pstmt  =  conn.prepareStatement(sql);
				 	// ref_id was set to the payment header tran_id just above, so tax rows are
				 	// read for this payment and line, not for the voucher.
				 	pstmt.setString(1,lstrGltrace.get("ref_id").toString());
				 	pstmt.setString(2,lineNo);
				 	rs = pstmt.executeQuery();
				 	while(rs.next()){
						taxAmt = rs.getDouble("lc_tax_amt");
						acctCode = rs.getString("acct_code");
						cctrCode = rs.getString("cctr_code");
						recoAmount = rs.getDouble("reco_amount");
						BaseLogger.log("3", getUserInfo(),null,"1674@ taxAmt["+taxAmt+"]acctCode["+acctCode+"]cctrCode["+cctrCode+"]recoAmount["+recoAmount+"]");
						if(taxAmt != 0){
							if(cctrCode == null || cctrCode.trim().length() == 0){
								// A tax row with no cost centre falls back to the payable cost
								// centre of the detail.
								cctrCode = mPayDetMap.get("cctr_code__ap").toString();
							}
							lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
							lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
							lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
							lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
							lstrGltrace.put("sundry_type","O");
							lstrGltrace.put("sundry_code"," ");
							lstrGltrace.put("acct_code",acctCode);
							lstrGltrace.put("cctr_code",cctrCode);
							lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
							lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
							lstrGltrace.put("ref_type","F");
							lstrGltrace.put("ref_ser","M-PAY");
							lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
							
							// The tax entry posts only the unrecovered part. Tax 180 with reco 30
							// debits 150. Tax -180 with reco -30 credits -(-180+30) = 150.
							if(taxAmt > 0){
								lstrGltrace.put("dr_amt",taxAmt-recoAmount);
								lstrGltrace.put("cr_amt",0.0);
							}else{
								lstrGltrace.put("cr_amt",0-(taxAmt-recoAmount));
								lstrGltrace.put("dr_amt",0.0);
							}
							// Tax and reco entries take party_doc_ref from the payment itself
							// (M-PAY and its id), while the payable entry uses the voucher.
							partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
							lstrGltrace.put("party_doc_ref",partydocref);
							errString = finCommon.glTraceUpdate(lstrGltrace,conn);
							BaseLogger.log("3", getUserInfo(),null,"1711@ errString after glTraceUpdate called["+errString+"]");
							if(errString != null && errString.trim().length() > 0){
								return errString;
							}
						}
					}
				 	if (rs != null) { rs.close(); rs = null; }
					if (pstmt != null) { pstmt.close(); pstmt = null; }
					
					//gl_trace--TAXRECO A/C
			 	 	recoAmount = 0;
			 	 	tranType = mPayHdrMap.get("tran_type").toString();
					// recoAmount is reset first so a line with no reco rows does not reuse the
					// previous line's amount. The default TAXRECO account and cost centre come
					// back as one comma-separated value and are used only for reco rows without
					// their own account.
					taxRecoCctr = finCommon.getAcctDetrTtype("", "", "TAXRECO", tranType, conn);
					BaseLogger.log("3", getUserInfo(),null,"1723@ tranType["+tranType+"]taxRecoCctr["+taxRecoCctr+"]");
					if(taxRecoCctr != null && taxRecoCctr.trim().length() > 0){
						// value holds the account and the cost centre separated by a comma
						String[] tokens = taxRecoCctr.split(",");
						if (tokens.length >= 2)
						{
							lsTaxRecoAcct = tokens[0];
							taxRecoCctr = tokens[1];
							lsTaxRecoAcct=checkNullAndTrim(lsTaxRecoAcct);
						}else{
							lsTaxRecoAcct = taxRecoCctr.substring (0,taxRecoCctr.indexOf (",")) ;
							taxRecoCctr = taxRecoCctr.substring (taxRecoCctr.indexOf (",") + 1);
						}
						tokens = null;
					}
					
					sql="select acct_code__reco,\tcctr_code__reco, case when sum(reco_amount) is null then 0 else sum(reco_amount) end as reco_amount "+
							" from taxtran where tran_code = 'M-PAY' and tran_id\t = ? and line_no   = ? and (case when reco_amount is null then 0 else reco_amount end) <> 0 "+
							"and effect <> 'N' group by acct_code__reco, cctr_code__reco";
				 	pstmt  =  conn.prepareStatement(sql);
				 	pstmt.setString(1,lstrGltrace.get("ref_id").toString());
			 	 	pstmt.setString(2,lineNo);
			 	 	rs = pstmt.executeQuery();
			 	 	while(rs.next()){
			 	 		acctReco = rs.getString("acct_code__reco");
			 	 		cctrReco = rs.getString("cctr_code__reco");
			 	 		recoAmount = rs.getDouble("reco_amount");
			 	 		BaseLogger.log("3", getUserInfo(),null,"1761@ acctReco["+acctReco+"]cctrReco["+cctrReco+"]recoAmount["+recoAmount+"]");
			 	 		// A reco row without its own account takes the TAXRECO default. If both
			 	 		// are empty, the call stops with VTACCTRECO.
			 	 		if(acctReco == null || acctReco.trim().length() == 0){
			 	 			cctrReco = taxRecoCctr;
			 	 			acctReco = lsTaxRecoAcct;
			 	 		}
			 	 		if(acctReco == null || acctReco.trim().length() == 0){
			 	 			errString = itmDBAccessEJB.getErrorString("", "VTACCTRECO", "", "", conn);
							return errString;
			 	 		}
			 	 		if(cctrReco == null || cctrReco.trim().length() == 0){
			 	 			// A blank cost centre is stored as a single space, the same convention
			 	 			// used for sundry_code on these entries.
			 	 			cctrReco = " ";
			 	 		}
						lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
						lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
						lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
						lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
						lstrGltrace.put("sundry_type","O");
						lstrGltrace.put("sundry_code"," ");
						lstrGltrace.put("acct_code",acctReco);
						lstrGltrace.put("cctr_code",cctrReco);
						lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
						lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
						lstrGltrace.put("ref_type","F");
						lstrGltrace.put("ref_ser","M-PAY");
						lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));
												
						if(String.valueOf(recoAmount) == null)
						{
							recoAmount=48;
						}
						
						if(recoAmount > 0)
						{
							lstrGltrace.put("dr_amt",recoAmount);
							lstrGltrace.put("cr_amt",0.0);
						}
						else
						{
							lstrGltrace.put("cr_amt",0 -recoAmount);
							lstrGltrace.put("dr_amt",0.0);
						}
						partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
						lstrGltrace.put("party_doc_ref",partydocref);
						errString = finCommon.glTraceUpdate(lstrGltrace,conn);
						BaseLogger.log("3", getUserInfo(),null,"1808@ errString after glTraceUpdate called["+errString+"]");
						if(errString != null && errString.trim().length() > 0){
							return errString;
						}
					}
															
					if (rs != null) { rs.close(); rs = null; }
					if (pstmt != null) { pstmt.close(); pstmt = null; }
					
						// Sundry balances are kept only for real parties, so sundry type O skips
						// this step. Unlike gl_trace, the full pay_amt is used with no discount.
						// Pay 1000 with discount 50 moves the sundry balance by 1000 while the
						// payable entry shows 950.
						if(!"O".equalsIgnoreCase(mPayDetMap.get("sundry_type").toString())) 
						{
							//sundry_bal--SUNDRY A/C
							lstrSundrybal.put("tran_date",mPayHdrMap.get("tran_date"));
							lstrSundrybal.put("eff_date",mPayHdrMap.get("ref_date"));
							lstrSundrybal.put("fin_entity",mPayHdrMap.get("fin_entity"));
							lstrSundrybal.put("site_code",mPayHdrMap.get("site_code"));
							lstrSundrybal.put("sundry_type",mPayDetMap.get("sundry_type"));
							lstrSundrybal.put("sundry_code",mPayDetMap.get("sundry_code"));
							lstrSundrybal.put("acct_code",mPayDetMap.get("acct_code__ap"));
							lstrSundrybal.put("cctr_code",mPayDetMap.get("cctr_code__ap"));
							lstrSundrybal.put("curr_code",mPayDetMap.get("curr_code"));
							lstrSundrybal.put("exch_rate",mPayDetMap.get("exch_rate__vouch"));
							if(Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()) > 0)
							{
								lstrSundrybal.put("dr_amt",Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()));
								lstrSundrybal.put("cr_amt",0.0);
							}
							else
							{
								lstrSundrybal.put("cr_amt",0-Double.valueOf((mPayDetMap.get("pay_amt") == null)? "0.00" :mPayDetMap.get("pay_amt").toString()));
								lstrSundrybal.put("dr_amt",0.0);
							}
							lstrSundrybal.put("adv_amt",0.0);
							lstrSundrybal.put("contact_code",finCommon.getContactCode(lstrSundrybal.get("sundry_type").toString(), lstrSundrybal.get("sundry_code").toString() , conn ));
							
							errString = finCommon.gbf_sundrybal_upd(lstrSundrybal,conn);
							BaseLogger.log("3", getUserInfo(),null,"1844@ errString after gbf_sundrybal_upd called["+errString+"]");
							if(errString != null && errString.trim().length() > 0)
							{
								return errString;
							}
						}
						
						tranSer = mPayDetMap.get("tran_ser").toString();
						vouchNo = mPayDetMap.get("vouch_no").toString();
						// The voucher row is locked before its balance is checked and updated, so
						// two payments against the same voucher cannot both pass the check. Each
						// database gets its own locking syntax. The default NOWAIT form fails at
						// once instead of waiting when another session holds the row.
						if ("db2".equalsIgnoreCase(CommonConstants.DB_NAME) ||"mysql".equalsIgnoreCase(CommonConstants.DB_NAME))
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update";
						}
						else if ("mssql".equalsIgnoreCase(CommonConstants.DB_NAME)) 
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables (updlock) WHERE tran_ser = ? and ref_no =?";
						}
						else
						{
							sql = "SELECT tot_amt, adj_amt, sundry_type FROM misc_payables WHERE tran_ser = ? and ref_no = ? for update nowait";
						}
						pstmt  =  conn.prepareStatement(sql);
						pstmt.setString(1,tranSer);
					 	pstmt.setString(2,vouchNo);
					 	rs = pstmt.executeQuery();
					 	if(rs.next()){
					 		totAmt = rs.getDouble("tot_amt");
					 		adjAmt = rs.getDouble("adj_amt");
					 		sundryType = checkNull(rs.getString("sundry_type"));
					 	}
					 	if (rs != null) { rs.close(); rs = null; }
						if (pstmt != null) { pstmt.close(); pstmt = null; }
						
						BaseLogger.log("3", getUserInfo(),null,"1877@ totAmt["+totAmt+"]adjAmt["+adjAmt+"]sundryType["+sundryType+"]payAmt["+payAmt+"]");
												
						// The payment may not exceed what is still open on the voucher. Total 1000
						// with 600 adjusted leaves 400, so a payment of 500 is refused with
						// VTBAL1.
						if(Math.abs(totAmt-adjAmt) < Math.abs(payAmt))
						{
							errString = itmDBAccessEJB.getErrorString("", "VTBAL1", "", "", conn);
							return errString;
						}
						adjAmt = adjAmt + payAmt;
						BaseLogger.log("3", getUserInfo(),null,"1884@ adjAmt["+adjAmt+"]");
						// Status A is set only when the new adjusted amount equals the total
						// exactly. Any remainder keeps the voucher at P.
						if(totAmt == adjAmt)
							status = "A";
						else
							status="P";
						
						// The increment is applied in SQL against the locked row, matching the
						// value checked above.
						sql = "update misc_payables set adj_amt = adj_amt +?,status = ?, status_date = ? where tran_ser = ? and ref_no =?";
						pstmt  =  conn.prepareStatement(sql);
						pstmt.setDouble(1,payAmt);
						pstmt.setString(2,status);
						pstmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
						pstmt.setString(4,tranSer);
			        	pstmt.setString(5,vouchNo);
			        	pstmt.executeUpdate();
						if (pstmt != null) { pstmt.close(); pstmt = null; }
						
						// check vouch type 
						if ("P-VOUC".equalsIgnoreCase(tranSer) && "Y".equalsIgnoreCase(admFinLink) && !"O".equalsIgnoreCase(sundryType) ) {
							cnt1 = 0;
							sql = "select tran_type, ref_no from payr_voucher where tran_id =?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, vouchNo);
							rs = pstmt.executeQuery();
							if (rs.next()) {
								lsType = checkNull(rs.getString("tran_type"));
								refNo = checkNull(rs.getString("ref_no"));
								cnt1++;
							}
							if (rs != null) { rs.close(); rs = null; }
							if (pstmt != null) { pstmt.close(); pstmt = null; }
							
							BaseLogger.log("3", getUserInfo(),null,"1932@ lsType["+lsType+"]refNo["+refNo+"]");
							// A P-VOUC voucher with no payr_voucher row stops the call with
							// VTVOUC4.
							if (cnt1 == 0) {
								errString = itmDBAccessEJB.getErrorString("", "VTVOUC4", "", "", conn);
								return errString;
							}
							// Only LN vouchers are tied to a loan. Their ref_no is the loan
							// number.
							if ("LN".equalsIgnoreCase(lsType.trim())) {
								// check if recovery has been started earlier
								cnt1 = 0;
								sql = "select date__interest from loans where loan_no =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1, refNo);
								rs = pstmt.executeQuery();
								if (rs.next()) {
									dateInterest = checkNull(rs.getString("date__interest"));
									cnt1++;
								}
								if (rs != null) { rs.close(); rs = null; }
								if (pstmt != null) { pstmt.close(); pstmt = null; }
								BaseLogger.log("3", getUserInfo(),null,"1939@ dateInterest["+dateInterest+"]");
								if (cnt1 == 0) {
									errString = itmDBAccessEJB.getErrorString("", "VMLOAN1", "", "", conn);
									return errString;
								}
								// recovery is set up only if it has not been started already
								if (dateInterest == null || dateInterest.trim().length() == 0) {
									// get the period of the voucher date
									cnt1 = 0;
									sql = "select code, fr_date, to_date from period where ? between fr_date and to_date";
									pstmt = conn.prepareStatement(sql);
									// The tran_date value must print in the yyyy-mm-dd hh:mm:ss
									// form that Timestamp.valueOf accepts. Otherwise the call
									// fails with ITMException.
									pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
									rs = pstmt.executeQuery();
									if (rs.next()) {
										code = checkNull(rs.getString("code"));
										frDate = rs.getTimestamp("fr_date");
										toDate = rs.getTimestamp("to_date");
										cnt1++;
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"1959@ code["+code+"]frDate["+frDate+"]toDate["+toDate+"]");
									// A voucher date that falls in no period stops the call with
									// VMPRD1.
									if (cnt1 == 0) {
										errString = itmDBAccessEJB.getErrorString("", "VMPRD1", "", "", conn);
										return errString;
									}
									// check if payroll processing has been done for the month
									cnt = 0;
									sql = "select count(*) as cnt from payroll where prd_code = ? and emp_code = ?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1, code);
									pstmt.setString(2, lstrGltrace.get("sundry_code").toString());
									rs = pstmt.executeQuery();
									if (rs.next()) {
										cnt = rs.getInt("cnt");
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"1976@ count from payroll["+cnt+"]");
									// If payroll already exists for the employee in that period,
									// recovery moves to the period that starts the day after it
									// ends. If no period starts on that day, the earlier code is
									// kept.
									if (cnt > 0) {
										// If Employee already exist in payroll of month then pick next prd
										frDate = utilMethods.RelativeDate(toDate, 1);
										BaseLogger.log("3", getUserInfo(),null,"@ frDate["+frDate+"]");
										sql = "select code from period where fr_date =?";
										pstmt = conn.prepareStatement(sql);
										pstmt.setTimestamp(1, frDate);
										rs = pstmt.executeQuery();
										if (rs.next()) {
											code = checkNull(rs.getString("code"));
										}
										if (rs != null) { rs.close(); rs = null; }
										if (pstmt != null) { pstmt.close(); pstmt = null; }
										BaseLogger.log("3", getUserInfo(),null,"@ code["+code+"]");
									}
									// check for recovery start date
									cnt1 = 0;
									sql = "select start_reco from loans where loan_no =?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1, refNo);
									rs = pstmt.executeQuery();
									if (rs.next()) {
										startRecoDate = rs.getTimestamp("start_reco");
										cnt1++;
									}
									if (rs != null) { rs.close(); rs = null; }
									if (pstmt != null) { pstmt.close(); pstmt = null; }
									
									BaseLogger.log("3", getUserInfo(),null,"@ startRecoDate["+startRecoDate+"]");
									if (cnt1 == 0) {
										errString = itmDBAccessEJB.getErrorString("", "VMLOAN1", "", "", conn);
										return errString;
									}
									// start_reco is only moved forward to the recovery period
									// start, never back.
									if (startRecoDate.before(frDate)) {
										// recovery start is earlier than the recovery period, so move it in loans master
										sql = "update loans set start_reco = ? where loan_no =?";
										pstmt = conn.prepareStatement(sql);
										pstmt.setTimestamp(1, frDate);
										pstmt.setString(2, refNo);
										pstmt.executeUpdate();
										if (pstmt != null) { pstmt.close(); pstmt = null; }
									}
									// installment tran also create for this cheque
									// this new installment is available for recovery
									errString = loanchk.gbfInstCreate(refNo, conn);
									BaseLogger.log("3", getUserInfo(),null,"@2033 errString after gbfInstCreate called ["+errString+"]");
									if((errString != null && errString.trim().length() > 0)){
										return errString;
									}
									// update loans master with interest date equal to voucher date to enable
									// recovery of loan
									sql = "update loans set date__interest = ?, start_dedn = 'Y' where loan_no =?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setTimestamp(1, Timestamp.valueOf(lstrGltrace.get("tran_date").toString()));
									pstmt.setString(2, refNo);
									pstmt.executeUpdate();
									if (pstmt != null) { pstmt.close(); pstmt = null; }
								}
							}
						}
				  					 	
			  }//end for
			  
				// Reversal entries are posted once per payment, after all detail lines. They cover
				// type T misc vouchers paid through M-VOUC details, grouped by reversal account
				// and cost centre. Rows with a null reversal account are left out.
				tranId=mPayHdrMap.get("tran_id").toString();
				BaseLogger.log("3", getUserInfo(),null,"@2045 tranId["+tranId+"]");				  
					sql="select acct_code__revr,cctr_code__revr ,sum(misc_vouchdet.amount) as lc_amount from misc_vouchdet,misc_voucher "+
							"where misc_vouchdet.tran_id =misc_voucher.tran_id and misc_voucher.vouch_type = 'T' "+
							"and misc_voucher.tran_id in (select vouch_no from misc_paydet where tran_id = ? and tran_ser = 'M-VOUC') "+
							"and acct_code__revr is not null group by acct_code__revr,cctr_code__revr";
			 	 	pstmt  =  conn.prepareStatement(sql);
				 	pstmt.setString(1,tranId);
			 	 	rs = pstmt.executeQuery();
					while(rs.next())
					{
							acctCodeRevr = checkNull(rs.getString("acct_code__revr"));
							cctrCodeRevr = checkNull(rs.getString("cctr_code__revr"));
							lcAmount = rs.getDouble("lc_amount");
							BaseLogger.log("3", getUserInfo(),null,"@2061 acctCodeRevr["+acctCodeRevr+"]cctrCodeRevr["+cctrCodeRevr+"]lcAmount["+lcAmount+"]");
						
							// The reco account paired with each reversal account comes from a
							// database function. An empty result stops the call with VTACCTREVR.
							sql = "select fn_get_reco_acct(?) as ls_acct_revr from dual";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1, acctCodeRevr);
							rs = pstmt.executeQuery();
							if (rs.next()) {
									lsAcctRevr = rs.getString("ls_acct_revr");
							}
							closeRsPstmt(rs, pstmt);
							BaseLogger.log("3", getUserInfo(),null,"@2071 lsAcctRevr["+lsAcctRevr+"]");
														
							if (lsAcctRevr == null || lsAcctRevr.trim().length() == 0) {
									errString = itmDBAccessEJB.getErrorString("", "VTACCTREVR", "", "", conn);
									return errString;
							}
							if (cctrCodeRevr == null || cctrCodeRevr.trim().length() == 0) {
									cctrCodeRevr = " ";
							}
							if (lsAcctRevr != null && lsAcctRevr.trim().length() > 0) {
									if (lstrGltrace.get("cctr_code") == null) {
										lstrGltrace.put("cctr_code", " ");
								     }
									
									// Every key of the reversal entry is set again here, because
									// the map still holds the last detail or tax entry.
									lstrGltrace.put("acct_code", acctCodeRevr);
							    	lstrGltrace.put("cctr_code", cctrCodeRevr);
								    lstrGltrace.put("tran_date",mPayHdrMap.get("tran_date"));
									lstrGltrace.put("eff_date",mPayHdrMap.get("ref_date"));
									lstrGltrace.put("fin_entity",mPayHdrMap.get("fin_entity"));
									lstrGltrace.put("site_code",mPayHdrMap.get("site_code"));
									lstrGltrace.put("sundry_type","O");
									lstrGltrace.put("sundry_code"," ");
									lstrGltrace.put("curr_code",mPayHdrMap.get("curr_code"));
									lstrGltrace.put("exch_rate",mPayHdrMap.get("exch_rate"));
									lstrGltrace.put("ref_type","F");
									lstrGltrace.put("ref_ser","M-PAY");
									lstrGltrace.put("ref_id",mPayHdrMap.get("tran_id"));	
									
									if(String.valueOf(lcAmount) == null)
									{
										lcAmount=48;
									}							
									if(lcAmount > 0)
									{
										lstrGltrace.put("dr_amt",lcAmount);
										lstrGltrace.put("cr_amt",0.0);
									}else{
										lstrGltrace.put("cr_amt",lcAmount);
										lstrGltrace.put("dr_amt",0.0);
									}
									partydocref = finCommon.gfGetPartyDocRef(lstrGltrace.get("ref_ser").toString(),lstrGltrace.get("ref_id").toString(),conn);
									lstrGltrace.put("party_doc_ref",partydocref);									
									errString = finCommon.glTraceUpdate(lstrGltrace,conn);
									BaseLogger.log("3", getUserInfo(),null,"@2121 errString after glTraceUpdate called ["+errString+"]");
									if(errString != null && errString.trim().length() > 0){
										return errString;
									}
							
									// contra entry on the reco account of the reversal account
									lstrGltrace.put("acct_code",lsAcctRevr);
									if(lcAmount > 0)
									{
										lstrGltrace.put("cr_amt",lcAmount);
										lstrGltrace.put("dr_amt",0.0); 
									}else{
										lstrGltrace.put("dr_amt",lcAmount);
										lstrGltrace.put("cr_amt",0.0);
									}
								
									errString = finCommon.glTraceUpdate(lstrGltrace,conn);
									BaseLogger.log("3", getUserInfo(),null,"@2142 errString after glTraceUpdate called ["+errString+"]");
						
									if(errString != null && errString.trim().length() > 0){
										return errString;
									}
							}
					 
					}	
					closeRsPstmt(rs, pstmt);
			} 
		  catch(Exception e) 
		  {
			  BaseLogger.log("3", getUserInfo(),null,"Exception inside gbfPostMiscPaydet==>"+e.getMessage());
			  e.printStackTrace();
			  throw new ITMException(e);
		  }	
		  finally 
			  	{
					try
					{
						if (rs != null) { rs.close(); rs = null; }
					    if (pstmt != null) { pstmt.close(); pstmt = null; }
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}					  		 
				}
		  
		  // When every posting succeeded this holds the blank result of the last call, or the
		  // initial empty string if there was nothing to post. Any other value is an error string
		  // from the steps above.
		  return errString;
	  }
}
