/*
 * Posts a payment that arrives as a header map keyed by column names plus a list of detail maps,
 * then creates a linked copy of it. gbfPostSuppPay is the entry point. It runs the header posting
 * first: GL trace, sundry balance and bank log entries go through FinCommon, each detail gets a
 * party debit and tax trace rows, the payment is marked confirmed and its XML is sent to the batch
 * load. If the checkGlTranDrCr step then returns nothing, gbfCreateSuppPay inserts a new
 * misc_payment with copied details and taxtran rows under a generated id. All work uses the
 * caller's Connection, and the shown code neither commits nor rolls back. Failures come back as
 * error strings rather than exceptions.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.ejb.E12CreateBatchLoadEjb;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.CreateRCPXML;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.TransIDGenerator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.w3c.dom.Document;

/**
 * Each method keeps its working data in local variables and maps. The fields hold only helper
 * instances, built once for each PostSuppPay object and shared by its methods.
 */
public class PostSuppPay {

	E12GenericUtility genericUtility = new E12GenericUtility( );
	FinCommon finCommon = new FinCommon( );
	CommonConstants commonConstants = new CommonConstants( );
	
	/**
	 * Turns message codes such as VTIMPNOREC, VTAMT1 or VTUPDHDR into the error text that these
	 * methods return to their callers.
	 */
	ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB( );
	UtilMethods utilMethods = new UtilMethods();

	/**
	 * Runs in a fixed order: the header posting first, then the checkGlTranDrCr step for M-PAY and
	 * tranId, then the copy. The copy runs only when that step returns null or blank text. Its
	 * result is the copy's result or the step's error text. The header step's own result is
	 * dropped when it counts as success.
	 */
	public String gbfPostSuppPay(String tranId, HashMap ldsHdrSuppPay, ArrayList< HashMap > ldsDetSuppPayList, String xtraParams, Connection conn) throws ITMException {
		String errString = "";
		BaseLogger.log("3", null, null, "<<::::PostSuppPayCalled::::>>");
		try {
			// A null or empty header map is rejected with VTIMPNOREC before any database work or
			// posting is done.
			if ( ldsHdrSuppPay == null || ldsHdrSuppPay.size( ) == 0 ) {
				errString =  itmDBAccessEJB.getErrorString("","VTIMPNOREC","","",conn);
				return errString;
			}
			errString = gbfPostSuppPayhdr( tranId, ldsHdrSuppPay, ldsDetSuppPayList, xtraParams, conn );
			// The header step ends with the batch-load result, so the text "SUCCESS" is treated
			// like an empty or null result and lets processing continue. Any other non-blank text
			// is returned at once.
			if ( errString != null && errString.trim( ).length( ) > 0 && !"SUCCESS".equals( errString ) ) {
				return errString;
			}

			// Runs only after the header posting has written its entries. Non-blank text from this
			// step is returned unchanged, and then no copy is created.
			errString = finCommon.checkGlTranDrCr( "M-PAY", tranId, conn );
			if ( errString == null || errString.trim( ).length( ) <= 0 ) {
				errString = gbfCreateSuppPay( tranId, ldsHdrSuppPay, ldsDetSuppPayList, xtraParams, conn );
				return errString;
			}
			return errString;
		} catch( RemoteException e ) {
			e.printStackTrace( );
			throw new ITMException( e );
		} catch( ITMException e ) {
			e.printStackTrace( );
			throw new ITMException( e );
		}
	}

	/**
	 * Posts the header and then the details, in this order: validate net_amt, credit the bank,
	 * debit the bank charges, post the exchange difference, update the sundry balance, write the
	 * bank log, post a separate bank-charge set when currencies differ, debit each detail and its
	 * tax, confirm, and send to the batch load. A non-empty error from any FinCommon call returns
	 * at once. Exceptions are caught and returned as error text. Only a failure while closing
	 * statements is thrown.
	 */
	private String gbfPostSuppPayhdr(String tranId, HashMap ldsHdrSuppPay, ArrayList< HashMap > ldsDetSuppPayList, String xtraParams, Connection conn) throws ITMException {
		BaseLogger.log("3", null, null, "::gbfPostSuppPayhdr::"); 
		String sql = "", errString = "", lsTrantype = "", sql_misc_paydet = "", ls_cctr_code__cf = "", ls_site = "", ls_sitepay = "", sql_ibca_pay_ctrl = "", ls_acct_fr = "", ls_cctr_fr = "", ls_line_no = "", sql_taxtran = "", ls_acct_code = "", ls_cctr_code = "", cctr_code__ap = "", ls_partydocref = "";
		Double lcbnkchg = 0.d, lctaxamt = 0.d, lcnetamt = 0.d, lcamt = 0.d, diff_amt__exch = 0.d, lc_net_amt = 0.d, lc_tax_amt = 0.d;
		Double lc_reco_amt = 0.d;
		String ll_lineno = "",confirmed="",sql_update="",loginempcode="";
		String dataStr ="",bnkchg="",taxamt="",netamt="";
		Timestamp toDayTsmp1 = null;
		int lsEdiOption = 0;
		boolean lbbchg = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
			
		// These three maps are reused for every call of their kind, and keys put in an earlier
		// step stay in place unless they are overwritten. For example, "amount" in the bank log
		// map is set during the sundry step, before the log's other keys, and "party_doc_ref"
		// stays in the trace map for later detail traces.
		HashMap lstrGltrace = new HashMap( ), lstrsundrybal = new HashMap( ), lstrbanktranlog = new HashMap( );
		
		try {
			// net_amt is required. If it is missing, toString throws a NullPointerException, which
			// the catch below turns into the returned error text. This cr_amt value is always
			// replaced before the first trace is posted.
			lstrGltrace.put( "cr_amt", Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) ) );
			// A negative header net_amt is rejected with VTAMT1 before anything is posted.
			if ( Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) ) < 0 ) {
				errString =  itmDBAccessEJB.getErrorString("","VTAMT1","","",conn);
				return errString;
			}

			lsTrantype = ldsHdrSuppPay.get( "tran_type" ).toString( );
			// For tran_type J (any case), a positive net_amt is rejected with VTPAYJVAMT. Together
			// with the check above, a J payment must have net_amt exactly 0.
			if ( "J".equalsIgnoreCase( lsTrantype ) ) {
				if ( Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) ) > 0 ) {
					errString =  itmDBAccessEJB.getErrorString("","VTPAYJVAMT","","",conn);
					return errString;
				}
			}

			//Trace Update
			lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
			lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
			lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
			lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
			// First trace: a credit to the bank (sundry type B, bank_code) on the header's balance
			// account and cost centre, in the payment currency and at the payment exchange rate.
			lstrGltrace.put( "sundry_type", "B" );
			lstrGltrace.put( "sundry_code", ldsHdrSuppPay.get( "bank_code" ) );
			lstrGltrace.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
			lstrGltrace.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
			lstrGltrace.put( "emp_code", "" );
			lstrGltrace.put( "anal_code", "" );
			lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code" ) );
			lstrGltrace.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate" ) );
			lstrGltrace.put( "dr_amt", 0.0 );
			// bank_charges, tax_amt and net_amt each stay 0 when the key is absent. Any present
			// value is parsed from its text form.
			if ( ldsHdrSuppPay.get( "bank_charges" ) != null ) {
				lcbnkchg = Double.parseDouble( ldsHdrSuppPay.get( "bank_charges" ).toString( ) );
			}
			if ( ldsHdrSuppPay.get( "tax_amt" ) != null ) {
				lctaxamt = Double.parseDouble( ldsHdrSuppPay.get( "tax_amt" ).toString( ) );
			}
			if ( ldsHdrSuppPay.get( "net_amt" ) != null ) {
				lcnetamt = Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) );
			}
			// With positive header charges, the credit is rebuilt from this payment's misc_paydet
			// rows, counting nulls as 0, and lcbnkchg is replaced by the detail sum. For example,
			// details with net_pay_amt 900 and 100 and bank_charges 5 and 5 give lcamt 1000 and
			// lcbnkchg 10. With no detail rows, SUM yields NULL, and getDouble reads that as 0.
			if ( lcbnkchg > 0 ) {
				sql_misc_paydet = "select sum(case when net_pay_amt is null then 0 else net_pay_amt end),sum(case when bank_charges is null then 0 else bank_charges end) from misc_paydet where tran_id =?";
				pstmt = conn.prepareStatement( sql_misc_paydet );
				pstmt.setString( 1, tranId );
				rs = pstmt.executeQuery( );
				if ( rs.next( ) ) {
					lcamt = rs.getDouble( 1 );
					lcbnkchg = rs.getDouble( 2 );
				}
				pstmt.close( );
				pstmt = null;
				rs.close( );
				rs = null;
				// When both currency codes match (Objects.equals also treats two nulls as equal),
				// the bank is credited with payment plus charges: 1000 + 10 = 1010 in the example
				// above. Otherwise only 1000 is credited, and lbbchg makes the charges post
				// separately in their own currency further down.
				if ( Objects.equals( ldsHdrSuppPay.get( "curr_code" ), ldsHdrSuppPay.get( "curr_code__bc" ) ) ) {
					lstrGltrace.put( "cr_amt", lcamt + lcbnkchg );
				} else {
					lstrGltrace.put( "cr_amt", lcamt );
					lbbchg = true;
				}
			} else {
				lstrGltrace.put( "cr_amt", lcnetamt );
			}
			lstrGltrace.put( "ref_type", "F" );
			lstrGltrace.put( "ref_ser", "M-PAY" );
			lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
			lstrGltrace.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
			errString = finCommon.glTraceUpdate( lstrGltrace, conn );
			if ( errString.trim( ).length( ) > 0 ) {
				return errString;
			}
			// This runs only when the header charges were positive and the detail sum is still
			// positive, because a header value of 0 or less skips the re-read and keeps lcbnkchg
			// at 0 or less. The debit amount is the header bank_charges object, not the detail
			// sum.
			if ( lcbnkchg > 0 ) {

				//Trace Update
				lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				// Bank-charge debit, posted as sundry type O to acct_code__bc and cctr_code__bc in
				// the charge currency and at the charge exchange rate.
				lstrGltrace.put( "sundry_type", "O" );
				lstrGltrace.put( "sundry_code", " " );
				lstrGltrace.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bc" ) );
				lstrGltrace.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bc" ) );
				lstrGltrace.put( "emp_code", "" );
				lstrGltrace.put( "anal_code", "" );
				lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code__bc" ) );
				lstrGltrace.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate__bc" ) );
				lstrGltrace.put( "dr_amt", ldsHdrSuppPay.get( "bank_charges" ) );
				lstrGltrace.put( "cr_amt", 0.0 );
				lstrGltrace.put( "ref_type", "F" );
				lstrGltrace.put( "ref_ser", "M-PAY" );
				lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
				lstrGltrace.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
				errString = finCommon.glTraceUpdate( lstrGltrace, conn );
				if ( errString.trim( ).length( ) > 0 ) {
					return errString;
				}
			}

			//Trace Update
			if ( ldsHdrSuppPay.get( "diff_amt__exch" ) != null ) {
				diff_amt__exch = Double.parseDouble( ldsHdrSuppPay.get( "diff_amt__exch" ).toString( ) );
			}
			// A missing or zero exchange difference skips the trace. A
			// positive difference is credited. A negative one is debited as its absolute value, so
			// -12.5 becomes dr_amt 12.5. The entry always posts at exch_rate 1 in curr_code.
			if ( diff_amt__exch != 0 ) {
				lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				lstrGltrace.put( "sundry_type", "O" );
				lstrGltrace.put( "sundry_code", " " );
				lstrGltrace.put( "acct_code", ldsHdrSuppPay.get( "acct_code__cf" ) );
				// When cctr_code__cf is null or blank, the first detail's cctr_code__ap is used
				// instead. With an empty detail list, the value stays null or blank.
				ls_cctr_code__cf = Objects.toString( ldsHdrSuppPay.get( "cctr_code__cf" ), null );
				if ( ls_cctr_code__cf == null || ls_cctr_code__cf.trim( ).length( ) <= 0 ) {
					if ( ldsDetSuppPayList.size( ) >= 1 ) {
						ls_cctr_code__cf = ( String ) ldsDetSuppPayList.get( 0 ).get( "cctr_code__ap" );
					}
				}
				lstrGltrace.put( "cctr_code", ls_cctr_code__cf );
				lstrGltrace.put( "emp_code", "" );
				lstrGltrace.put( "anal_code", "" );
				lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code" ) );
				lstrGltrace.put( "exch_rate", 1 );
				if ( diff_amt__exch > 0 ) {
					lstrGltrace.put( "dr_amt", 0.0 );
					lstrGltrace.put( "cr_amt", diff_amt__exch );
				} else {
					lstrGltrace.put( "dr_amt", 0 - diff_amt__exch );
					lstrGltrace.put( "cr_amt", 0.0 );
				}
				lstrGltrace.put( "ref_type", "F" );
				lstrGltrace.put( "ref_ser", "M-PAY" );
				lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
				lstrGltrace.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
				errString = finCommon.glTraceUpdate( lstrGltrace, conn );
				if ( errString.trim( ).length( ) > 0 ) {
					return errString;
				}
			}
				//Update Sundry
				lstrsundrybal.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrsundrybal.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrsundrybal.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrsundrybal.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				// The sundry balance of the bank is credited, again in the payment currency and at
				// the payment rate, with no advance amount.
				lstrsundrybal.put( "sundry_type", "B" );
				lstrsundrybal.put( "sundry_code", ldsHdrSuppPay.get( "bank_code" ) );
				lstrsundrybal.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
				lstrsundrybal.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
				lstrsundrybal.put( "curr_code", ldsHdrSuppPay.get( "curr_code" ) );
				lstrsundrybal.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate" ) );
				lstrsundrybal.put( "dr_amt", 0.0 );
				// This uses the header bank_charges, not the detail sums used for the trace. With
				// net 1000 and charges 10 in the same currency (case ignored), both the sundry
				// credit and the bank log amount are 1010. Otherwise both are net_amt alone.
				// curr_code__bc is read only when the charges are positive, thanks to
				// short-circuit evaluation.
				if ( ldsHdrSuppPay.get( "bank_charges" ) != null && Double.parseDouble( ldsHdrSuppPay.get( "bank_charges" ).toString( ) ) > 0 && ldsHdrSuppPay.get( "curr_code" ).toString( ).equalsIgnoreCase( ldsHdrSuppPay.get( "curr_code__bc" ).toString( ) ) ) {
					lstrsundrybal.put( "cr_amt", Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) ) + Double.parseDouble( ldsHdrSuppPay.get( "bank_charges" ).toString( ) ) );
					lstrbanktranlog.put( "amount", Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) ) + Double.parseDouble( ldsHdrSuppPay.get( "bank_charges" ).toString( ) ) );
				} else {
					lstrsundrybal.put( "cr_amt", ldsHdrSuppPay.get( "net_amt" ) );
					lstrbanktranlog.put( "amount", ldsHdrSuppPay.get( "net_amt" ) );
				}
				lstrsundrybal.put( "adv_amt", 0.0 );
				lstrsundrybal.put( "contact_code", " " );
				errString = finCommon.gbf_sundrybal_upd( lstrsundrybal, conn );
				if ( errString.trim( ).length( ) > 0 ) {
					return errString;
				}

			//Bank Traan Log Update
			lstrbanktranlog.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
			lstrbanktranlog.put( "tran_ser", "M-PAY" );
			lstrbanktranlog.put( "tran_no", ldsHdrSuppPay.get( "tran_id" ) );
			lstrbanktranlog.put( "bank_code", ldsHdrSuppPay.get( "bank_code" ) );
			lstrbanktranlog.put( "ref_no", ldsHdrSuppPay.get( "ref_no" ) );
			lstrbanktranlog.put( "ref_date", ldsHdrSuppPay.get( "ref_date" ) );
			lstrbanktranlog.put( "ref_mode", ldsHdrSuppPay.get( "pay_mode" ) );
			// Bank log row of type P for the payment. Its due_date is the tran_date, and its
			// amount is the value placed in this map during the sundry step above.
			lstrbanktranlog.put( "tran_type", "P" );
			lstrbanktranlog.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
			lstrbanktranlog.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
			lstrbanktranlog.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
			lstrbanktranlog.put( "sundry_type", ldsHdrSuppPay.get( "sundry_type" ) );
			lstrbanktranlog.put( "sundry_code", ldsHdrSuppPay.get( "sundry_code" ) );
			lstrbanktranlog.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
			lstrbanktranlog.put( "due_date", ldsHdrSuppPay.get( "tran_date" ) );
			lstrbanktranlog.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate" ) );
			errString = finCommon.bankTranLogUpdate( lstrbanktranlog, xtraParams, conn );
			if ( errString.trim( ).length( ) > 0 ) {
				return errString;
			}
			// lbbchg is set only when header charges are positive and the currencies differ. The
			// charges are then credited to the bank a second time, this time in curr_code__bc at
			// exch_rate__bc, with a matching sundry credit.
			if ( lbbchg == true ) {

				//Trace Update
				lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				lstrGltrace.put( "sundry_type", "B" );
				lstrGltrace.put( "sundry_code", ldsHdrSuppPay.get( "bank_code" ) );
				lstrGltrace.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
				lstrGltrace.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
				lstrGltrace.put( "emp_code", "" );
				lstrGltrace.put( "anal_code", "" );
				lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code__bc" ) );
				lstrGltrace.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate__bc" ) );
				lstrGltrace.put( "dr_amt", 0.0 );
				lstrGltrace.put( "cr_amt", ldsHdrSuppPay.get( "bank_charges" ) );
				lstrGltrace.put( "ref_type", "F" );
				lstrGltrace.put( "ref_ser", "M-PAY" );
				lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
				lstrGltrace.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
				errString = finCommon.glTraceUpdate( lstrGltrace, conn );
				if ( errString.trim( ).length( ) > 0 ) {
					return errString;
				}

				//Update Sundry
				lstrsundrybal.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrsundrybal.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrsundrybal.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrsundrybal.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				// The sundry update repeats the bank credit for the charges alone, in the charge
				// currency. This keeps the sundry balance in line with the separate charge trace
				// above.
				lstrsundrybal.put( "sundry_type", "B" );
				lstrsundrybal.put( "sundry_code", ldsHdrSuppPay.get( "bank_code" ) );
				lstrsundrybal.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
				lstrsundrybal.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
				lstrsundrybal.put( "curr_code", ldsHdrSuppPay.get( "curr_code__bc" ) );
				lstrsundrybal.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate__bc" ) );
				lstrsundrybal.put( "dr_amt", 0.0 );
				lstrsundrybal.put( "cr_amt", ldsHdrSuppPay.get( "bank_charges" ) );
				lstrsundrybal.put( "adv_amt", 0.0 );
				lstrsundrybal.put( "contact_code", " " );
				errString = finCommon.gbf_sundrybal_upd( lstrsundrybal, conn );
				if ( errString.trim( ).length( ) > 0 ) {
					return errString;
				}

				//Bank Traan Log Update
				lstrbanktranlog.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrbanktranlog.put( "tran_ser", "M-PAY" );
				lstrbanktranlog.put( "tran_no", ldsHdrSuppPay.get( "tran_id" ) );
				lstrbanktranlog.put( "bank_code", ldsHdrSuppPay.get( "bank_code" ) );
				lstrbanktranlog.put( "ref_no", "" );
				lstrbanktranlog.put( "ref_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrbanktranlog.put( "ref_mode", ldsHdrSuppPay.get( "pay_mode" ) );
				// The amount from the first bank log is overwritten with bank_charges. ref_no is
				// blank, and exch_rate is the charge rate, so this log row stands for the charges
				// only.
				lstrbanktranlog.put( "amount", ldsHdrSuppPay.get( "bank_charges" ) );
				lstrbanktranlog.put( "tran_type", "P" );
				lstrbanktranlog.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				lstrbanktranlog.put( "acct_code", ldsHdrSuppPay.get( "acct_code__bal" ) );
				lstrbanktranlog.put( "cctr_code", ldsHdrSuppPay.get( "cctr_code__bal" ) );
				lstrbanktranlog.put( "sundry_type", ldsHdrSuppPay.get( "sundry_type" ) );
				lstrbanktranlog.put( "sundry_code", ldsHdrSuppPay.get( "sundry_code" ) );
				lstrbanktranlog.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
				lstrbanktranlog.put( "due_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrbanktranlog.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate__bc" ) );
				errString = finCommon.bankTranLogUpdate( lstrbanktranlog, xtraParams, conn );
				if ( errString != null && errString.trim( ).length( ) > 0 ) {
					return errString;
				}
			}

			//Party Trace Update
			ls_site = ldsHdrSuppPay.get( "site_code" ).toString( );
			ls_sitepay = ldsHdrSuppPay.get( "site_code__bill" ).toString( );
			// Looks up the payable account and cost centre for the pair from site_code to
			// site_code__bill. If no row is found, both stay empty strings. Every detail debit
			// below posts to this account.
			sql_ibca_pay_ctrl = "select acct_code__pay, cctr_code__pay  from \tibca_pay_ctrl  where  site_code__from =?  and  site_code__to =? ";
			pstmt = conn.prepareStatement( sql_ibca_pay_ctrl );
			pstmt.setString( 1, ls_site );
			pstmt.setString( 2, ls_sitepay );
			rs = pstmt.executeQuery( );
			if ( rs.next( ) ) {
				ls_acct_fr = rs.getString( "acct_code__pay" );
				ls_cctr_fr = rs.getString( "cctr_code__pay" );
			}
			pstmt.close( );
			pstmt = null;
			rs.close( );
			rs = null;
			BaseLogger.log("3", null, null, "Printing detail before["+ldsHdrSuppPay+"]"); 
			Iterator itr = ldsDetSuppPayList.iterator();
			HashMap ldsHdrSuppPay1 = new HashMap<String,Object>();
			// For each detail, the pay account is debited with net_pay_amt minus tax_amt: 1180 -
			// 180 posts dr_amt 1000. Both values are cast to Double, so the detail maps must hold
			// Double values. A null or another type fails here, and the catch below turns that
			// into error text.
			while(itr.hasNext()){
				ldsHdrSuppPay1 =(HashMap) itr.next();
				BaseLogger.log("3", null, null, "Printing detail after["+ldsHdrSuppPay1+"]");
				lc_net_amt = ( Double ) ldsHdrSuppPay1.get( "net_pay_amt" );
				lc_tax_amt =  ( Double ) ldsHdrSuppPay1.get( "tax_amt" );
				ll_lineno =String.valueOf(ldsHdrSuppPay1.get("line_no"));
				cctr_code__ap = ( String ) ldsHdrSuppPay1.get( "cctr_code__ap" );
			    lstrGltrace.put( "ref_type", "F" );
				lstrGltrace.put( "ref_ser", "M-PAY" );
				lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
				lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
				lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
				lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
				lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
				lstrGltrace.put( "sundry_type", "O" );
				lstrGltrace.put( "sundry_code", " " );
				lstrGltrace.put( "acct_code", ls_acct_fr );
				lstrGltrace.put( "cctr_code", ls_cctr_fr );
				lstrGltrace.put( "emp_code", "" );
				lstrGltrace.put( "anal_code", "" );
				lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code" ) );
				lstrGltrace.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate" ) );
				lstrGltrace.put( "dr_amt",  (lc_net_amt-lc_tax_amt) );
				lstrGltrace.put( "cr_amt", 0.0 );
				lstrGltrace.put( "remarks", ldsHdrSuppPay.get( "remarks" ) );
				errString = finCommon.glTraceUpdate( lstrGltrace, conn );
				if ( errString != null && errString.trim( ).length( ) > 0 ) {
					return errString;
				}
				// Sums this line's non-'N'-effect tax for this payment, grouped by account and
				// cost centre, counting null tax as 0. Each group with a non-zero sum posts its
				// own trace. lc_tax_amt is reused here because the line's debit has already been
				// posted.
				sql_taxtran ="select sum(case when tax_amt is null then 0 else tax_amt end), acct_code, cctr_code ," +
				"case when sum(reco_amount) is null then 0 else sum(reco_amount) end from taxtran where tran_code = 'M-PAY'" +
				" and tran_id = ? and line_no = ? \tand effect <> 'N' group by acct_code, cctr_code";
				pstmt = conn.prepareStatement( sql_taxtran );
				pstmt.setString( 1, ldsHdrSuppPay.get( "tran_id" ).toString( ) );
				pstmt.setString( 2, ll_lineno );
				rs = pstmt.executeQuery( );
				while ( rs.next( ) ) {
					lc_tax_amt = rs.getDouble( 1 );
					ls_acct_code = rs.getString( "acct_code" );
					ls_cctr_code = rs.getString( "cctr_code" );
					lc_reco_amt = rs.getDouble( 4 );
					if ( lc_tax_amt != 0 ) {
						// When a tax group has no cost centre, it falls back to the detail's
						// cctr_code__ap.
						if ( ls_cctr_code == null || ls_cctr_code.trim( ).length( ) == 0 ) {
							ls_cctr_code = cctr_code__ap;
						}

						lstrGltrace.put( "tran_date", ldsHdrSuppPay.get( "tran_date" ) );
						lstrGltrace.put( "eff_date", ldsHdrSuppPay.get( "ref_date" ) );
						lstrGltrace.put( "fin_entity", ldsHdrSuppPay.get( "fin_entity" ) );
						lstrGltrace.put( "site_code", ldsHdrSuppPay.get( "site_code" ) );
						lstrGltrace.put( "sundry_type", "O" );
						lstrGltrace.put( "sundry_code", " " );
						lstrGltrace.put( "acct_code", ls_acct_code );
						lstrGltrace.put( "cctr_code", ls_cctr_code );
						lstrGltrace.put( "curr_code", ldsHdrSuppPay.get( "curr_code" ) );
						lstrGltrace.put( "exch_rate", ldsHdrSuppPay.get( "exch_rate" ) );
						lstrGltrace.put( "ref_type", "F" );
						lstrGltrace.put( "ref_ser", "M-PAY" );
						lstrGltrace.put( "ref_id", ldsHdrSuppPay.get( "tran_id" ) );
						// The recovered part is taken off in both directions. Tax 180 with reco 30
						// debits 150. Tax -50 with reco -10 credits 40, since 0 - (-50 - -10) =
						// 40.
						if ( lc_tax_amt > 0 ) {
							lstrGltrace.put( "dr_amt", ( lc_tax_amt - lc_reco_amt ) );
							lstrGltrace.put( "cr_amt", 0 );
						} else {
							lstrGltrace.put( "dr_amt", 0.0 );
							lstrGltrace.put( "cr_amt", 0 - ( lc_tax_amt - lc_reco_amt ) );
						}
						// party_doc_ref is only ever set here, but it stays in the shared map for
						// every later trace of the loop.
						lstrGltrace.put( "party_doc_ref", ls_partydocref );
						errString = finCommon.glTraceUpdate( lstrGltrace, conn );
						if ( errString != null && errString.trim( ).length( ) > 0 ) {
							return errString;
						}
					}
				}
				pstmt.close( );
				pstmt = null;
				rs.close( );
				rs = null;
			}

				// Confirm the payment and push it to the batch load
				confirmed = ldsHdrSuppPay.get( "confirmed" ).toString( );
				Date toDay = new Date( );
				toDayTsmp1 = new java.sql.Timestamp( toDay.getTime( ) );

				// The login employee code from xtraParams is recorded as emp_code__aprv when the
				// payment is confirmed.
				loginempcode = genericUtility.getValueFromXTRA_PARAMS( xtraParams, "loginEmpCode" );
				BaseLogger.log("3", null, null, "loginempcode::::"+loginempcode); 
				
				// Only a header whose confirmed flag is not Y (case ignored) is updated, so an
				// already confirmed payment keeps its conf_date. The update count is only logged.
				// A missing "confirmed" key throws on toString and ends in the catch.
				if ( !"Y".equalsIgnoreCase( confirmed ) ) {
					sql_update = "update misc_payment set confirmed = 'Y', conf_date = ? , emp_code__aprv = ? where tran_id =?";
					pstmt = conn.prepareStatement( sql_update );
					pstmt.setTimestamp( 1, toDayTsmp1 );
					pstmt.setString( 2, loginempcode );
					pstmt.setString( 3, tranId );
					int updCnt = pstmt.executeUpdate( );
					BaseLogger.log("3", null, null, "@V@ updCnt 1332 :- [" + updCnt+"]"); 
				}

				// pstmt is still null here when the confirm update was skipped, so closing it is
				// guarded.
				if ( pstmt != null ) {
					pstmt.close( );
					pstmt = null;
				}

				// edi_option comes from the transetup row for w_misc_pay. With no row, it stays 0.
				sql = "select edi_option from transetup where tran_window = 'w_misc_pay'";
				pstmt = conn.prepareStatement( sql );
				rs = pstmt.executeQuery( );
				if ( rs.next( ) ) {
					lsEdiOption = rs.getInt( "edi_option" );
				}			
				pstmt.close( );
				pstmt = null;
				rs.close( );
				rs = null;

				// Both branches build the same XML from misc_payment for tranId and pass it to
				// createBatchLoad with "0". Only the else branch also logs a non-SUCCESS result.
				// Either way, errString becomes the batch-load result, which the caller accepts
				// when it is "SUCCESS".
				if ( lsEdiOption == 2 ) {
					CreateRCPXML createRCPXML = new CreateRCPXML ( "w_misc_pay","tran_id" );
					dataStr = createRCPXML.getTranXML(tranId,conn);

					BaseLogger.log("3", null, null, "dataStr 1273=[ " + dataStr + "]"); 

					Document ediDataDom = genericUtility.parseString( dataStr );

					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb( );
					errString=e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay", "0", xtraParams, conn);
					
					createRCPXML=null;
					e12CreateBatchLoad = null;

					if ( errString != null	&& "SUCCESS".equals( errString ) ) {
						BaseLogger.log("3", null, null, "retString from batchload = [" + errString + "]"); 
					}
				}
				else {
					CreateRCPXML createRCPXML = new CreateRCPXML ( "w_misc_pay","tran_id" );
					dataStr = createRCPXML.getTranXML(tranId,conn);

					BaseLogger.log("3", null, null, "dataStr 1273=[ " + dataStr + "]"); 
					Document ediDataDom = genericUtility.parseString( dataStr );

					E12CreateBatchLoadEjb e12CreateBatchLoad = new E12CreateBatchLoadEjb( );
					errString=e12CreateBatchLoad.createBatchLoad(ediDataDom, "w_misc_pay", "0", xtraParams, conn);
					createRCPXML=null;
					e12CreateBatchLoad = null;

					if ( errString != null	&& "SUCCESS".equals( errString ) ) {
						BaseLogger.log("3", null, null, "retString from batchload = [" + errString + "]"); 	
					}
					else
					{
						BaseLogger.log("3", null, null, "retString from batchload = 1157[" + errString + "]"); 
					}
				}
			
		} catch( Exception e ) {
			System.out.println( "Exception: MiscPayIc:: " + e.getMessage( ) + ":" );
			errString = genericUtility.createErrorString( e );
			e.printStackTrace( );
		} finally {
			// Closing the result set and statement is the only step whose failure is thrown as an
			// ITMException.
			try {
				if ( rs != null ) {
					rs.close( );
					rs = null;
				}
				if ( pstmt != null ) {
					pstmt.close( );
					pstmt = null;
				}
			} catch( Exception e ) {
				e.printStackTrace( );
				throw new ITMException( e );
			}
		}
		return errString;
	}

	/**
	 * Creates a new, unconfirmed misc_payment for the billing site from the posted payment. It
	 * takes the bank and target fin entity from ibca_pay_ctrl and that bank's balance account, and
	 * validates both for the billing site. It then generates a new id, inserts the header, stores
	 * the new id in the original's parent__tran_id, and copies every detail and its taxtran rows.
	 * It returns empty text on success, or an error code's text or exception text.
	 */
	public String gbfCreateSuppPay(String tranId, HashMap ldsHdrSuppPay, ArrayList< HashMap > ldsDetSuppPayList, String xtraParams, Connection conn) throws ITMException {
		String ls_tran_type = "", ls_site_code = "", ls_sitepay = "", ls_sundry_type = "", ls_sundry_code = "", ls_fin_entity = "", ls_pay_mode = "", ls_ref_no = "", ldt_ref_date = "";
		String ls_curr_code = "", ls_auto_paid = "", ls_acct_code__bal = "", ls_cctr_code__bal = "", ls_curr_code__bc = "";
		String ls_acct_code__bc = "", ls_cctr_code__bc = "", ls_acct_code__cf = "", ls_cctr_code__cf = "", ls_remarks = "", ls_chq_name = "", ls_tax_chap = "", ls_tax_class = "", ls_tax_env = "";
		Double lc_net_amt = 0.d, lc_net_amt__bc = 0.d, lc_diff_amt__exch =0d, lc_exch_rate = 0d, lc_exch_rate__bc = 0d;
		Double lc_tax_amt = 0.d;
		String errString = "", sql_ibca_pay_ctrl = "", ls_bank_code = "", sql_bank = "", ls_acct_to = "", ls_cctr_to = "", sql_misc_pay_insert = "", userId = "";
		String termid="",as_tran_id = "",tranIdGenerate="",siteCode="",sql_update="",mDate1="";
		String tax_date="";
		String ls_tran_ser = "",ls_vouch_no = "",ldt_vouch_date="",lc_exch_rate__vouch="",lc_net_pay_amt="",ls_acct_code__ap="";
		String ls_cctr_code__ap="",ls_stan_code="",mDateVouch="";
		String sql_misc_paydet = "",sql_tax_tran="";
		String ls_link = "", ls_IBCA_AConf = "";
		Double lc_pay_amt=0.0;
		String ls_t_line_no__tax="",ls_t_tax_code="",ls_t_tax_class="",ls_t_tax_chap="",ls_t_tax_base="",ls_t_tax_env="";
		Double lc_t_taxable_amt = 0d, lc_t_tax_perc = 0d, lc_t_tax_amt = 0d,lc_t_reco_perc=0d,lc_t_reco_amount=0d,lc_t_round_to=0d,lc_t_tax_amt__tcurr=0d,lc_t_exch_rate=0d,lc_t_exch_rate_tran=0d;
		String ls_t_chg_stat="",ls_t_tax_set = "",ls_t_effect="",ls_t_acct_code__reco="",ls_t_cctr_code__reco="",ls_t_acct_code="",ls_t_cctr_code="",ls_t_rate_type="",ls_t_round="";
		String ls_t_tax_form = "",ls_t_tax_form_date = "",ls_t_posted = "",ls_t_pay_tax="",ls_t_curr_code__tax="",ls_t_curr_code__tran="",sql_insert_taxtran ="";
		int cntupdate=0,line_no=0,cntupdate1=0,updateCnt2=0;
		boolean isError=false;				
		Timestamp tran_date=null,toDayTsmp1  = null;
		Timestamp taxdate=null,vouch_date=null,ldt_tran_date=null,ldt_tax_date=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement pstmt1 = null;
		ResultSet rs1 = null;
		
		HashMap lstrGltrace = new HashMap( ), lstrsundrybal = new HashMap( ), lstrbanktranlog = new HashMap( );
		UserInfoBean userInfo = null;

		try {
			BaseLogger.log("3", null, null, "::gbfCreateSuppPay::");
			
			// termId and loginCode from xtraParams become chg_term and chg_user on the new header.
			termid	=genericUtility.getValueFromXTRA_PARAMS(xtraParams,"termId");
			userId = genericUtility.getValueFromXTRA_PARAMS( xtraParams, "loginCode" );

			// Every header key read with toString here is required. A missing key throws a
			// NullPointerException, which the catch returns as error text. checkNull only trims.
			// tran_date and tax_date must be text in the form Timestamp.valueOf accepts,
			// yyyy-[m]m-[d]d hh:mm:ss[.f...].
			ls_tran_type = checkNull( ldsHdrSuppPay.get( "tran_type" ).toString( ) );
			ls_site_code = checkNull( ldsHdrSuppPay.get( "site_code" ).toString( ) );
			ls_sitepay = checkNull( ldsHdrSuppPay.get( "site_code__bill" ).toString( ) );
			ldt_tran_date = Timestamp.valueOf(ldsHdrSuppPay.get("tran_date").toString());
			BaseLogger.log("3", null, null, "ldt_tran_date::"+ldt_tran_date);
			ls_sundry_type = checkNull( ldsHdrSuppPay.get( "sundry_type" ).toString( ) );
			ls_sundry_code = checkNull( ldsHdrSuppPay.get( "sundry_code" ).toString( ) );
			ls_fin_entity = checkNull( ldsHdrSuppPay.get( "fin_entity" ).toString( ) );
			ls_pay_mode = checkNull( ldsHdrSuppPay.get( "pay_mode" ).toString( ) );
			ls_ref_no = checkNull( ldsHdrSuppPay.get( "ref_no" ).toString( ) );
			ldt_ref_date = checkNull( ldsHdrSuppPay.get( "ref_date" ).toString( ) );
			if ( ldsHdrSuppPay.get( "net_amt" ) != null ) {
				lc_net_amt = Double.parseDouble( ldsHdrSuppPay.get( "net_amt" ).toString( ) );
			}
			if ( ldsHdrSuppPay.get( "net_amt__bc" ) != null ) {
				lc_net_amt__bc = Double.parseDouble( ldsHdrSuppPay.get( "net_amt__bc" ).toString( ) );
			}
			BaseLogger.log("3", null, null, "Curr_code__bc::::"+ldsHdrSuppPay.get("curr_code__bc")); 
			ls_curr_code = checkNull( ldsHdrSuppPay.get( "curr_code" ).toString( ) );
			ls_auto_paid = checkNull( ldsHdrSuppPay.get( "auto_paid" ).toString( ) );
			ls_acct_code__bal = checkNull( ldsHdrSuppPay.get( "acct_code__bal" ).toString( ) );
			ls_cctr_code__bal = checkNull( ldsHdrSuppPay.get( "cctr_code__bal" ).toString( ) );
			ls_curr_code__bc = checkNull( ldsHdrSuppPay.get( "curr_code__bc" ).toString( ) );
			ls_acct_code__bc = checkNull( ldsHdrSuppPay.get( "acct_code__bc" ).toString( ) );
			ls_cctr_code__bc = checkNull( ldsHdrSuppPay.get( "cctr_code__bc" ).toString( ) );
			ls_acct_code__cf = checkNull( ldsHdrSuppPay.get( "acct_code__cf" ).toString( ) );
			ls_cctr_code__cf = checkNull( ldsHdrSuppPay.get( "cctr_code__cf" ).toString( ) );
			ls_remarks = checkNull( ldsHdrSuppPay.get( "remarks" ).toString( ) );
			if ( ldsHdrSuppPay.get( "diff_amt__exch" ) != null ) {
				lc_diff_amt__exch = Double.parseDouble( ldsHdrSuppPay.get( "diff_amt__exch" ).toString( ) );
			}
			if ( ldsHdrSuppPay.get( "exch_rate" ) != null ) {
				lc_exch_rate = Double.parseDouble( ldsHdrSuppPay.get( "exch_rate" ).toString( ) );
			}
			if ( ldsHdrSuppPay.get( "exch_rate__bc" ) != null ) {
				lc_exch_rate__bc = Double.parseDouble( ldsHdrSuppPay.get( "exch_rate__bc" ).toString( ) );
			}
			ls_chq_name = checkNull( ldsHdrSuppPay.get( "chq_name" ).toString( ) );
			ls_tax_chap = checkNull( ldsHdrSuppPay.get( "tax_chap" ).toString( ) );
			ls_tax_class = checkNull( ldsHdrSuppPay.get( "tax_class" ).toString( ) );
			ls_tax_env = checkNull( ldsHdrSuppPay.get( "tax_env" ).toString( ) );
			if ( ldsHdrSuppPay.get( "tax_amt" ) != null ) {
				lc_tax_amt = Double.parseDouble( ldsHdrSuppPay.get( "tax_amt" ).toString( ) );
			}
             ldt_tax_date =	Timestamp.valueOf(ldsHdrSuppPay.get("tax_date").toString());
             BaseLogger.log("3", null, null, "ldt_tax_date::"+ldt_tax_date);

			// The site pair gives the bank for the copy and replaces fin_entity with
			// fin_entity__to. With no row, the bank stays empty and the header's fin_entity is
			// kept.
			sql_ibca_pay_ctrl = "select bank_code, fin_entity__to  from  ibca_pay_ctrl where  site_code__from =? and    site_code__to =?";
			pstmt = conn.prepareStatement( sql_ibca_pay_ctrl );
			pstmt.setString( 1, ls_site_code );
			pstmt.setString( 2, ls_sitepay );
			rs = pstmt.executeQuery( );
			if ( rs.next( ) ) {
				ls_bank_code = rs.getString( "bank_code" );
				ls_fin_entity = rs.getString( "fin_entity__to" );
			}
			pstmt.close( );
			pstmt = null;
			rs.close( );
			rs = null;
			// The bank's balance account and cost centre become the copy's acct_code__bal and
			// cctr_code__bal. They replace the original header's values.
			sql_bank = "select acct_code__bal, cctr_code__bal from bank where bank_code =?";
			pstmt = conn.prepareStatement( sql_bank );
			pstmt.setString( 1, ls_bank_code );
			rs = pstmt.executeQuery( );
			if ( rs.next( ) ) {
				ls_acct_to = rs.getString( "acct_code__bal" );
				ls_cctr_to = rs.getString( "cctr_code__bal" );
			}
			pstmt.close( );
			pstmt = null;
			rs.close( );
			rs = null;
			// The account is checked for the billing site, and then the cost centre against that
			// account, both under M-PAY. Either error is returned before any row is inserted.
			errString = finCommon.isAcctCode( ls_sitepay, ls_acct_to, "M-PAY", conn );
			if ( errString != null && errString.trim( ).length( ) > 0 ) {
				return errString;
			}

			errString = finCommon.isCctrCode( ls_acct_to, ls_cctr_to, "M-PAY", conn );
			if ( errString != null && errString.trim( ).length( ) > 0 ) {
				return errString;
			}
			
			Date toDay = new Date();
			toDayTsmp1 = new java.sql.Timestamp(toDay.getTime());
			
			// The new id is generated from the source site_code, the tran date and the tran type,
			// although the inserted row carries the billing site.
			tranIdGenerate = generateTranIdMiscPay("w_misc_pay", ls_site_code, ldt_tran_date, ls_tran_type,conn);
			BaseLogger.log("3", null, null, "Misc_pay Tranid generation::"+tranIdGenerate);
			
			// The copy stores site_code__bill as its site, the looked-up bank, and confirmed N
			// with tax_amt 0. Both net_amt and net_amt__bc hold net minus tax: 1180 - 180 = 1000
			// in each column.
			sql_misc_pay_insert="insert into misc_payment (tran_type,tran_date,sundry_type,sundry_code,site_code,fin_entity,pay_mode,bank_code,ref_no,ref_date,net_amt,net_amt__bc,curr_code,auto_paid,acct_code__bal,cctr_code__bal,curr_code__bc,acct_code__bc,cctr_code__bc,acct_code__cf,cctr_code__cf,remarks,confirmed,diff_amt__exch,exch_rate,exch_rate__bc,chq_name,tax_chap,tax_class,tax_env,tax_amt,tax_date,chg_user,chg_date,chg_term,parent__tran_id,tran_id) " +
					"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			pstmt = conn.prepareStatement( sql_misc_pay_insert );
			pstmt.setString( 1, ls_tran_type );
			pstmt.setTimestamp( 2, ldt_tran_date );//2nd
			pstmt.setString( 3, ls_sundry_type );
			pstmt.setString( 4, ls_sundry_code );
			pstmt.setString( 5, ls_sitepay );
			pstmt.setString( 6, ls_fin_entity );
			pstmt.setString( 7, ls_pay_mode );
			pstmt.setString( 8, ls_bank_code );
			pstmt.setString( 9, ls_ref_no );
			pstmt.setString( 10, ldt_ref_date );//10th
			pstmt.setDouble( 11, ( lc_net_amt - lc_tax_amt ) );
			pstmt.setDouble( 12, ( lc_net_amt - lc_tax_amt ) );
			pstmt.setString( 13, ls_curr_code );
			pstmt.setString( 14, ls_auto_paid );
			pstmt.setString( 15, ls_acct_to );
			pstmt.setString( 16, ls_cctr_to );
			pstmt.setString( 17, ls_curr_code__bc );//17th
			pstmt.setString( 18, ls_acct_code__bc );
			pstmt.setString( 19, ls_cctr_code__bc );
			pstmt.setString( 20, ls_acct_code__cf );
			pstmt.setString( 21, ls_cctr_code__cf );
			pstmt.setString( 22, ls_remarks );//22nd
			pstmt.setString( 23, "N" );
			pstmt.setDouble( 24, lc_diff_amt__exch );
			pstmt.setDouble( 25, lc_exch_rate );
			pstmt.setDouble( 26, lc_exch_rate__bc );
			pstmt.setString( 27, ls_chq_name );//27th
			pstmt.setString( 28, ls_tax_chap );
			pstmt.setString( 29, ls_tax_class );
			pstmt.setString( 30, ls_tax_env );
			pstmt.setDouble(31,0);
			pstmt.setTimestamp( 32, ldt_tax_date );//32nd
			pstmt.setString( 33, userId );
			pstmt.setTimestamp( 34, toDayTsmp1 );
			pstmt.setString( 35, termid );
			pstmt.setString( 36, as_tran_id );
			pstmt.setString( 37, tranIdGenerate );//37th
			
			cntupdate = pstmt.executeUpdate( );
			// Any insert count other than 1 returns VTUPDHDR, and the details are not copied.
			if ( cntupdate != 1 ) {
				errString =  itmDBAccessEJB.getErrorString("","VTUPDHDR","","",conn);	
				return errString;
			}
			pstmt.close( );
			pstmt = null;
			
			// link the original payment to the newly created one
			sql_update="update misc_payment set parent__tran_id =? where tran_id =?";
			pstmt = conn.prepareStatement( sql_update );
			pstmt.setString( 1, tranIdGenerate );
			pstmt.setString( 2, tranId );
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			Iterator itr = ldsDetSuppPayList.iterator();
			
			while(itr.hasNext()){
			
				// The header variable is reused for each detail map. Every header value this
				// method still needs has already been copied into locals.
				ldsHdrSuppPay = ( HashMap ) itr.next( );
				BaseLogger.log("3", null, null, "Printing detail["+ldsHdrSuppPay+"]");
				ls_tran_ser =	(String)ldsHdrSuppPay.get("tran_ser");
				ls_vouch_no =	(String)ldsHdrSuppPay.get("vouch_no");
				// vouch_date must be a value SimpleDateFormat can format, such as a Date. It is
				// formatted in the application format, converted to the DB format, and read back
				// as midnight, so any time of day is dropped.
				ldt_vouch_date	=	new SimpleDateFormat(genericUtility.getApplDateFormat()).format(ldsHdrSuppPay.get("vouch_date"));//2
				mDateVouch = genericUtility.getValidDateString(ldt_vouch_date,genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat( ));
				vouch_date	=	Timestamp.valueOf(mDateVouch+" 00:00:00.0");//vouch_date
				lc_net_amt	=	Double.parseDouble(ldsHdrSuppPay.get("net_amt").toString());
				lc_pay_amt	=	Double.parseDouble(ldsHdrSuppPay.get("pay_amt").toString());//5
				ls_curr_code	=	(String)ldsHdrSuppPay.get("curr_code");
				// net_amt, pay_amt, diff_amt__exch and tax_amt are required in each detail. A
				// missing one throws on toString and ends in the catch.
				lc_diff_amt__exch	=	Double.parseDouble(ldsHdrSuppPay.get("diff_amt__exch").toString());//7
				lc_exch_rate__vouch	=	String.valueOf(ldsHdrSuppPay.get("exch_rate__vouch"));
				lc_net_pay_amt	=	String.valueOf(ldsHdrSuppPay.get("net_pay_amt"));
				lc_tax_amt	=	Double.parseDouble(ldsHdrSuppPay.get("tax_amt").toString());//10
				ls_acct_code__ap	=	(String)ldsHdrSuppPay.get("acct_code__ap");
				ls_cctr_code__ap	=	(String)ldsHdrSuppPay.get("cctr_code__ap");
				ls_sundry_type	=	(String)ldsHdrSuppPay.get("sundry_type");
				ls_sundry_code	=	(String)ldsHdrSuppPay.get("sundry_code");
				ls_stan_code	=	(String)ldsHdrSuppPay.get("stan_code");//15
				ls_tax_chap	=	(String)ldsHdrSuppPay.get("tax_chap");
				ls_tax_class	=	(String)ldsHdrSuppPay.get("tax_class");
				ls_tax_env	=	(String)ldsHdrSuppPay.get("tax_env");
			
				sql_misc_paydet="Insert into misc_paydet (tran_id,line_no,tran_ser,vouch_no,vouch_date,net_amt,pay_amt,curr_code,diff_amt__exch,exch_rate__vouch,net_pay_amt,acct_code__ap,cctr_code__ap,tax_amt,sundry_type,sundry_code,stan_code,tax_chap,tax_class,tax_env) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" ; 
				pstmt = conn.prepareStatement( sql_misc_paydet );
				pstmt.setString( 1, tranIdGenerate );
				// Pre-increment, so the first copied detail is stored with line_no 1.
				pstmt.setInt( 2, ++line_no );
				pstmt.setString( 3, ls_tran_ser );//3rd
				pstmt.setString( 4, ls_vouch_no );
				pstmt.setTimestamp( 5, vouch_date );
				pstmt.setDouble( 6, lc_net_amt );
				pstmt.setDouble( 7, lc_pay_amt );//7th
				pstmt.setString( 8, ls_curr_code );
				pstmt.setDouble( 9, lc_diff_amt__exch );
				pstmt.setString( 10, lc_exch_rate__vouch );
				pstmt.setString( 11, lc_net_pay_amt );
				pstmt.setString( 12, ls_acct_code__ap );//12th
				pstmt.setString( 13, ls_cctr_code__ap );
				// The copied line always gets tax_amt 0. exch_rate__vouch and net_pay_amt are
				// bound as the text of the map's numbers.
				pstmt.setDouble(14,0);
				pstmt.setString( 15, ls_sundry_type );
				pstmt.setString( 16, ls_sundry_code );
				pstmt.setString(17, ls_stan_code );//17th
				pstmt.setString( 18, ls_tax_chap );
				pstmt.setString( 19, ls_tax_class );
				pstmt.setString( 20, ls_tax_env );
				cntupdate1	=	pstmt.executeUpdate();
				
				if ( cntupdate1 != 1 ) {
					errString =  itmDBAccessEJB.getErrorString("","VTUPDDET","","",conn);	
					return errString;
				}
				pstmt.close( );
				pstmt = null;
	
		  ///tax tran
				sql_tax_tran="select line_no , line_no__tax , tax_code , tax_class , tax_chap ," +
				"tax_base ,tax_env ,taxable_amt ,tax_perc ,tax_amt ,chg_stat ,tax_set ," +
				"effect ,acct_code__reco ,cctr_code__reco ,reco_perc ,reco_amount ," +
				"acct_code ,cctr_code ,rate_type ,round ,round_to ,tax_form ,tax_form_date ," +
				"posted ,pay_tax ,curr_code__tax ,curr_code__tran ,tax_amt__tcurr, exch_rate ," +
				"exch_rate_tran from  taxtran  where tran_code = 'M-PAY' and tran_id =? and " +
				"line_no =? ";
				
				// The original detail's taxtran rows are copied field for field under the new tran
				// id and the new line number. Any insert count other than 1 returns VTUPDTAX.
				pstmt = conn.prepareStatement( sql_tax_tran );
					pstmt.setString( 1, tranId );
					// The source rows are found by the original tran id and the detail's original
					// line_no, given as text. The copies are written with the new line_no.
					pstmt.setString( 2, String.valueOf( ldsHdrSuppPay.get( "line_no" ) ) );//2
					rs = pstmt.executeQuery( );
					
					while ( rs.next( ) ) {
						
						ls_t_line_no__tax =	rs.getString("line_no__tax") ; 
						ls_t_tax_code =	rs.getString("tax_code") ; 
						ls_t_tax_class=	rs.getString("tax_class") ; 
						ls_t_tax_chap =	rs.getString("tax_chap") ; 
						ls_t_tax_base =	rs.getString("tax_base") ; 
						ls_t_tax_env =	rs.getString("tax_env") ;  
						lc_t_taxable_amt =	rs.getDouble("taxable_amt") ; 
						lc_t_tax_perc =	rs.getDouble("tax_perc") ; 
						lc_t_tax_amt =	rs.getDouble("tax_amt") ; 
						ls_t_chg_stat =	rs.getString("chg_stat") ; 
						ls_t_tax_set =	rs.getString("tax_set") ; 
						ls_t_effect =	rs.getString("effect") ; 
						ls_t_acct_code__reco=	rs.getString("acct_code__reco") ;
						ls_t_cctr_code__reco=	rs.getString("cctr_code__reco") ;
						lc_t_reco_perc =	rs.getDouble("reco_perc") ; 
						lc_t_reco_amount =	rs.getDouble("reco_amount") ;  
						ls_t_acct_code =	rs.getString("acct_code") ;
						ls_t_cctr_code =	rs.getString("cctr_code") ;  
						ls_t_rate_type =	rs.getString("rate_type") ;  
						ls_t_round =	rs.getString("round") ; 
						lc_t_round_to =	rs.getDouble("round_to") ; 
						ls_t_tax_form=	rs.getString("tax_form") ;
						ls_t_tax_form_date=	rs.getString("tax_form_date") ;  
						ls_t_posted =	rs.getString("posted") ; 
						ls_t_pay_tax 	=	rs.getString("pay_tax") ; 
						ls_t_curr_code__tax=	rs.getString("curr_code__tax") ;  
						ls_t_curr_code__tran=	rs.getString("curr_code__tran") ;
						lc_t_tax_amt__tcurr 	=	rs.getDouble("tax_amt__tcurr") ;  
						lc_t_exch_rate 	=	rs.getDouble("exch_rate") ;
						lc_t_exch_rate_tran =	rs.getDouble("exch_rate_tran") ; 
					
						sql_insert_taxtran="Insert into taxtran (tran_id,tran_code,line_no,line_no__tax,tax_code,tax_class,tax_chap,tax_base,tax_env,taxable_amt,tax_perc,tax_amt,chg_stat,tax_set,effect,acct_code__reco,cctr_code__reco,reco_perc,reco_amount,acct_code,cctr_code,rate_type,round,round_to,tax_form,tax_form_date,posted,pay_tax,curr_code__tax,curr_code__tran,tax_amt__tcurr,exch_rate,exch_rate_tran) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" ;
						// A new insert statement is prepared for each tax row and closed after its
						// insert. If an early return leaves one open, the finally block closes it.
						pstmt1 =	conn.prepareStatement( sql_insert_taxtran );
						
						pstmt1.setString( 1, tranIdGenerate );
						pstmt1.setString( 2, "M-PAY" );//2nd
						pstmt1.setInt( 3, line_no );
						pstmt1.setString( 4, ls_t_line_no__tax);
						pstmt1.setString( 5, ls_t_tax_code);
						pstmt1.setString( 6, ls_t_tax_class );
						pstmt1.setString( 7, ls_t_tax_chap );//7th
						pstmt1.setString( 8, ls_t_tax_base );
						pstmt1.setString( 9, ls_t_tax_env );
						pstmt1.setDouble( 10, lc_t_taxable_amt );
						pstmt1.setDouble( 11, lc_t_tax_perc );
						pstmt1.setDouble( 12, lc_t_tax_amt );//12th
						pstmt1.setString( 13, ls_t_chg_stat );
						pstmt1.setString( 14, ls_t_tax_set );
						pstmt1.setString( 15, ls_t_effect );
						pstmt1.setString( 16, ls_t_acct_code__reco);
						pstmt1.setString( 17, ls_t_cctr_code__reco );//17th
						pstmt1.setDouble( 18, lc_t_reco_perc );
						pstmt1.setDouble( 19, lc_t_reco_amount );
						pstmt1.setString( 20, ls_t_acct_code );
						pstmt1.setString( 21, ls_t_cctr_code );
						pstmt1.setString( 22, ls_t_rate_type );//22nd
						pstmt1.setString( 23, ls_t_round );
						pstmt1.setDouble( 24, lc_t_round_to );
						pstmt1.setString( 25, ls_t_tax_form );
						pstmt1.setString( 26, ls_t_tax_form_date );
						pstmt1.setString( 27, ls_t_posted );//27th
						pstmt1.setString( 28, ls_t_pay_tax );
						pstmt1.setString( 29, ls_t_curr_code__tax );
						pstmt1.setString( 30, ls_t_curr_code__tran );
						pstmt1.setDouble( 31, lc_t_tax_amt__tcurr );
						pstmt1.setDouble( 32, lc_t_exch_rate );//32nd
						pstmt1.setDouble( 33, lc_t_exch_rate_tran );
						updateCnt2 = pstmt1.executeUpdate();
						
						if ( updateCnt2 != 1 ) {
							errString =  itmDBAccessEJB.getErrorString("","VTUPDTAX","","",conn);	
							return errString;
						}
						pstmt1.close( );
						pstmt1 = null;
						
					}
					pstmt.close( );
					pstmt = null;
					rs.close( );
					rs = null;
			}
			if ( !"".equalsIgnoreCase( errString ) && errString.trim().length()!=0 ) {
				return errString;
			}
			
			// A null auto_confirm is read as 'N', and only link types P and A are considered. The
			// flag ends as N only for link P with auto_confirm N. Link A with N, or no row at all,
			// gives Y.
			sql_ibca_pay_ctrl=
				"select "+
				"\tlink_type, case when auto_confirm is null then 'N' else auto_confirm end case "+
				"from   IBCA_PAY_CTRL where site_code__from =? and "+
				"  site_code__to =? and "+
				" link_type in ('P','A') ";
			pstmt = conn.prepareStatement( sql_ibca_pay_ctrl );
			pstmt.setString( 1, ls_site_code );
			pstmt.setString( 2, ls_sitepay );
			rs 	= pstmt.executeQuery( );
			if ( rs.next( ) ) {
				ls_link = rs.getString( "link_type" );
				ls_IBCA_AConf = rs.getString( 2 );
			}

			pstmt.close( );
			pstmt = null;
			rs.close( );
			rs = null;

			if ( "P".equalsIgnoreCase( ls_link ) && "N".equalsIgnoreCase( ls_IBCA_AConf ) ) {
				ls_IBCA_AConf = "N";
				
			} else {
				ls_IBCA_AConf = "Y";
				
			}
		
		} catch( Exception e ) {
			System.out.println( "Exception: MiscPayConf:: " + e.getMessage( ) + ":" );
			errString = genericUtility.createErrorString( e );
			e.printStackTrace( );
		} finally {
			try {
				if ( rs != null ) {
					rs.close( );
					rs = null;
				}
				if ( pstmt1 != null ) {
					pstmt1.close( );
					pstmt1 = null;
				}
				if ( pstmt != null ) {
					pstmt.close( );
					pstmt = null;
				}
			} catch( Exception e ) {
				e.printStackTrace( );
				throw new ITMException( e );
			}
		}
		return errString;
	}

	/**
	 * Reads KEY_STRING, TRAN_ID_COL and REF_SER from transetup for the window. It builds a small
	 * XML document with site, tran date and type, and asks TransIDGenerator for the next id. If no
	 * row is found, empty values are passed on. Unlike the posting methods, it throws every
	 * failure as an ITMException instead of returning error text.
	 */
	private String generateTranIdMiscPay(String windowName,String ls_site_code,Timestamp tran_date,String ls_tran_type, Connection conn) throws ITMException,SQLException  {
		String tranId = "";
		String selSql = "";
		String trandate = "";
		String keyString = "", keyCol = "", tranSer = "";
		String xmlValues = "";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			
			SimpleDateFormat sdf1 = new SimpleDateFormat(genericUtility.getApplDateFormat());
			 // The application-format date is used only for logging. The XML below carries the
			 // Timestamp itself.
			 trandate = sdf1.format(tran_date);
			BaseLogger.log("3", null, null, "trandate format::"+trandate);
			BaseLogger.log("3", null, null, "generateTranId() called");
			selSql="SELECT KEY_STRING, TRAN_ID_COL, REF_SER FROM TRANSETUP WHERE TRAN_WINDOW = ? ";
			pstmt=conn.prepareStatement(selSql);
			pstmt.setString(1,windowName);
			rs= pstmt.executeQuery();
			if(rs.next()){
				keyString = rs.getString("KEY_STRING");
				keyCol = rs.getString("TRAN_ID_COL");
				tranSer = rs.getString("REF_SER");
			}
			rs.close();
			rs=null;
			pstmt.close();
			pstmt=null;
			
			BaseLogger.log("3", null, null, "keyString :" + keyString);
			BaseLogger.log("3", null, null, "keyCol :" + keyCol);
			BaseLogger.log("3", null, null, "tranSer :" + tranSer);
			// TRANID gen - xml format
			
			xmlValues = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Root>";
			xmlValues = xmlValues + "<Header></Header>";
			xmlValues = xmlValues + "<Detail1>";
			xmlValues = xmlValues + "<tran_id></tran_id>";
			xmlValues = xmlValues + "<site_code>" + ls_site_code + "</site_code>";
			// The Timestamp is written through its toString form, yyyy-mm-dd hh:mm:ss.fffffffff,
			// not in the application date format.
			xmlValues = xmlValues + "<tran_date>" + tran_date + "</tran_date>"; 
			xmlValues = xmlValues + "<tran_type>" + ls_tran_type + "</tran_type>";
			xmlValues = xmlValues + "</Detail1></Root>";
			

			BaseLogger.log("3", null, null, "xmlValues  :[" + xmlValues + "]");

			TransIDGenerator tg = new TransIDGenerator( xmlValues, "BASE", CommonConstants.DB_NAME );
			tranId = tg.generateTranSeqID( tranSer, keyCol, keyString, conn );
			BaseLogger.log("3", null, null, "tranId :" + tranId);
		}catch ( Exception e ) {
			BaseLogger.log("3", null, null, "Exception ::" +e.getMessage() + ":");
			e.printStackTrace( );
			throw new ITMException( e );
		} finally {
			try {
				if ( rs != null ) {
					rs.close( );
					rs = null;
				}
				if ( pstmt != null ) {
					pstmt.close( );
					pstmt = null;
				}
			} catch( Exception e ) {
				e.printStackTrace( );
				throw new ITMException( e );
			}
		}
		return tranId;
	}

	/**
	 * Maps null to an empty string and trims any other input, so " A " becomes "A".
	 */
	private String checkNull(String input) {
		if ( input == null ) {
			input = "";
		}
		return input.trim( );
	}

}
