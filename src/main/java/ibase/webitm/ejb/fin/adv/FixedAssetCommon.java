/*
 * Confirms an asset installation and records its stock, asset-register and ledger effects, all
 * through the one Connection the caller passes in. assetInstallPost drives the work: it validates
 * the installation header, calls assetStockUpd to move the installed stock, creates or zeroes
 * asset_register rows and asset_tax shares from the detail rows, marks the header confirmed, and
 * then writes gl_trace entries through FinCommon.glTraceUpdate. Every failure ends the call early,
 * either by returning a message built from an error code or by throwing ITMException, and the
 * methods here issue no commit or rollback. checkNull and gfgetSqlInString are small string
 * helpers used along the way.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.planner.utility.ITMException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.ejb.dis.DistCommon;
import ibase.webitm.ejb.dis.StockUpdate;
import ibase.webitm.ejb.fin.FinCommon;
import ibase.webitm.ejb.sys.UtilMethods;
import ibase.webitm.utility.GenericUtility;
import ibase.webitm.utility.TransIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Holds no fields, so each call builds its own utility objects and works only on the connection it
 * is given.
 */
public class FixedAssetCommon
{
	/**
	 * Returns an empty string when the whole posting succeeds, otherwise the message for the first
	 * failing step. The order of steps matters because later steps read locals that earlier ones
	 * set, such as the generated asset code, the fixed-asset account, cnt, sumOfQty and
	 * totTotalValue. Statements already run before an early return stay on the connection.
	 */
	public String assetInstallPost(String tranId, String xtraParams, Connection conn ) throws ITMException
	{
		// Stays empty unless a step fails or a ledger call returns a message, so an empty value at
		// the end means success.
		String errString		= "";
		String sql				= "";
		E12GenericUtility genericUtility	= new E12GenericUtility();
		FinCommon finCommon 				= new FinCommon();
		DistCommon disCommon				= new DistCommon();
		ITMDBAccessEJB itmDBAccessEJB		= new ITMDBAccessEJB();
		SimpleDateFormat sdf				= null;
		String currentDate	= "", tranSeries= "", assetCode 	= "", tranType 		= "";
		String invOnline	= "";
		int count 			= 0;
		Timestamp currentTm	= null;
		PreparedStatement pstmt = null, pstmtCopy= null, pstmtIn = null;
		ResultSet rs = null, rsCopy= null, rsIn = null;
		UtilMethods utilsMethod = new UtilMethods();
		
		String siteCode		= "", alocCode		= "", assetType	= "", descr		= "", remark	= "",
		 		empCode		= "", currCode		= "", itemCode	= "", currCodeInst		= "", 
		 		cctrCode	= "", acctCodeInst	= "", cctrCodeInst	= "", assetCodePar	= "",
 				excTaxCode	= "", assetInstallTax	= "", groupCode	= "", assetSaleType	= "", 
 				acctCodeEmp	= "", cctrCodeEmp	= "", usefulLife	= "", residualVal	= "",
 				octroiChgs	= "", commChgs		= "", assetClass	= "", finEntity		= "",
		 		itemSeries	= "", octroiVarValue	= "", commVarValue	= "", cctrAcctFin	= "",
 				method1		= "", acctCodeFin	= "", cctrCodeFin	= "", commVarValue1	= "",
 				assetSource	= "";
				
		int updCnt		= 0, cnt	= 0, deprPerc1	= 0, deprPerc2	= 0;
		double exchRate		= 0, exchRateInst	= 0, excrecoAmt		= 0, installChgs	= 0, 
		originalValue	= 0, totTotalValue	= 0, sumOfQty		= 0;
		
		Timestamp tranDate	= null, useDate	= null;
		
		String billNo		= "", suppCode	= "", suppName	= "", tranIdRcp	= "", lineNoRcp	= "",
				lotNo		= "", keyString	= "", lineNo	= "", assetCodeDet	= "", userid= "",
				termid = "", assetCodeFr = "";
				
		double quantity		= 0, rate		= 0, taxAmt		= 0, taxRecoAmt		= 0, exciseAmt	= 0,
				excrecoAmtDet	= 0, quantityPoRcp	= 0, totalQty		= 0, registerQuantity	= 0,
				originalValueDet	= 0, totalValue		= 0;
		Timestamp rcpDate	= null, billDate	= null, instDate	= null;
		
		HashMap glTrace 		= null;
		UtilMethods utilMethods	= new UtilMethods();
		
		try
		{
		  // The login and terminal are read from the xtraParams string and stored as chg_user and
		  // chg_term on any new asset_register row.
		  userid  = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");
		  termid  = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "termId");
  
		// currentTm is today at midnight: the date is formatted in the application format,
		// converted to the database format and suffixed with " 00:00:00.0" for Timestamp.valueOf,
		// which throws unless the converted date reads as yyyy-mm-dd. It becomes chg_date of the
		// register row.
		sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
		 currentDate = sdf.format(new java.util.Date());
		 currentTm=Timestamp.valueOf(genericUtility.getValidDateString(currentDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())	+ " 00:00:00.0");
		 // Stored as tran_ser__create on every register row this method inserts.
		 tranSeries	="P-RCP";
		 
		BaseLogger.log("3", null, null,"72@ Inside FixedAssetCommon assetInstallPost method");
		
		// When no header row exists both values stay empty, and the fuller header read further
		// down then returns the DS000100 message.
		sql="select asset_code, tran_type from asset_install where tran_id = ? ";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				assetCode = checkNull(rs.getString("asset_code"));
				tranType = checkNull(rs.getString("tran_type"));
			}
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
		
		// unless it is a works order, the asset code must not already be registered
		if(tranType == null || tranType.trim().length() == 0)
		{
			// After checkNull the type is never null, so this only turns a blank type into one
			// space; any value other than W, in any case, takes the non-works-order path in every
			// check below.
			tranType = " ";
		}
		count = 0;
		// count is the number of register rows already carrying this asset code.
		sql = "select count(1) as registerCount from asset_register"
				+ "	where asset_code = ?";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, assetCode);
		rs = pstmt.executeQuery();
		if (rs.next())
		{
			count = rs.getInt("registerCount");
		}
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
		if((count > 0) &&  (!tranType.equalsIgnoreCase("W")))
		{
			errString = itmDBAccessEJB.getErrorString("", "VTASST1", "", "",conn);
			return errString;
		}
		// INV_ACCT_FAINST must be configured; the literal NULLFOUND is treated as the
		// not-configured marker here and in every later getFinparams and getDisparams check.
		invOnline = checkNull(finCommon.getFinparams("999999", "INV_ACCT_FAINST", conn));
		if (invOnline.equalsIgnoreCase("NULLFOUND"))
		{
			errString = itmDBAccessEJB.getErrorString("", "VTFINPARM", "", "",conn);
			return errString;
		}
		// Only the first character counts, so a value such as "Yes" passes as Y; anything not
		// starting with Y or N returns the VTFINPARM1 message.
		invOnline = utilsMethod.left(invOnline,1);
		BaseLogger.log("3", null, null,"INVONLINE ["+invOnline+"]");
		if (! ("Y".equals(invOnline) || "N".equals(invOnline)))
		{
			errString = itmDBAccessEJB.getErrorString("", "VTFINPARM1", "", "",conn);
			return errString;			
		}
		
		// cnt counts installation detail rows carrying this asset code and picks how the register
		// is written: exactly 1 means a register row per detail row inside the loop, more than 1
		// means one summed row after the loop.
		sql = "select count(*) as cnt "
				+" from asset_installdet where asset_code = ? ";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, assetCode);
		rs = pstmt.executeQuery();
		if (rs.next())
		{
			cnt = rs.getInt("cnt");
		}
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
		BaseLogger.log("3", null, null,"count is ["+cnt+"]");
		
		// Loads every header field the register insert and the ledger entries need; a missing
		// header returns DS000100.
		sql = "select site_code, aloc_code, asset_type, descr, remarks, emp_code,"	
				+ " curr_code, item_code, curr_code__inst, exch_rate, exch_rate__inst, original_value, "
				+ " install_chgs, tran_date, use_date, cctr_code, acct_code__inst, cctr_code__inst, "
				+ " asset_code__par, excreco_amt, grp_code, inst_date, asset_sale_type, acct_code__emp, "
				+ " cctr_code__emp, useful_life, residual_val, octroi_chgs, comm_chgs,"
				+" asset_class "
				+" from asset_install"
				+" where	tran_id = ? ";
				
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, tranId);
		rs = pstmt.executeQuery();
		if (rs.next())
		{
			
			siteCode = checkNull(rs.getString("site_code"));
			alocCode = checkNull(rs.getString("aloc_code"));
			assetType = checkNull(rs.getString("asset_type"));
			descr = checkNull(rs.getString("descr"));
			remark = checkNull(rs.getString("remarks"));
			empCode = checkNull(rs.getString("emp_code"));
			currCode = checkNull(rs.getString("curr_code"));
			itemCode = checkNull(rs.getString("item_code"));
			currCodeInst = checkNull(rs.getString("curr_code__inst"));
			
			exchRate = rs.getDouble("exch_rate");
			exchRateInst = rs.getDouble("exch_rate__inst");
			originalValue = rs.getDouble("original_value");
			installChgs = rs.getDouble("install_chgs");
			
			tranDate = rs.getTimestamp("tran_date");
			useDate = rs.getTimestamp("use_date");
			
			cctrCode = checkNull(rs.getString("cctr_code"));
			acctCodeInst = checkNull(rs.getString("acct_code__inst"));
			cctrCodeInst = checkNull(rs.getString("cctr_code__inst"));
			assetCodePar = checkNull(rs.getString("asset_code__par"));
			
			excrecoAmt = rs.getDouble("excreco_amt");
			groupCode = checkNull(rs.getString("grp_code"));
			instDate = rs.getTimestamp("inst_date");
			assetSaleType = checkNull(rs.getString("asset_sale_type"));
			
			acctCodeEmp = checkNull(rs.getString("acct_code__emp"));
			cctrCodeEmp = checkNull(rs.getString("cctr_code__emp"));
			
			usefulLife = checkNull(rs.getString("useful_life"));			
			residualVal = checkNull(rs.getString("residual_val"));
			
			octroiChgs = checkNull(rs.getString("octroi_chgs"));
			commChgs = checkNull(rs.getString("comm_chgs"));
			assetClass = checkNull(rs.getString("asset_class"));
		}
		else
		{
			errString = itmDBAccessEJB.getErrorString("", "DS000100", "", "",conn);
			return errString;
		}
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
		
		// asset_class is required; an empty class stops the posting before any stock is moved.
		if(assetClass == null || assetClass.trim().length() == 0 )
		{
			errString = itmDBAccessEJB.getErrorString("", "VTASTCLSNL", "", "",conn);
			return errString;
		}
		else
		{
			// fin_entity is copied onto every gl_trace entry posted below; a site with no row
			// returns VTFINENT1.
			sql="select fin_entity  from site where site_code = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, siteCode);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				finEntity = checkNull(rs.getString("fin_entity"));
			}
			else
			{
				errString = itmDBAccessEJB.getErrorString("", "VTFINENT1", "", "",conn);
				return errString;
			}
				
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
			
			// Stock is moved before any register or ledger work, with type AI so assetStockUpd
			// reads the installation tables; it returns a bare code, which is turned into its
			// message here.
			String errorCode = assetStockUpd(tranId, siteCode, "AI", xtraParams, conn );
			if (errorCode != null && errorCode.trim().length() > 0)
			{
				errString = itmDBAccessEJB.getErrorString("", errorCode, "", "",conn);
				return errString;
			}
			
			// The item series feeds the asset code generator, the account determination, the
			// series-level depreciation fallback and the register row; an unknown item leaves it
			// empty.
			sql="select item_ser from item where item_code = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, itemCode);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				itemSeries = checkNull(rs.getString("item_ser"));
			}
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
			
			// Seeds the fixed-asset ledger amount with the header installation charges restated in
			// transaction currency: charges of 100 at exch_rate__inst 2 with exch_rate 1 give 200.
			// Each detail row's original value is added to it inside the loop.
			totTotalValue = installChgs * exchRateInst / exchRate;
			octroiVarValue = "" ;
			// The optional octroi tax codes become a quoted list used below to leave those codes
			// out of the tax shares; when the setting is blank or NULLFOUND the list is empty and
			// no filter is added.
			octroiVarValue = checkNull(finCommon.getFinparams("999999", "ASSET_REGISTER_OCTROI_TAXCODE", conn));
			if (octroiVarValue.trim().length() > 0 && !octroiVarValue.equalsIgnoreCase("NULLFOUND"))
			{
				octroiVarValue = gfgetSqlInString(octroiVarValue, conn);
				BaseLogger.log("3", null, null,"ASSET_REGISTER_OCTROI_TAXCODE :: [" + octroiVarValue+ "]");
			}
			else
			{
				octroiVarValue = "";
			}
			// Commission tax codes are handled the same way and feed the same tax filter.
			commVarValue = checkNull(finCommon.getFinparams("999999", "ASSET_REGISTER_COMM_TAXCODE", conn));
			if (commVarValue.trim().length() > 0 && !commVarValue.equalsIgnoreCase("NULLFOUND"))
			{
				commVarValue = gfgetSqlInString(commVarValue, conn);
				BaseLogger.log("3", null, null,"ASSET_REGISTER_COMM_TAXCODE :: [" + commVarValue+ "]");
			}
			else
			{
				commVarValue = "";
			}
			
			
			// Per-row values are cleared once before the loop and each row overwrites them, so
			// after the loop they hold the last detail row; the summed register row for cnt above
			// 1 takes its bill, supplier, receipt, lot and dates from there.
			billNo="";suppCode="";suppName="";tranIdRcp="";lineNoRcp="";lotNo="";
			rate =0;quantity =0;  taxAmt=0;taxRecoAmt=0;exciseAmt=0;excrecoAmtDet=0;
			originalValueDet =0;  lineNo = "";assetCodeDet = ""; 
			rcpDate=null;billDate =null;
			
			// count now counts the detail rows of this transaction; zero rows returns VTOPENCUR
			// after the loop.
			count =0;
			sql="Select bill_no, rcp_date, supp_code, supp_name, tran_id__rcp, line_no__rcp, lot_no,"
					+ " rate, quantity, tax_amt, tax_reco_amt, excise_amt, original_value, line_no, asset_code, bill_date, excreco_amt "
					+ " from asset_installdet"
					+ " where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				count =count+1;
				billNo = checkNull(rs.getString("bill_no"));
				rcpDate = rs.getTimestamp("rcp_date");
				suppCode = checkNull(rs.getString("supp_code"));
				suppName = checkNull(rs.getString("supp_name"));
				tranIdRcp = checkNull(rs.getString("tran_id__rcp"));
				lineNoRcp = checkNull(rs.getString("line_no__rcp"));
				rate = rs.getDouble("rate");
				quantity = rs.getDouble("quantity");
				taxAmt = rs.getDouble("tax_amt");
				taxRecoAmt = rs.getDouble("tax_reco_amt");
				exciseAmt = rs.getDouble("excise_amt");
				originalValueDet = rs.getDouble("original_value");
				lineNo = checkNull(rs.getString("line_no"));
				lotNo = checkNull(rs.getString("lot_no"));
				assetCodeDet = checkNull(rs.getString("asset_code"));
				billDate = rs.getTimestamp("bill_date"); 
				excrecoAmtDet = rs.getDouble("excreco_amt");
				
				// A detail row without an asset code gets a new one generated from the
				// W_ASSET_REGISTER key string, with site and item series passed as XML inputs. The
				// code is written to the header and to this detail line and replaces assetCode for
				// the rest of the run, so with several such rows the last generated code is the
				// one kept.
				if (assetCodeDet == null || assetCodeDet.trim().length() == 0 )
				{					
					sql = "Select key_string from transetup where upper(tran_window) = 'W_ASSET_REGISTER'";
					pstmtCopy = conn.prepareStatement(sql);
							rsCopy = pstmtCopy.executeQuery();
					if(rsCopy.next())
					{
						keyString = checkNull(rsCopy.getString("key_string"));
					}
					else
					{
						// No transetup row for the window means no key string, which returns VTSEQ
						// before any code is generated.
						errString = itmDBAccessEJB.getErrorString("", "VTSEQ", "", "",conn);
						return errString;
					}
					if (rsCopy != null)
					{
						rsCopy.close();
						rsCopy = null;
					}
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}


					String xmlValues="";
					xmlValues = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Root>"; 
					xmlValues=xmlValues+"<Header></Header>";
					xmlValues=xmlValues+"<Detail1>";
					
					xmlValues=xmlValues+"<asset_code></asset_code>";
					xmlValues=xmlValues+"<site_code>"+ siteCode+"</site_code>";
					xmlValues=xmlValues+"<item_ser>"+ itemSeries+"</item_ser>";
					
					xmlValues=xmlValues+"</Detail1></Root>";

					BaseLogger.log("3", null, null,"xmlValues  :["+xmlValues+"]");

					TransIDGenerator tg = new TransIDGenerator(xmlValues, "BASE", CommonConstants.DB_NAME);
					// An empty generated code returns VTASSETCD before the header or detail is
					// updated.
					assetCode = tg.generateTranSeqID("ASSREG", "asset_code", keyString, conn);
					BaseLogger.log("3", null, null,"Generated Asset Code::["+assetCode+"]");
					if (assetCode == null || assetCode.trim().length() == 0 )
					{
						errString = itmDBAccessEJB.getErrorString("", "VTASSETCD", "", "",conn);
						return errString;
					}
					
					sql = "update asset_install set asset_code = ? where tran_id = ? ";
					pstmtCopy = conn.prepareStatement(sql);
					pstmtCopy.setString(1,assetCode);
					pstmtCopy.setString(2,tranId);
					updCnt = pstmtCopy.executeUpdate();
					
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}

					// The detail line is stamped only when the header update matched a row.
					if (updCnt > 0)
					{
						sql = "update asset_installdet set asset_code = ? where tran_id = ? and line_no = ?";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1,assetCode);
						pstmtCopy.setString(2,tranId);
						pstmtCopy.setString(3,lineNo);
						updCnt = pstmtCopy.executeUpdate();

						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					}
				}
				
				if((!tranType.equalsIgnoreCase("W")) && (tranIdRcp != null && tranIdRcp.trim().length() > 0))
				{
					// Pads the receipt line number to three characters with leading spaces, so "5"
					// becomes "  5", the form in which it is matched against porcpdet.line_no; the
					// same padding is repeated before each later receipt lookup.
					lineNoRcp = utilMethods.right("   " + lineNoRcp.trim(), 3);
					BaseLogger.log("3", null, null," lineNoRcp [" + lineNoRcp + "]");
					quantityPoRcp = 0;

					// quantityPoRcp is the received quantity of that receipt line, 0 when no rows
					// match because a null sum reads as 0; it caps the registered-quantity check
					// and divides the tax share below.
					sql = "select sum(quantity) as porcp_qty from porcpdet where tran_id = ? and line_no = ?";
					pstmtCopy = conn.prepareStatement(sql);
					pstmtCopy.setString(1, tranIdRcp);
					pstmtCopy.setString(2, lineNoRcp);
					rsCopy = pstmtCopy.executeQuery();
					if(rsCopy.next())
					{
						quantityPoRcp = rsCopy.getDouble("porcp_qty") ;
					}

					if (rsCopy != null)
					{
						rsCopy.close();
						rsCopy = null;
					}
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}
				}
				
				BaseLogger.log("3", null, null,"ItemCode is["+itemCode+"]\t ItemSeries is["+itemSeries+"]\t GroupCode is["+groupCode+"]");              
				// fetch the fixed asset account and cost centre
				cctrAcctFin = finCommon.getAcctDetrTtype(itemCode, itemSeries, "FA", tranType, conn);
				BaseLogger.log("3", null, null,"cctrAcctFin>>>>>>> [" + cctrAcctFin + "]");
				
				// The determination result is read as "account,cost centre"; " , " or "," means no
				// account, which sends the row to the VTACCTCD1 message. Only the account part is
				// kept: "FA01,CC1" gives FA01.
				if (cctrAcctFin.equals(" , ") ||cctrAcctFin.equals(","))
				{
					acctCodeFin = "";
				}
				else
				{
					String acctCctrPl[] = cctrAcctFin.split(",");
					acctCodeFin = acctCctrPl[0];
					BaseLogger.log("3", null, null,">>>>123112" + acctCctrPl[0] + "\t [" + acctCodeFin + "]");				
				}
				
				if(acctCodeFin != null && acctCodeFin.trim().length() !=0 )
				{
					// The cost centre comes from the header cctr_code, or a single space when that
					// is empty, not from the determination result.
					if(cctrCode != null && cctrCode.trim().length() != 0)
					{
						cctrCodeFin = cctrCode;
					}
					else
					{
						cctrCodeFin =" ";
					}
					
					// registered plus installed quantity must not exceed the receipt quantity
					totalQty =0;
					registerQuantity =0;
					// registerQuantity is the sum over the earlier registered installations of this
					// receipt line, 0 when there are none. For example, 3 already registered plus 4
					// being installed is 7, which against a receipt quantity of 6 fails with
					// VTPORCPQTY.
					if((!tranType.equalsIgnoreCase("W")) && (tranIdRcp != null && tranIdRcp.trim().length() > 0))
					{
						lineNoRcp = utilMethods.right("   " + lineNoRcp.trim(), 3);
						BaseLogger.log("3", null, null,"lineNoRcp [" + lineNoRcp + "]");
						// Sums detail quantities of installations of the same receipt line whose
						// asset already has a register row; with no such rows the sum is null,
						// which getDouble reads as 0.
						sql = "select sum(b.quantity) as reg_quantity" 
								+ " from asset_install a, asset_installdet b, asset_register c"
								+ " where a.tran_id  = b.tran_id"
								+ " and c.asset_code = a.asset_code"
								+ " and b.tran_id__rcp = ? and b.line_no__rcp = ?";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, tranIdRcp);
						pstmtCopy.setString(2, lineNoRcp);
						rsCopy = pstmtCopy.executeQuery();
						if(rsCopy.next())
						{
							registerQuantity = rsCopy.getDouble("reg_quantity");
						}

						if (rsCopy != null)
						{
							rsCopy.close();
							rsCopy = null;
						}
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					
			
						BaseLogger.log("3", null, null,"121 totalQty["+totalQty+"]\t registerQuantity["+registerQuantity+"]\t quantity["+quantity+"]");
						totalQty = registerQuantity+quantity;
						if(totalQty > quantityPoRcp)
						{
							errString = itmDBAccessEJB.getErrorString("", "VTPORCPQTY", "", "",conn);
							return errString;
						}
					}
						
					// Detail amounts are restated with the header exch_rate. totalValue adds the
					// detail original value and the charges at their own rate: 1000 at rate 2 plus
					// charges 50 at rate 3 gives 2150. originalValue is recomputed as quantity ×
					// rate × exch_rate, so 5 × 200 × 2 gives 2000.
					taxRecoAmt = taxRecoAmt * exchRate;
					excrecoAmtDet = excrecoAmtDet * exchRate;
					totalValue = (originalValueDet * exchRate) + (installChgs * exchRateInst) ;
					originalValue = (quantity * rate * exchRate);
					taxAmt = taxAmt * exchRate;				
					// totTotalValue is in transaction currency. It starts from the header
					// installation charges, taken once and converted as they are credited (at
					// exch_rate__inst), and adds each detail row. Rows of 1000 and 500 with charges
					// of 200 at equal rates give 200 + 1000 + 500 = 1700. It becomes the amount of
					// the fixed-asset GL entry.
					totTotalValue = totTotalValue + originalValueDet;
					BaseLogger.log("3", null, null,"taxRecoAmt [" + taxRecoAmt + "] \n excrecoAmtDet ["
							+ excrecoAmtDet + "] \n "
							+ "totalValue [" + totalValue + "] \n originalValue ["
							+ originalValue + "] \n"
							+ "taxAmt [" + taxAmt + "] \n totTotalValue ["
							+ totTotalValue + "]");
					
					// FA_METHOD_IT names the method for purpose I; its rate is looked up first for
					// the item group, then for the item series, using the use date against each
					// rate's validity range. getInt drops any fraction of the percentage.
					method1 = checkNull(finCommon.getFinparams("999999", "FA_METHOD_IT", conn));
					if (method1.equalsIgnoreCase("NULLFOUND"))
					{
						errString = itmDBAccessEJB.getErrorString("", "VTDEPRMTD1", "", "",conn);
						return errString;
					}
					sql="select depr_perc as depr_perc_1 "
							+ " from depr_itemgrp "
							+ "  where item_grp = ?  and depr_method = ? "
							+ " and purpose = 'I' and ? between eff_from and valid_upto "
							+ "  and depr_type = 'N'";
					pstmtCopy = conn.prepareStatement(sql);
					pstmtCopy.setString(1, groupCode);
					pstmtCopy.setString(2, method1);
					// The use date, not the transaction date, picks the rate whose eff_from to
					// valid_upto range contains it; a null use date matches no row in SQL.
					pstmtCopy.setTimestamp(3, useDate);
					rsCopy = pstmtCopy.executeQuery();
							if (rsCopy.next())
							{
						deprPerc1 = (int)rsCopy.getInt("depr_perc_1");
							}
					if (rsCopy != null)
					{
						rsCopy.close();
						rsCopy = null;
					}
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}
					
					
					// A non-positive group rate, including no matching row, falls through to the
					// item-series table; the reset keeps a negative group rate from being stored
					// when the series lookup also finds nothing.
					if (deprPerc1 <= 0)
					{
						deprPerc1 = 0;
						sql = "select depr_perc as depr_perc_1 "
								+ " from depr_itemser "
								+ " where item_ser = ? " 
								+ " and depr_method = ? and purpose = 'I' "
								+ " and ? between eff_from and valid_upto";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, itemSeries);
						pstmtCopy.setString(2, method1);
						pstmtCopy.setTimestamp(3, useDate);
						rsCopy = pstmtCopy.executeQuery();
						if (rsCopy.next())
						{
							deprPerc1 = (int)rsCopy.getInt("depr_perc_1");
						}
						if (rsCopy != null)
						{
							rsCopy.close();
							rsCopy = null;
						}
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					}
					
					// FA_METHOD_CA names the method for purpose C, whose rate is found the same
					// way, group first and series second.
					commVarValue1 = checkNull(finCommon.getFinparams("999999", "FA_METHOD_CA", conn));
					if (commVarValue1.equalsIgnoreCase("NULLFOUND"))
					{
						errString = itmDBAccessEJB.getErrorString("", "VTDEPRMTD2", "", "",conn);
						return errString;
					}
					else
					{
						sql="select depr_perc as depr_perc_2 "
								+ " from depr_itemgrp "
								+ "  where item_grp = ?  and depr_method = ? "
								+ " and purpose = 'C' and ? between eff_from and valid_upto "
								+ "  and depr_type = 'N'";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, groupCode);
						pstmtCopy.setString(2, commVarValue1);
								pstmtCopy.setTimestamp(3, useDate);
						rsCopy = pstmtCopy.executeQuery();
								if (rsCopy.next())
								{
							deprPerc2 = (int)rsCopy.getInt("depr_perc_2");
								}
						if (rsCopy != null)
						{
							rsCopy.close();
							rsCopy = null;
						}
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
						
						if (deprPerc2 <= 0)
						{
							deprPerc2 = 0;
							sql = "select depr_perc as depr_perc_2 "
									+ " from depr_itemser "
									+ " where item_ser = ? " 
									+ " and depr_method = ? and purpose = 'C' "
									+ " and ? between eff_from and valid_upto";
							pstmtCopy = conn.prepareStatement(sql);
							pstmtCopy.setString(1, itemSeries);
							pstmtCopy.setString(2, commVarValue1);
							pstmtCopy.setTimestamp(3, useDate);
							rsCopy = pstmtCopy.executeQuery();
							if (rsCopy.next())
							{
								deprPerc2 = (int)rsCopy.getInt("depr_perc_2");
							}
							if (rsCopy != null)
							{
								rsCopy.close();
								rsCopy = null;
							}
							if (pstmtCopy != null)
							{
								pstmtCopy.close();
								pstmtCopy = null;
							}
						}
					}
					
					BaseLogger.log("3", null, null,"654@ quantity [" + quantity + "]");
					// With exactly one detail row for the asset code and a non-negative quantity a
					// new register row is inserted; a negative quantity instead zeroes the amounts
					// of the existing register row for assetCode. With any other cnt and a
					// non-negative quantity the loop writes nothing to the register.
					if(cnt == 1 && quantity >= 0)
					{
						// Besides the 52 bound values the statement sets fixed ones: other_chgs,
						// diff_amt__exch, revalue_amt, depr_amt_1, depr_amt_2, rem_value,
						// insur_chgs and profit_loss to 0, depr_type to N and status to A.
						sql = "insert into asset_register ( asset_code , item_ser , item_code ,"
						+ " site_code , aloc_code , asset_type , descr , rcp_date , bill_no , inst_date , supp_code ,"
						+ " curr_code , exch_rate , orginal_value , other_chgs , tax_amt , tax_reco_amt ,"
						+ " diff_amt__exch , revalue_amt , total_value , depr_type , depr_perc_1 , depr_method_1 ,"
						+ " depr_amt_1 , wdv_amt_1 , depr_perc_2 , depr_method_2 , depr_amt_2 , wdv_amt_2 , "
						+ "remarks , status , chg_date , chg_user , chg_term , grp_code , rem_value , use_date , "
						+ "excise_amt , comm_chgs , install_chgs , octroi_chgs , insur_chgs , profit_loss , "
						+ "supp_name , tot_value__bc , tran_id__create , tran_ser__create , cctr_code , asset_code__par , asset_sale_type , "
						+ "acct_code__emp, cctr_code__emp, emp_code , proc_date_1 , "
						+ "proc_date_2 , asset_no , useful_life , residual_val , tran_id__assetinst, bill_date, excreco_amt , asset_class ) VALUES "
						+ "( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , 0 , ? , ? , 0 , 0 , "
						+ "? , 'N' , ? , ? , 0 , ? , ? , ? , 0 , ? , ? , 'A' , ? , ? , ? , ? , 0 , ? , ?, "
						+ "? , ?, ?, 0 , 0 , ? , ? , ? , ? , ? , ?, ? , ?, ?, ? , ? , ?, ? , ? , ?, ?, ? , ? , ? )";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1,assetCode);
						pstmtCopy.setString(2,itemSeries);
						pstmtCopy.setString(3,itemCode);
						pstmtCopy.setString(4,siteCode);
						pstmtCopy.setString(5,alocCode);
						pstmtCopy.setString(6,assetType);
						pstmtCopy.setString(7,descr);
						pstmtCopy.setTimestamp(8,rcpDate);
						pstmtCopy.setString(9,billNo);
						pstmtCopy.setTimestamp(10,instDate);
						pstmtCopy.setString(11,suppCode);
						pstmtCopy.setString(12,currCode);
						pstmtCopy.setDouble(13,exchRate);
						pstmtCopy.setDouble(14,originalValue);
						pstmtCopy.setDouble(15,taxAmt);
						pstmtCopy.setDouble(16,taxRecoAmt);
						// totalValue is bound four times, as total_value, wdv_amt_1, wdv_amt_2 and
						// tot_value__bc, so both written-down values start at the full value.
						pstmtCopy.setDouble(17,totalValue);
						pstmtCopy.setInt(18,deprPerc1);
						pstmtCopy.setString(19,method1);
						pstmtCopy.setDouble(20,totalValue);
						pstmtCopy.setInt(21,deprPerc2);
						pstmtCopy.setString(22,commVarValue1);
						pstmtCopy.setDouble(23,totalValue);
						pstmtCopy.setString(24,remark);
						pstmtCopy.setTimestamp(25,currentTm);
						pstmtCopy.setString(26,userid);
						pstmtCopy.setString(27,termid);
						pstmtCopy.setString(28,groupCode);
						pstmtCopy.setTimestamp(29,useDate);
						pstmtCopy.setDouble(30,exciseAmt);
						pstmtCopy.setString(31,commChgs);
						pstmtCopy.setDouble(32,installChgs);
						pstmtCopy.setString(33,octroiChgs);
						pstmtCopy.setString(34,suppName);
						pstmtCopy.setDouble(35,totalValue);
						// tran_id__create receives the receipt id; further down asset_no receives
						// the lot number, both process dates receive the use date, and excreco_amt
						// receives the header amount rather than the restated detail one.
						pstmtCopy.setString(36,tranIdRcp);
						pstmtCopy.setString(37,tranSeries);
						pstmtCopy.setString(38,cctrCodeFin);
						pstmtCopy.setString(39,assetCodePar);
						pstmtCopy.setString(40,assetSaleType);
						pstmtCopy.setString(41,acctCodeEmp);
						pstmtCopy.setString(42,cctrCodeEmp);
						pstmtCopy.setString(43,empCode);
						pstmtCopy.setTimestamp(44,useDate);
						pstmtCopy.setTimestamp(45,useDate);
						pstmtCopy.setString(46,lotNo);
						pstmtCopy.setString(47,usefulLife);
						pstmtCopy.setString(48,residualVal);
						pstmtCopy.setString(49,tranId);
						pstmtCopy.setTimestamp(50,billDate);
						pstmtCopy.setDouble(51,excrecoAmt);
						pstmtCopy.setString(52,assetClass);
						updCnt = pstmtCopy.executeUpdate();
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					}
					else if(quantity < 0)
					{
						// All 21 value columns are bound to 0, so the register row keeps its codes
						// and dates but loses every amount, rate, life and residual value.
						sql = "update asset_register set orginal_value = ?,other_chgs = ?,"
								+ "tax_amt = ?,  tax_reco_amt = ?,diff_amt__exch = ?,revalue_amt = ?,"
								+ "total_value = ?,depr_perc_1 = ?,depr_amt_1 = ?, wdv_amt_1 = ?,"
								+ "depr_perc_2 = ?,depr_amt_2 = ?,wdv_amt_2 = ?,excise_amt = ?,comm_chgs = ?, "
								+ "install_chgs = ?,octroi_chgs = ?,tot_value__bc = ?,useful_life = ?,"
								+ "residual_val = ?,excreco_amt = ? where asset_code = ? ";
						BaseLogger.log("3", null, null,"740@ SQL :"+sql);
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setDouble(1,0);
						pstmtCopy.setDouble(2,0);
						pstmtCopy.setDouble(3,0);
						pstmtCopy.setDouble(4,0);
						pstmtCopy.setDouble(5,0);
						pstmtCopy.setDouble(6,0);
						pstmtCopy.setDouble(7,0);
						pstmtCopy.setDouble(8,0);
						pstmtCopy.setDouble(9,0);
						pstmtCopy.setDouble(10,0);
						pstmtCopy.setDouble(11,0);
						pstmtCopy.setDouble(12,0);
						pstmtCopy.setDouble(13,0);
						pstmtCopy.setDouble(14,0);
						pstmtCopy.setDouble(15,0);
						pstmtCopy.setDouble(16,0);
						pstmtCopy.setDouble(17,0);
						pstmtCopy.setDouble(18,0);
						pstmtCopy.setDouble(19,0);
						pstmtCopy.setDouble(20,0);
						pstmtCopy.setDouble(21,0);
						pstmtCopy.setString(22,assetCode);
						pstmtCopy.executeUpdate();
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					}	
						
					// Set tax code and tax amount of RCP of any tax of purchase window of (work order other than)

					if (!tranType.equalsIgnoreCase("W") && (tranIdRcp != null && tranIdRcp.trim().length() > 0))
					{
						// Excise and installation tax codes come from distribution settings and,
						// like the octroi and commission codes, are spliced into the query text as
						// quoted literals, since each list can hold any number of codes.
						excTaxCode = disCommon.getDisparams("999999","EXC_TAX_CODE", conn);
						if (!(excTaxCode == null) && !(excTaxCode.trim().length() == 0) && !excTaxCode.equalsIgnoreCase("NULLFOUND"))
						{
							excTaxCode = gfgetSqlInString(excTaxCode, conn);
							BaseLogger.log("3", null, null,"EXC_TAX_CODE :: [" + excTaxCode + "]");
						}
						assetInstallTax = disCommon.getDisparams("999999","ASSET_REGISTER_INSTALL_TAXCODE", conn);
						if (!(assetInstallTax == null) && !(assetInstallTax.trim().length() == 0) && !assetInstallTax.equalsIgnoreCase("NULLFOUND"))
						{
							assetInstallTax = gfgetSqlInString(assetInstallTax, conn);
							BaseLogger.log("3", null, null,"ASSET_REGISTER_INSTALL_TAXCODE :: [" + assetInstallTax + "]");
						}
							
						lineNoRcp = utilMethods.right("   " + lineNoRcp.trim(), 3);
						BaseLogger.log("3", null, null,"lineNoRcp [" + lineNoRcp + "]");
	
						// Each tax amount is net of its recovered part, nulls counting as 0, and
						// lines whose gross tax is 0 are left out.
						sql   = "select tax_code, (case when tax_amt is null then 0 else tax_amt end) -  "
								+ " (case when reco_amount is null then 0 else reco_amount end) ";
						sql = sql + "as tax_amt from taxtran where  tran_code = 'P-RCP' ";
		
						sql = sql + " and tran_id = ? ";
						sql = sql + " and line_no = ? ";
						sql = sql + "and (case when tax_amt is null then 0 else tax_amt end) <> 0 ";
		
						if (excTaxCode != null && excTaxCode.trim().length() > 0)
						{
							sql = sql + " and tax_code not in (" + excTaxCode + ") ";
						}
		
						if (assetInstallTax != null && assetInstallTax.trim().length() > 0)
						{
							sql = sql + " and tax_code not in (" + assetInstallTax + ") ";
						}
		
						if (octroiVarValue != null && octroiVarValue.trim().length() > 0)
						{
							sql = sql + " and tax_code not in (" + octroiVarValue + ") ";
						}
		
						if (commVarValue != null && commVarValue.trim().length() > 0)
						{
							sql = sql + " and tax_code not in (" + commVarValue + ") ";
						}
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, tranIdRcp);
						pstmtCopy.setString(2, lineNoRcp);
						rsCopy = pstmtCopy.executeQuery();
						
						while (rsCopy.next()) 
						{
							String taxCodeTran = "";
							double taxAmtTran = 0;
							
							taxCodeTran = checkNull(rsCopy.getString("tax_code"));
				          
							taxAmtTran = rsCopy.getDouble("tax_amt");
							// The receipt tax is shared by quantity and restated with exch_rate:
							// tax 120 on a receipt quantity of 6, installing 2 at rate 1, gives
							// (120 / 6) × 2 × 1 = 40. One asset_tax row is inserted for each tax
							// line returned.
							taxAmtTran =  ((taxAmtTran/quantityPoRcp)*quantity) * exchRate;
				        
							sql = "insert into asset_tax (asset_code,tax_code,tax_amt) values (?,?,?)";
							pstmtIn = conn.prepareStatement(sql);
							pstmtIn.setString(1, assetCode );
							pstmtIn.setString(2, taxCodeTran );
							pstmtIn.setDouble(3, taxAmtTran);
							updCnt = pstmtIn.executeUpdate();
							
							if (pstmtIn != null) 
							{
								pstmtIn.close();
								pstmtIn = null;
							}
						}
					}
						
				}
				else
				{
					errString = itmDBAccessEJB.getErrorString("", "VTACCTCD1", "", "",conn);
					return errString;
				}	
			}
		}
		// Closes the detail cursor after the loop; returns from inside the loop leave it for the
		// finally block.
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
		if (count == 0 )
		{
			errString = itmDBAccessEJB.getErrorString("", "VTOPENCUR", "", "",conn);
			return errString;
		}

		if (errString.trim().length() > 0)
		{
			return errString;
		}
		
		// With several detail rows one register row is inserted from sums over all of them:
		// quantities 2 and 3 at rate 100 and exch_rate 1 give orginal_value 500 and sumOfQty 5.
		// Descriptive fields, depreciation rates, the cost centre and the asset code keep their
		// values from the last loop row.
		if (cnt > 1)
		{
			sql = "select sum(tax_amt) as tax_amt,sum(tax_reco_amt) as tax_reco_amt,"
					+ "sum(excise_amt) as excise_amt,sum(original_value) as original_value_det,"
					+ "sum(quantity*rate*exch_rate) as original_value,"
					+ "sum(quantity) as quantity "
					+ " from asset_installdet "
					+ "where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				taxAmt = rs.getDouble("tax_amt");
				taxRecoAmt = rs.getDouble("tax_reco_amt");
				exciseAmt = rs.getDouble("excise_amt");
				originalValueDet = rs.getDouble("original_value_det");
				originalValue = rs.getDouble("original_value");
				sumOfQty = rs.getDouble("quantity");
			}
			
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
			
			// Tax and recovered tax are restated with exch_rate; the summed excise amount is
			// stored as read.
			taxRecoAmt = taxRecoAmt * exchRate;
			taxAmt = taxAmt * exchRate;
				
			totalValue = (originalValueDet * exchRate) + (installChgs * exchRateInst) ;
			BaseLogger.log("3", null, null,"895@ taxAmt["+taxAmt+"]taxRecoAmt["+taxRecoAmt+"]exciseAmt["+exciseAmt+
					"]originalValueDet["+originalValueDet+"]originalValue["+originalValue+ "]"+
					"totalValue["+totalValue+"]totTotalValue["+totTotalValue+"]sumOfQty["+sumOfQty+"]");

			// A negative total quantity zeroes the existing register row instead, as a negative
			// single row does inside the loop.
			if (sumOfQty >= 0)
			{
				sql = "insert into asset_register ( asset_code , item_ser , item_code , "
						+ "site_code , aloc_code , asset_type , descr , rcp_date , bill_no , inst_date , supp_code , "
						+ "curr_code , exch_rate , orginal_value , other_chgs , tax_amt , tax_reco_amt , "
						+ "diff_amt__exch , revalue_amt , total_value , depr_type , depr_perc_1 , depr_method_1 , "
						+ "depr_amt_1 , wdv_amt_1 , depr_perc_2 , depr_method_2 , depr_amt_2 , wdv_amt_2 , "
						+ "remarks , status , chg_date , chg_user , chg_term , grp_code , rem_value , use_date , "
						+ "excise_amt , comm_chgs , install_chgs , octroi_chgs , insur_chgs , profit_loss , "
						+ "supp_name , tot_value__bc , tran_id__create , tran_ser__create , cctr_code , asset_code__par , asset_sale_type , "
						+ "acct_code__emp, cctr_code__emp, emp_code , proc_date_1 , "
						+ "proc_date_2 , asset_no , useful_life , residual_val , tran_id__assetinst, bill_date, excreco_amt , asset_class ) VALUES "
						+ "( ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , 0 , ? , ? , 0 , 0 , "
						+ "? , 'N' , ? , ? , 0 , ? , ? , ? , 0 , ? , ? , 'A' , ? , ? , ? , ? , 0 , ? , ?, "
						+ "? , ?, ?, 0 , 0 , ? , ? , ? , ? , ? , ?, ? , ?, ?, ? , ? , ?, ? , ? , ?, ?, ? , ? , ? )";
				pstmtCopy = conn.prepareStatement(sql);
				pstmtCopy.setString(1,assetCode);
				pstmtCopy.setString(2,itemSeries);
				pstmtCopy.setString(3,itemCode);
				pstmtCopy.setString(4,siteCode);
				pstmtCopy.setString(5,alocCode);
				pstmtCopy.setString(6,assetType);
				pstmtCopy.setString(7,descr);
				pstmtCopy.setTimestamp(8,rcpDate);
				pstmtCopy.setString(9,billNo);
				pstmtCopy.setTimestamp(10,instDate);
				pstmtCopy.setString(11,suppCode);
				pstmtCopy.setString(12,currCode);
				pstmtCopy.setDouble(13,exchRate);
				pstmtCopy.setDouble(14,originalValue);
				pstmtCopy.setDouble(15,taxAmt);
				pstmtCopy.setDouble(16,taxRecoAmt);
				pstmtCopy.setDouble(17,totalValue);
				pstmtCopy.setInt(18,deprPerc1);
				pstmtCopy.setString(19,method1);
				pstmtCopy.setDouble(20,totalValue);
				pstmtCopy.setInt(21,deprPerc2);
				pstmtCopy.setString(22,commVarValue1);
				pstmtCopy.setDouble(23,totalValue);
				pstmtCopy.setString(24,remark);
				pstmtCopy.setTimestamp(25,currentTm);
				pstmtCopy.setString(26,userid);
				pstmtCopy.setString(27,termid);
				pstmtCopy.setString(28,groupCode);
				pstmtCopy.setTimestamp(29,useDate);
				pstmtCopy.setDouble(30,exciseAmt);
				pstmtCopy.setString(31,commChgs);
				pstmtCopy.setDouble(32,installChgs);
				pstmtCopy.setString(33,octroiChgs);
				pstmtCopy.setString(34,suppName);
				pstmtCopy.setDouble(35,totalValue);
				pstmtCopy.setString(36,tranIdRcp);
				pstmtCopy.setString(37,tranSeries);
				pstmtCopy.setString(38,cctrCodeFin);
				pstmtCopy.setString(39,assetCodePar);
				pstmtCopy.setString(40,assetSaleType);
				pstmtCopy.setString(41,acctCodeEmp);
				pstmtCopy.setString(42,cctrCodeEmp);
				pstmtCopy.setString(43,empCode);
				pstmtCopy.setTimestamp(44,useDate);
				pstmtCopy.setTimestamp(45,useDate);
				pstmtCopy.setString(46,lotNo);
				pstmtCopy.setString(47,usefulLife);
				pstmtCopy.setString(48,residualVal);
				pstmtCopy.setString(49,tranId);
				pstmtCopy.setTimestamp(50,billDate);
				pstmtCopy.setDouble(51,excrecoAmt);
				pstmtCopy.setString(52,assetClass);
				updCnt = pstmtCopy.executeUpdate();
				if (pstmtCopy != null)
				{
					pstmtCopy.close();
					pstmtCopy = null;
				}
			}
			else if(sumOfQty < 0)
			{
				sql = "update asset_register set orginal_value = ?,other_chgs = ?,"
						+ "tax_amt = ?,  tax_reco_amt = ?,diff_amt__exch = ?,revalue_amt = ?,"
						+ "total_value = ?,depr_perc_1 = ?,depr_amt_1 = ?, wdv_amt_1 = ?,"
						+ "depr_perc_2 = ?,depr_amt_2 = ?,wdv_amt_2 = ?,excise_amt = ?,comm_chgs = ?, "
						+ "install_chgs = ?,octroi_chgs = ?,tot_value__bc = ?,useful_life = ?,"
						+ "residual_val = ?,excreco_amt = ? where asset_code = ? ";
				BaseLogger.log("3", null, null,"1018@ SQL :"+sql);
				pstmtCopy = conn.prepareStatement(sql);
				pstmtCopy.setDouble(1,0);
				pstmtCopy.setDouble(2,0);
				pstmtCopy.setDouble(3,0);
				pstmtCopy.setDouble(4,0);
				pstmtCopy.setDouble(5,0);
				pstmtCopy.setDouble(6,0);
				pstmtCopy.setDouble(7,0);
				pstmtCopy.setDouble(8,0);
				pstmtCopy.setDouble(9,0);
				pstmtCopy.setDouble(10,0);
				pstmtCopy.setDouble(11,0);
				pstmtCopy.setDouble(12,0);
				pstmtCopy.setDouble(13,0);
				pstmtCopy.setDouble(14,0);
				pstmtCopy.setDouble(15,0);
				pstmtCopy.setDouble(16,0);
				pstmtCopy.setDouble(17,0);
				pstmtCopy.setDouble(18,0);
				pstmtCopy.setDouble(19,0);
				pstmtCopy.setDouble(20,0);
				pstmtCopy.setDouble(21,0);
				pstmtCopy.setString(22,assetCode);
				pstmtCopy.executeUpdate();
				if (pstmtCopy != null)
				{
					pstmtCopy.close();
					pstmtCopy = null;
				}
			}
		}

		// Confirmation is written before any ledger entry; a zero update count returns VTFINENT1.
		sql = "update asset_install set confirmed = 'Y' where tran_id = ?";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, tranId);
		updCnt = pstmt.executeUpdate();
		
		if (pstmt != null)
		{
			pstmt.close();
			pstmt = null;
		}
		
		if (updCnt == 0)
		{
			errString = itmDBAccessEJB.getErrorString("", "VTFINENT1", "", "",conn);
			return errString;
		}

		if (invOnline.equalsIgnoreCase("N"))						
		{
		}
		
	// Post entries in gl_trace table.
		BaseLogger.log("3", null, null,"1073@ sumOfQty [" + sumOfQty + "]");
		// First entry: the fixed-asset account found in the loop with totTotalValue, in
		// transaction currency. sumOfQty is set only when cnt is above 1, so otherwise it is 0 and
		// the first branch applies: 1700 becomes a debit of 1700 and -300 a credit of 300.
		glTrace = new HashMap();
		glTrace.put("tran_date",tranDate);
		glTrace.put("eff_date",tranDate);
		glTrace.put("fin_entity",finEntity);
		glTrace.put("site_code",siteCode);
		glTrace.put("sundry_type","O");
		glTrace.put("sundry_code","");
	    glTrace.put("acct_code",acctCodeFin);
		glTrace.put("cctr_code",cctrCodeFin);
		glTrace.put("emp_code","");
		glTrace.put("anal_code", "");
		glTrace.put("curr_code",currCode);
		glTrace.put("exch_rate",exchRate);		
		if (sumOfQty >= 0)
		{
			if (totTotalValue > 0)
			{
				glTrace.put("dr_amt",totTotalValue);
				glTrace.put("cr_amt",0);
			}
			else
			{
				glTrace.put("dr_amt",0);
				glTrace.put("cr_amt",0 - totTotalValue);
			}
		}
		else if (totTotalValue < 0)
		{
			// For a negative total quantity a negative value goes into dr_amt as it stands, and
			// any other value is credited as its negation.
			glTrace.put("dr_amt",totTotalValue);
			glTrace.put("cr_amt",0);
		}
		else
		{
			glTrace.put("dr_amt",0);
			glTrace.put("cr_amt",0 - totTotalValue);
		}
		glTrace.put("ref_type","F");
		glTrace.put("ref_ser","FAINST");
		glTrace.put("ref_id",tranId);
		glTrace.put("remarks",remark);						
		BaseLogger.log("3", null, null,"848 glTraceUpdate Called glTrace["+glTrace.toString()+"]");
		// Any message from glTraceUpdate ends the posting with that message.
		errString = finCommon.glTraceUpdate(glTrace,conn);
		if (errString != null && errString.trim().length() > 0)
		{
			return errString;
		}
		
			// asset_source picks the offsetting entries: T posts the transferred asset's
			// written-down value and the remainder, any other value, empty included, credits each
			// receipt line.
			sql = "select asset_source from asset_install where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				 assetSource = checkNull(rs.getString("asset_source"));
			}
			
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
			
			// Only the first detail row's receipt id is read; for transfers it is used as the
			// tran_id of asset_transfer_det to find the source asset. With no match assetCodeFr
			// stays empty, the register lookup below finds nothing and wdvAmount stays 0.
			sql = "select tran_id__rcp from asset_installdet where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				tranIdRcp = checkNull(rs.getString("tran_id__rcp"));
			}
			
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
			
			if (tranIdRcp != null && tranIdRcp.trim().length() > 0) 
			{
				sql = "select asset_code__from from asset_transfer_det where tran_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranIdRcp);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					assetCodeFr = checkNull(rs.getString("asset_code__from"));
				}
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
			
			if (!assetSource.equalsIgnoreCase("T"))
			{
				String prcpId = "";
				String acctCode = "";
				Double detQty = 0.0;
				Double detRate = 0.0;
				Double detTax = 0.0;
				Double detExcise = 0.0;
				Double discount = 0.0;
				Double discountAmt = 0.0;
				
				// Each detail row is credited to its receipt line's debit account and cost centre
				// for quantity × rate + tax + excise less the receipt discount: 5 × 100 plus 50
				// tax with a 10% discount gives a discount of 50 and a credit of 500. A row
				// without a receipt id keeps the account, cost centre and discount of the previous
				// row.
				sql = "select tran_id__rcp, line_no__rcp , quantity, rate, tax_amt, excise_amt " 
							+ " from asset_installdet where tran_id = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					prcpId = checkNull(rs.getString("tran_id__rcp"));
					lineNoRcp = checkNull(rs.getString("line_no__rcp"));
					detQty = rs.getDouble("quantity");
					detRate = rs.getDouble("rate");
					detTax = rs.getDouble("tax_amt");
					detExcise = rs.getDouble("excise_amt");
					
					lineNoRcp = utilMethods.right("   " + lineNoRcp.trim(), 3);
					BaseLogger.log("3", null, null,"lineNoRcp [" + lineNoRcp + "]");
					if (prcpId != null && prcpId.trim().length() > 0 )
					{
						sql = "select acct_code__dr, cctr_code__dr, discount "
								+ " from porcpdet where tran_id = ? and line_no = ?";
						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, prcpId);
						pstmtCopy.setString(2, lineNoRcp);
						rsCopy = pstmtCopy.executeQuery();
						if(rsCopy.next())
						{
							acctCode = checkNull(rsCopy.getString("acct_code__dr"));
							// This overwrites the header cost centre, so the installation-charges
							// entry further down falls back to the last receipt line's debit cost
							// centre when cctr_code__inst is empty.
							cctrCode = checkNull(rsCopy.getString("cctr_code__dr"));
							discount = rsCopy.getDouble("discount");
						}

						if (rsCopy != null)
						{
							rsCopy.close();
							rsCopy = null;
						}
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
					}
					// The discount is a percentage of quantity × rate only; tax and excise are not
					// discounted.
					discountAmt = (detRate * detQty) * discount / 100.0;
					glTrace = new HashMap();
					glTrace.put("tran_date", tranDate);
					glTrace.put("eff_date", tranDate);
					glTrace.put("fin_entity",finEntity);
					glTrace.put("site_code",siteCode);
					glTrace.put("sundry_type","O");
					glTrace.put("sundry_code","");
					glTrace.put("acct_code",acctCode);
					glTrace.put("cctr_code",cctrCode);
					glTrace.put("emp_code","");
					glTrace.put("anal_code", "");
					glTrace.put("curr_code",currCode);
					glTrace.put("exch_rate",exchRate);	
					double detAmount = (detQty * detRate) + detTax + detExcise;
					// For non-negative quantities a positive amount is credited and any other
					// amount debited as its negation; for negative quantities a negative amount
					// goes into cr_amt as it stands.
					if (detQty >= 0)
					{
						if (detAmount > 0)
						{
							glTrace.put("dr_amt",0);
							glTrace.put("cr_amt",detAmount - discountAmt);
						}
						else
						{
							glTrace.put("dr_amt", 0.0 - (detAmount - discountAmt));
							glTrace.put("cr_amt",0);
						}
					}
					else if (detAmount < 0)
					{
						glTrace.put("dr_amt", 0);
						glTrace.put("cr_amt",detAmount - discountAmt);
					}
					else
					{
						glTrace.put("dr_amt", 0.0 - (detAmount - discountAmt));
						glTrace.put("cr_amt",0);
					}

					glTrace.put("ref_type","F");
					glTrace.put("ref_ser","FAINST");
					glTrace.put("ref_id",tranId);
					glTrace.put("remarks",remark);	
					BaseLogger.log("3", null, null,"851 glTraceUpdate Called glTrace["+glTrace.toString()+"]");
					errString = finCommon.glTraceUpdate(glTrace,conn);
					if (errString != null && errString.trim().length() > 0)
					{
						return errString;
					}
				}
			}
			else
			{
				
				Double wdvAmount = 0.0;
				String siteCodeRG = "";
				// The written-down value is wdv_amt_2 of the source asset's register row, and its
				// site is used for the transfer account lookup.
				sql = "select wdv_amt_2 ,site_code from asset_register where asset_code = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, assetCodeFr);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					wdvAmount = rs.getDouble("wdv_amt_2");
					siteCodeRG = checkNull(rs.getString("site_code"));
				}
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
				
				// fetch the WDV account and cost centre
				String cctrAcctWdv = "";
				String acctCodeWdv = "";
				String cctrCodeWdv = "";
				// Determination for FAXFRR takes both the source site and this site; unlike the
				// fixed-asset lookup it also keeps the cost centre when one follows the comma, and
				// an empty account returns VTACCTCD1.
				cctrAcctWdv = finCommon.getAcctDetrDistTtype(siteCodeRG, siteCode, itemSeries, groupCode, itemCode, "FAXFRR", tranType, conn);
				BaseLogger.log("3", null, null,"acctCodeWdv1111 :: [" + acctCodeWdv+ "] \t cctrCodeWdv :: [" + cctrCodeWdv + "]");
				if (cctrAcctWdv.equals(" , ") || cctrAcctWdv.equals(","))
				{	
					acctCodeWdv = "";
				}
				else
				{
					
					String acctCctrPl[] = cctrAcctWdv.split(",");
					BaseLogger.log("3", null, null,">>>>" + acctCctrPl[0]);			
					acctCodeWdv = acctCctrPl[0];
					if (acctCctrPl.length  > 1)
					{
						cctrCodeWdv = acctCctrPl[1];
					}
				}
				
				BaseLogger.log("3", null, null,"acctCodeWdv :: [" + acctCodeWdv+ "] \t cctrCodeWdv :: [" + cctrCodeWdv + "]");
				if(acctCodeWdv == null || acctCodeWdv.trim().length() == 0 )
				{
					errString = itmDBAccessEJB.getErrorString("", "VTACCTCD1", "", "",conn);
					return errString;
				}
				
				glTrace = new HashMap();			
				glTrace.put("tran_date",tranDate);
				glTrace.put("eff_date",tranDate);
				glTrace.put("fin_entity",finEntity);
				glTrace.put("site_code",siteCode);
				glTrace.put("sundry_type","O");
				glTrace.put("sundry_code","");
			    glTrace.put("acct_code",acctCodeWdv);
				glTrace.put("cctr_code",cctrCodeWdv);
				glTrace.put("emp_code","");
				glTrace.put("anal_code", "");
				glTrace.put("curr_code",currCode);
				glTrace.put("exch_rate",exchRate);		
				if (sumOfQty >= 0)
				{
					// A positive written-down value is credited to the transfer account; zero or a
					// negative value is debited as its negation.
					if (wdvAmount > 0)
					{
						glTrace.put("dr_amt",0);
						glTrace.put("cr_amt",wdvAmount);
					}
					else
					{
						glTrace.put("dr_amt", 0 - wdvAmount);
						glTrace.put("cr_amt",0);
					}
				}
				else if (wdvAmount < 0)
				{
					glTrace.put("dr_amt",0);
					glTrace.put("cr_amt",wdvAmount);
				}
				else
				{
					glTrace.put("dr_amt", 0 - wdvAmount);
					glTrace.put("cr_amt",0);
				}
				glTrace.put("ref_type","F");
				glTrace.put("ref_ser","FAINST");
				glTrace.put("ref_id",tranId);
				glTrace.put("remarks",remark);						
				BaseLogger.log("3", null, null,"849 glTraceUpdate Called glTrace["+glTrace.toString()+"]");
				errString = finCommon.glTraceUpdate(glTrace,conn);
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				
				// The rest of the original value goes to the fixed-asset account: original 10000
				// with a written-down value of 7000 credits 7000 to the transfer account and 3000
				// to the fixed-asset account, matching a 10000 debit. originalValue holds the last
				// loop row's value when cnt is 1 and the summed value when cnt is above 1.
				Double deprAmount = originalValue - wdvAmount;
				
				glTrace = new HashMap();
				glTrace.put("tran_date", tranDate);
				glTrace.put("eff_date", tranDate);
				glTrace.put("fin_entity",finEntity);
				glTrace.put("site_code",siteCode);
				glTrace.put("sundry_type","O");
				glTrace.put("sundry_code","");
				glTrace.put("acct_code",acctCodeFin);
				glTrace.put("cctr_code",cctrCodeFin);
				glTrace.put("emp_code","");
				glTrace.put("anal_code", "");
				glTrace.put("curr_code",currCode);
				glTrace.put("exch_rate",exchRate);	
				// Same sign rule as the written-down entry: a positive remainder is credited, a
				// zero or negative one debited as its negation.
				if (sumOfQty >= 0)
				{
					if (deprAmount > 0)
					{
						glTrace.put("dr_amt",0);
						glTrace.put("cr_amt",deprAmount);
					}
					else
					{
						glTrace.put("dr_amt", 0 - deprAmount);
						glTrace.put("cr_amt",0);
					}
				}
				else if (deprAmount < 0)
				{
					glTrace.put("dr_amt",0);
					glTrace.put("cr_amt",deprAmount);
				}
				else
				{
					glTrace.put("dr_amt", 0 - deprAmount);
					glTrace.put("cr_amt",0);
				}
				glTrace.put("ref_type","F");
				glTrace.put("ref_ser","FAINST");
				glTrace.put("ref_id",tranId);
				glTrace.put("remarks",remark);	
				BaseLogger.log("3", null, null,"850 glTraceUpdate Called glTrace["+glTrace.toString()+"]");
				errString = finCommon.glTraceUpdate(glTrace,conn);
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
				
				// The same remainder is stored on the new register row as depr_amt_op_co.
				sql="update asset_register set depr_amt_op_co = ? where asset_code = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setDouble(1,deprAmount);
				pstmt.setString(2, assetCode);
				updCnt = pstmt.executeUpdate();
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				
			}

		if (errString != null && errString.trim().length() > 0)
		{
			return errString;
		}
		
			// sumOfQty is now taken over all detail rows whatever cnt was, so the
			// installation-charges entry signs by the real total quantity.
			sql = "select sum(quantity) as quantity " 
					+ " from asset_installdet where tran_id = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				sumOfQty = rs.getDouble("quantity");
			}
		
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
			
			BaseLogger.log("3", null, null,"1485@ sumOfQty["+sumOfQty+"]");
				
			// --- set Entry in gl_trace for Installation Charges ---                                 
			if(installChgs != 0)
			{
				// The charges are credited in their own currency and rate, offsetting the part of
				// totTotalValue seeded from them: charges of 200 with a non-negative total
				// quantity give a credit of 200 to acct_code__inst. Zero charges post no entry.
				glTrace = new HashMap();
				glTrace.put("tran_date", tranDate);
				glTrace.put("eff_date", tranDate);
				glTrace.put("fin_entity",finEntity);
				glTrace.put("site_code",siteCode);
				glTrace.put("sundry_type","O");
				glTrace.put("sundry_code","");
				glTrace.put("acct_code",acctCodeInst);
				// The installation cost centre wins; otherwise cctrCode is used as it stands at
				// this point in the run.
				if (cctrCodeInst != null && cctrCodeInst.trim().length() != 0)
				{
					glTrace.put("cctr_code",cctrCodeInst);
				}
				else
				{
					glTrace.put("cctr_code",cctrCode);
				}
				glTrace.put("emp_code","");
				glTrace.put("anal_code", "");
				glTrace.put("curr_code",currCodeInst);
				glTrace.put("exch_rate",exchRateInst);	
				if (sumOfQty >= 0)
				{
					if (installChgs > 0)
					{
						glTrace.put("dr_amt",0);
						glTrace.put("cr_amt",installChgs);
					}
					else
					{
						glTrace.put("dr_amt", 0 - installChgs);
						glTrace.put("cr_amt",0);
					}
				}
				else if (installChgs < 0)
				{
					glTrace.put("dr_amt",0);
					glTrace.put("cr_amt",installChgs);
				}
				else
				{
					glTrace.put("dr_amt", 0 - installChgs);
					glTrace.put("cr_amt",0);
				}
				glTrace.put("ref_type", "F");
				glTrace.put("ref_ser", "FAINST");
				glTrace.put("ref_id", tranId);
				glTrace.put("remarks", remark);	
				BaseLogger.log("3", null, null,"852 glTraceUpdate Called glTrace["+glTrace.toString()+"]");
				errString = finCommon.glTraceUpdate(glTrace,conn);
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}
			
			if (errString != null && errString.trim().length() > 0)
			{
				return errString;
			}
			
			// POST_ON_LINE must be set and its first character must occur in "Y_N"; when it is Y,
			// checkGlTranDrCr runs for the FAINST reference of this transaction and any message it
			// returns becomes the result.
			String postOnLine  = finCommon.getFinparams("999999","POST_ON_LINE",conn);
			if (postOnLine.equalsIgnoreCase("NULLFOUND"))
			{
				errString = itmDBAccessEJB.getErrorString("", "VTENVAR1", "", "",conn);
				return errString;
			}
			postOnLine = postOnLine.substring(0,1);
			if ("Y_N".indexOf(postOnLine) == -1)
			{
				errString = itmDBAccessEJB.getErrorString("", "VTENVAR1", "", "",conn);
				return errString;
			}
			if (postOnLine.equalsIgnoreCase("Y"))
			{
				errString = finCommon.checkGlTranDrCr("FAINST",tranId,conn);
				if (errString != null && errString.trim().length() > 0)
				{
					return errString;
				}
			}
			
		
		}
		catch(Exception e) 
		{
			// Any exception, SQL errors included, is logged and rethrown as ITMException; no
			// rollback happens here, so earlier statements stay on the connection.
			BaseLogger.log("3", null, null,"AssetInstallConf [assetInstallPost]..."+ e.getMessage());
			e.printStackTrace();
			throw new ITMException(e);
		}
		finally 
		{	
			// Closes whatever early returns and exceptions left open; an error while closing is
			// rethrown as ITMException and replaces any exception already in flight.
			try{	
				if (rsIn != null) 
				{
					rsIn.close();
					rsIn = null;
				}
				if (pstmtIn != null) 
				{
					pstmtIn.close();
					pstmtIn = null;
				}
				if (rsCopy != null) 
				{
				rsCopy.close();
				rsCopy = null;
				}
				if(pstmtCopy != null)
				{
					pstmtCopy.close();
					pstmtCopy = null;
				}
				if (rs != null) 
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
			catch(Exception e)
			{
				BaseLogger.log("3", null, null,"Exception : " + e);
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		// Reached only with an empty errString, since every failing step returns earlier.
		BaseLogger.log("3", null, null,"errString in assetInstallPost::: "+errString);
		return errString;
	}
	
	/**
	 * Moves stock for each detail row of an installation (type AI) or a revaluation (any other
	 * type), skipping items with stk_opt 0. Returns an empty string when every row succeeds,
	 * DS000100 when the header is missing, VTSTK when a row needs more than the stock holds, or
	 * the first code updateStock returns. The first error stops the remaining rows but does not
	 * undo rows already updated.
	 */
	public String assetStockUpd(String tranId, String siteCode, String tranType, String xtraParams, Connection conn ) throws ITMException
	{
		String errorCode 	= "";
		String sql				= "";
		String todayDate = "";
		PreparedStatement pstmt = null;
		PreparedStatement pstmtCopy = null;
		ResultSet rs = null;
		ResultSet rsCopy = null;
		Timestamp tranDate = null;
		
		String itemCode = "", locCode = "", lotNo = "", lotSl = "";
		String lineNo = "", itemSer = "", invStat = "", siteCodeMfg = "", potencyPerc = "", packCode = "";
		String grossWeight = "", tareWeight = "", netWeight = "", packInstr = "";
		String dimension = "",acctCodeInv = "",cctrCodeInv = "",acctCodeOH = "",suppCodeMfg = "",grade = "";
		String cctrCodeOH = "",convQtyStduom = "",batchNo = "",unit = "",unitAlt = "",noArt = "";
		java.sql.Timestamp retestDate = null, mfgDateStock = null, expDateStock = null;
		
		double quantity = 0, rate = 0, rateOH = 0,grossRate = 0;
		// The ids are kept under separate names and passed as site and transaction id of every
		// stock update.
		String localTranId = tranId, localSiteCode = siteCode;
		StockUpdate updateStock = new StockUpdate();
		HashMap updStockMap = new HashMap();
		// todayTm is today at midnight, built as in assetInstallPost, and sent as last_phyc_date.
		Timestamp todayTm = null;
		GenericUtility genericUtility = new GenericUtility();
		SimpleDateFormat sdf	= null;
		
		double stockQuantity = 0;
		int stockOpt = 0;
		
		try
		{
			sdf = new SimpleDateFormat(genericUtility.getApplDateFormat());
			todayDate = sdf.format(new java.util.Date());
			todayTm=Timestamp.valueOf(genericUtility.getValidDateString(todayDate, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat())	+ " 00:00:00.0");

			// Only AI, in any case, selects the installation tables; every other type reads
			// asset_revalue and asset_revaluedet.
			if (tranType.equalsIgnoreCase("AI"))
			{
				sql = "select tran_date from asset_install where tran_id = ? ";
			}
			else
			{
				sql = "select tran_date from asset_revalue where tran_id = ? ";
			}
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tranId);
			rs = pstmt.executeQuery();
			// Without a header row no detail is read and the method returns DS000100.
			if (rs.next())
			{
				tranDate = rs.getTimestamp("tran_date");
				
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

				if (tranType.equalsIgnoreCase("AI"))
				{
					sql =  "select item_code, loc_code, lot_no, lot_sl, quantity, line_no from asset_installdet where tran_id = ? " ;
				}
				else
				{
					sql =  "select item_code, loc_code, lot_no, lot_sl, quantity, line_no from asset_revaluedet where tran_id =  ? ";
				}
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, tranId);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					itemCode = checkNull(rs.getString("item_code"));
					locCode = checkNull(rs.getString("loc_code"));
					lotNo = checkNull(rs.getString("lot_no"));
					lotSl = checkNull(rs.getString("lot_sl"));
					quantity = rs.getDouble("quantity");
					lineNo  = checkNull(rs.getString("line_no"));
					
					// stk_opt 0 skips the row entirely, with no stock check or update; the item
					// series is sent with the movement.
					sql = "SELECT stk_opt, item_ser FROM item  WHERE item_code = ? ";
					pstmtCopy = conn.prepareStatement(sql);
					pstmtCopy.setString(1, itemCode);
					rsCopy = pstmtCopy.executeQuery();
					if(rsCopy.next())
					{
						stockOpt = rsCopy.getInt("stk_opt");
						itemSer = checkNull(rsCopy.getString("item_ser"));
					}
					if (rsCopy != null)
					{
						rsCopy.close();
						rsCopy = null;
					}
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}
						
					// The detail location's inv_stat is sent with the movement.
					sql = "select inv_stat from location where loc_code = ? ";
					pstmtCopy = conn.prepareStatement(sql);
					pstmtCopy.setString(1, locCode);
					rsCopy = pstmtCopy.executeQuery();
					if (rsCopy.next())
					{
						invStat= checkNull(rsCopy.getString("inv_stat"));
					}
					if (rsCopy != null)
					{
						rsCopy.close();
						rsCopy = null;
					}
					if (pstmtCopy != null)
					{
						pstmtCopy.close();
						pstmtCopy = null;
					}

					if (stockOpt != 0)
					{
						// The stock row is matched on site, item, location, lot and lot serial;
						// its attributes are copied into the update so the movement carries the
						// same rate, dates, packing and accounts.
						sql = "SELECT"
								+ "	quantity, rate, site_code__mfg, mfg_date, potency_perc, exp_date,"
								+ "	pack_code,  gross_weight, tare_weight,"
								+ "	net_weight, pack_instr, dimension, acct_code__inv,  cctr_code__inv, rate__oh,"
								+ " acct_code__oh, cctr_code__oh, retest_date, supp_code__mfg, "
								+ " grade, gross_rate, conv__qty_stduom,"
								+ "batch_no, unit, unit__alt, no_art "
								+ "	FROM stock "
								+ " WHERE site_code	=	?  and"
								+ "	 item_code	=	?  and"
								+ "	 loc_code	=	?  and"
								+ "	 lot_no		=	?  and"
								+ "	 lot_sl		=	?";
						

						pstmtCopy = conn.prepareStatement(sql);
						pstmtCopy.setString(1, localSiteCode);
						pstmtCopy.setString(2, itemCode);
						pstmtCopy.setString(3, locCode);
						pstmtCopy.setString(4, lotNo);
						pstmtCopy.setString(5, lotSl);
						rsCopy = pstmtCopy.executeQuery();
						if (rsCopy.next())
						{
							stockQuantity = rsCopy.getDouble("quantity");
							rate = rsCopy.getDouble("rate");
							siteCodeMfg = checkNull(rsCopy.getString("site_code__mfg"));
							mfgDateStock = rsCopy.getTimestamp("mfg_date");
							potencyPerc = checkNull(rsCopy.getString("potency_perc"));
							expDateStock = rsCopy.getTimestamp("exp_date");
							packCode = checkNull(rsCopy.getString("pack_code"));
							
							grossWeight = checkNull(rsCopy.getString("gross_weight"));
							tareWeight = checkNull(rsCopy.getString("tare_weight"));
							netWeight = checkNull(rsCopy.getString("net_weight"));
							packInstr = checkNull(rsCopy.getString("pack_instr"));
							dimension = checkNull(rsCopy.getString("dimension"));
							acctCodeInv = checkNull(rsCopy.getString("acct_code__inv"));
							cctrCodeInv = checkNull(rsCopy.getString("cctr_code__inv"));
							rateOH = rsCopy.getDouble("rate__oh");
							acctCodeOH = checkNull(rsCopy.getString("acct_code__oh"));
							cctrCodeOH = checkNull(rsCopy.getString("cctr_code__oh"));
							retestDate = rsCopy.getTimestamp("retest_date");
							suppCodeMfg = checkNull(rsCopy.getString("supp_code__mfg"));
							grade = checkNull(rsCopy.getString("grade"));
							grossRate = rsCopy.getDouble("gross_rate");
							convQtyStduom = checkNull(rsCopy.getString("conv__qty_stduom"));
							batchNo = checkNull(rsCopy.getString("batch_no"));
							unit = checkNull(rsCopy.getString("unit"));
							unitAlt = checkNull(rsCopy.getString("unit__alt"));
							noArt = checkNull(rsCopy.getString("no_art"));
						}
						if (rsCopy != null)
						{
							rsCopy.close();
							rsCopy = null;
						}
						if (pstmtCopy != null)
						{
							pstmtCopy.close();
							pstmtCopy = null;
						}
						BaseLogger.log("3", null, null,"1878@@ stockQuantity["+stockQuantity+"]quantity["+quantity+"]");
						// Cases by quantity with 10 in stock: 4 makes a type ID movement of 4; 12
						// returns VTSTK; -3 passes over the first two branches and makes a type R
						// movement of 3 with the sign flipped.
						if  (stockQuantity >= quantity && quantity >= 0) 
						{
							// updStockMap is shared across rows, but each row puts every key
							// again, so no value carries over from an earlier line.
							updStockMap.put("item_code", itemCode);
							updStockMap.put("site_code",localSiteCode);
							updStockMap.put("loc_code",locCode);
							updStockMap.put("lot_no",lotNo);
							updStockMap.put("lot_sl",lotSl);
							updStockMap.put("unit",unit);
							
							updStockMap.put("tran_type","ID");
							
							updStockMap.put("tran_date",tranDate);
							updStockMap.put("tran_ser","FAINST");
							updStockMap.put("tran_id",localTranId);
							updStockMap.put("line_no",lineNo);

							updStockMap.put("rate", rate);
							updStockMap.put("supp_code__mfg", suppCodeMfg);
							updStockMap.put("mfg_date", mfgDateStock);
							updStockMap.put("potency_perc", potencyPerc);
							updStockMap.put("exp_date", expDateStock);
							updStockMap.put("pack_code", packCode);
							updStockMap.put("quantity",quantity);
							updStockMap.put("qty_stduom",quantity);
							updStockMap.put("item_ser", itemSer);
							updStockMap.put("inv_stat", invStat);
							updStockMap.put("gross_weight", grossWeight);
							updStockMap.put("tare_weight", tareWeight);
							updStockMap.put("net_weight", netWeight);
							updStockMap.put("pack_instr", packInstr);
							updStockMap.put("dimension", dimension);
							updStockMap.put("acct_code_inv", acctCodeInv);
							updStockMap.put("cctr_code_inv", cctrCodeInv);
							updStockMap.put("rate_oh", rateOH);
							updStockMap.put("acct_code_OH", acctCodeOH);
							updStockMap.put("cctr_code_OH", cctrCodeOH);
							updStockMap.put("retest_date", retestDate);
							updStockMap.put("supp_code__mfg", suppCodeMfg);
							updStockMap.put("grade", grade);
							updStockMap.put("gross_rate", grossRate);
							updStockMap.put("conv__qty_stduom", convQtyStduom);
							updStockMap.put("batch_no", batchNo);
							updStockMap.put("unit__alt", unitAlt);
							updStockMap.put("no_art", noArt);
							updStockMap.put("last_phyc_date",todayTm);

							errorCode = updateStock.updateStock(updStockMap,xtraParams,conn);
							
							if (errorCode != null && errorCode.trim().length() > 0)
							{
								// break leaves the row loop; earlier rows' stock updates remain on
								// the connection.
								break;

							}
						} //if  (stockQuantity >= quantity && quantity >= 0) 
						else if (stockQuantity < quantity)
						{
							errorCode  = "VTSTK";
							break;
						}

						if  (stockQuantity >= quantity && quantity < 0) 
						{
							updStockMap.put("item_code", itemCode);
							updStockMap.put("site_code",localSiteCode);
							updStockMap.put("loc_code",locCode);
							updStockMap.put("lot_no",lotNo);
							updStockMap.put("lot_sl",lotSl);
							updStockMap.put("unit",unit);
							
							updStockMap.put("tran_type","R");
							updStockMap.put("tran_date",  tranDate);
							updStockMap.put("tran_ser","FAINST");
							updStockMap.put("tran_id",localTranId);
							updStockMap.put("line_no",lineNo);

							updStockMap.put("rate", rate);
							updStockMap.put("supp_code__mfg", suppCodeMfg);
							updStockMap.put("mfg_date", mfgDateStock);
							updStockMap.put("potency_perc", potencyPerc);
							updStockMap.put("exp_date", expDateStock);
							updStockMap.put("pack_code", packCode);
							// Negative quantities are sent as positive quantity and qty_stduom,
							// with the direction carried by type R.
							updStockMap.put("quantity",quantity*-1);
							updStockMap.put("qty_stduom",quantity*-1);
							updStockMap.put("item_ser", itemSer);
							updStockMap.put("inv_stat", invStat);
							updStockMap.put("gross_weight", grossWeight);
							updStockMap.put("tare_weight", tareWeight);
							updStockMap.put("net_weight", netWeight);
							updStockMap.put("pack_instr", packInstr);
							updStockMap.put("dimension", dimension);
							updStockMap.put("acct_code_inv", acctCodeInv);
							updStockMap.put("cctr_code_inv", cctrCodeInv);
							updStockMap.put("rate_oh", rateOH);
							updStockMap.put("acct_code_OH", acctCodeOH);
							updStockMap.put("cctr_code_OH", cctrCodeOH);
							updStockMap.put("retest_date", retestDate);
							updStockMap.put("supp_code__mfg", suppCodeMfg);
							updStockMap.put("grade", grade);
							updStockMap.put("gross_rate", grossRate);
							updStockMap.put("conv__qty_stduom", convQtyStduom);
							updStockMap.put("batch_no", batchNo);
							updStockMap.put("unit__alt", unitAlt);
							updStockMap.put("no_art", noArt);
							updStockMap.put("last_phyc_date",  todayTm);

							errorCode = updateStock.updateStock(updStockMap,xtraParams,conn);
							if (errorCode != null && errorCode.trim().length() > 0)
							{
								break;
							}
						}
					}
				} //while(rs.next())
			}
			else
			{
				errorCode = "DS000100";
			}
			
			   } //try ends
		        catch(Exception e) {
		            // Exceptions from any query or from updateStock are logged and rethrown as
		            // ITMException, so the caller gets no error code in that case.
		            BaseLogger.log("3", null, null,"AssetInstallConf [assetStockUpd]..."+ e.getMessage());
		            e.printStackTrace();
					throw new ITMException(e);
			    }
				finally 
				{			
					try {
						  if (rsCopy != null) 
						  {
							 rsCopy.close();
							 rsCopy = null;
						  }
						  if(pstmtCopy != null)
						  {
							 pstmtCopy.close();
							 pstmtCopy = null;
						  }
						  if (rs != null) 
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
					catch(Exception e) {
				        BaseLogger.log("3", null, null,"Exception : " + e);
				        e.printStackTrace();
				        throw new ITMException(e);
				      }
				}
		      // An empty code means every stock-controlled row was updated, or there were none.
		      return errorCode;
	}
	
	
	/**
	 * Maps null to "" so callers can trim and compare without null checks; other values are
	 * returned unchanged.
	 */
	private String checkNull(String input) 
	{
		if (input == null)
		{
			input = "";
		}
		return input;
	}
	/**
	 * Turns a comma-separated list into quoted SQL literals for an IN clause: "A,B" gives
	 * "'A','B'". Items are not trimmed, so "A, B" gives "'A',' B'"; a null or empty input gives
	 * "''".
	 */
	private String gfgetSqlInString(String lsAssetInstallTax, Connection conn) throws ITMException
	{
		String lsInstallTax = "";
		
		if (lsAssetInstallTax!=null && lsAssetInstallTax.length()>0)
		{
			String[] tempArray = lsAssetInstallTax.split(",");
			BaseLogger.log("3", null, null,"tempArray[].length :-[" + tempArray.length + "]");
			for (int itrArr = 0; itrArr < tempArray.length ; itrArr++)
			{
				lsInstallTax =  lsInstallTax + "'" +  tempArray[itrArr] + "'" + ",";
			}
			
			BaseLogger.log("3", null, null,"line1 before sql in method gfgetSqlInString:- [" 
					+ lsInstallTax + "]");
			// Drops the trailing comma the loop leaves after the last item.
			lsInstallTax = lsInstallTax.substring(0, lsInstallTax.length() - 1);
			BaseLogger.log("3", null, null,"line1 After sql: in method gfgetSqlInString:-- ["
					+ lsInstallTax + "]");
		}
		if (lsInstallTax == null || lsInstallTax.trim().length() == 0 )
		{
			lsInstallTax = "''";
		}
		return lsInstallTax;
	}
}
