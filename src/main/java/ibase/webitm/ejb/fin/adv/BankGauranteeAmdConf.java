/*
 * Confirms a bank guarantee amendment by copying its terms onto the original voucher. The row in
 * lc_voucher_amend supplies the confirmed flag and the voucher id (tran_id__lc). If the amendment
 * is not yet confirmed, its dates, days, issuing bank, address and amount are written to
 * lc_voucher, and the amendment is then flagged confirmed with the database date and the approving
 * employee. The method always opens its own connection with auto-commit off. The finally block
 * commits only when the result message carries VTCNFSUCC and rolls back for any other message.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.ejb.Stateless;

@Stateless
public class BankGauranteeAmdConf extends ActionHandlerEJB implements BankGauranteeAmdConfLocal,BankGauranteeAmdConfRemote
{
	/**
	 * Returns null when tranId is null or blank: no message is set, so the finally block neither
	 * commits nor rolls back and only closes. Otherwise it returns a confirmation or refusal
	 * message. Failures are rethrown as RemoteException.
	 */
	@Override
	public String confirm(String tranId, String xtraParams,String forcedFlag) throws RemoteException, ITMException 
	{
		E12GenericUtility e12GenericUtility	=	new E12GenericUtility();
		String sql						= "";
		String sql1						= "";
		String confirmed 				= "";
		ResultSet rs 					= null;
		ResultSet rs1 					= null;
		PreparedStatement pstmt 		= null;
		PreparedStatement pstmt1 		= null;
		Connection conn 			    = null;
		ITMDBAccessEJB itmDBAccessLocal 	     = new ITMDBAccessEJB();
		String errString 				= null;
		String bankAdd = "";
		Date effDate  = null;
		Date dueDate = null;
		double lcAmt = 0;
		double noOfDays = 0;
		int updCnt     = 0;
		int cnt  =0;
		String tranCode = "";
		String tranIdAmend  = "";
		Date lrDate = null;
		String loginEmpCode = "";
		String statusBef = "";
		Timestamp sysDate = null;
		String userId = "";
		String empCodeAprv = "";
		String bankNamIss = "";

		try
		{
			E12GenericUtility genericUtility = new E12GenericUtility();
			
			BaseLogger.log("3", getUserInfo() , null , "In BankGauranteeAmdConf_1 Confirmation Process >>>>>>>>>>>>>> " );
			
			ConnDriver connDriver = null;
			connDriver = new ConnDriver();
			conn = getConnection();
			conn.setAutoCommit( false );
			
			// loginCode is only logged; loginEmpCode becomes the approver written to
			// emp_code__aprv.
			userId = e12GenericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");

			BaseLogger.log("3", getUserInfo(), null, "--login code--" + userId);

			empCodeAprv = e12GenericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
			
			BaseLogger.log("3", getUserInfo() , null , "empCodeAprv@@@@@@@" +empCodeAprv);
			
			BaseLogger.log("3", getUserInfo() , null , "Getting Tran_ID==============" +tranId);
			
			if (tranId != null && tranId.trim().length() > 0)
			{
				BaseLogger.log("3", getUserInfo() , null , "@@@@@tranId" +tranId+"]");
				
				sql	= "\tselect confirmed,tran_id__lc from lc_voucher_amend  where tran_id = ? ";
				
				pstmt = conn.prepareStatement(sql); 
				
				pstmt.setString(1,tranId);  
				
				rs = pstmt.executeQuery();  
				
				if (rs.next())
				{				
					confirmed = rs.getString("confirmed");
					tranIdAmend = rs.getString("tran_id__lc");
				}
				rs.close();
				rs=null;
				pstmt.close();
				pstmt=null;				
				
				BaseLogger.log("3", getUserInfo() , null , "tranIdAmend======="+tranIdAmend);
				
				// A null or empty flag counts as not confirmed, and so does a missing amendment
				// row. In the missing-row case tranIdAmend stays empty, and the voucher update
				// uses that empty value as its key.
				if (!"Y".equalsIgnoreCase(confirmed))
				{
					BaseLogger.log("3", getUserInfo(),null, "transaction not confirmed");
					
					loginEmpCode = e12GenericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginEmpCode");
					
					
					Calendar currentDate = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat(e12GenericUtility.getApplDateFormat());
					String sysDateStr = sdf.format(currentDate.getTime());
					BaseLogger.log("3", getUserInfo() , null , "Now the date is :=>  " + sysDateStr);
					// Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss form, so the
					// converted DB-format string must come out as yyyy-mm-dd before " 00:00:00.0"
					// is appended. Any other shape makes valueOf throw, which leads to a rollback
					// and a RemoteException.
					sysDate = Timestamp.valueOf(e12GenericUtility.getValidDateString(sysDateStr, e12GenericUtility.getApplDateFormat(), e12GenericUtility.getDBDateFormat())+ " 00:00:00.0");
					BaseLogger.log("3", getUserInfo() , null , ">>>>>>>>sysDate:" +sysDate);
					BaseLogger.log("3", getUserInfo() , null , ">>>>>>>>loginEmpCode:" +loginEmpCode);

								BaseLogger.log("3", getUserInfo() , null , "Update");
								sql  = "select eff_date,no_days,due_date,bank_name_iss,bank_address,lc_amt from lc_voucher_amend where tran_id =?";
								pstmt = conn.prepareStatement(sql);
								pstmt.setString(1,tranId);
								rs = pstmt.executeQuery();
								// If several amendment rows share the id, the last row's values
								// win. If there are none, the dates stay null, the numbers stay 0
								// and the strings keep their empty initial values.
								while(rs.next())
								{
									BaseLogger.log("3", getUserInfo() , null , "Inside REsult");
									effDate = rs.getDate("eff_date");
									noOfDays = rs.getDouble("no_days");
									dueDate = rs.getDate("due_date");
									 bankNamIss = rs.getString("bank_name_iss");
									bankAdd = rs.getString("bank_address");
									lcAmt = rs.getDouble("lc_amt");

									BaseLogger.log("3", getUserInfo() , null , "effDate====="+effDate);
									BaseLogger.log("3", getUserInfo() , null , "LrDate="+lrDate);
									BaseLogger.log("3", getUserInfo() , null , "noOfDays====="+noOfDays);
									BaseLogger.log("3", getUserInfo() , null , "dueDate===="+dueDate);
									BaseLogger.log("3", getUserInfo() , null , "bankNamIss===="+bankNamIss);
									BaseLogger.log("3", getUserInfo() , null , "bankAdd===="+bankAdd);
									BaseLogger.log("3", getUserInfo() , null , "lcAmt===="+lcAmt);
									
								}
								pstmt.close();
								pstmt=null;
								rs.close();
								rs=null;
								
								// amd_no__last takes the amendment id; the voucher row is found by its own id
								sql			= "update lc_voucher set eff_date = ? ,no_days = ? ,due_date= ? ,bank_name_iss= ?,bank_address= ?,lc_amt =?,amd_no__last=? WHERE TRAN_ID = ?";
								pstmt		= conn.prepareStatement(sql);
								// getDate yields a java.sql.Date held as java.util.Date, so it is
								// rebuilt from its millisecond value. A null date is passed
								// straight to setDate.
								if(effDate == null)
								{
									pstmt.setDate(1, null);
								}
								else
								{
									pstmt.setDate(1, new java.sql.Date(effDate.getTime()));
								}
								// no_days and lc_amt were read with getDouble, so a NULL column
								// arrives here as 0 and is written back as 0.
								pstmt.setDouble(2, noOfDays);
								if(dueDate == null)
								{
									pstmt.setDate(3, null);
								}
								else
								{
								pstmt.setDate(3, new java.sql.Date(dueDate.getTime()));
								}
								pstmt.setString(4, bankNamIss);
								pstmt.setString(5, bankAdd);
								pstmt.setDouble(6,lcAmt);
								pstmt.setString(7, tranId);
								pstmt.setString(8, tranIdAmend);

								
								
								
								updCnt =pstmt.executeUpdate();
								
								BaseLogger.log("3", getUserInfo() , null , "nO OF ROWS UPADTE="+updCnt);
								
								
								pstmt.close();
								pstmt=null;
								// The amendment is marked confirmed only when the voucher update
								// touched at least one row. With zero rows, the VTUNCNFIRM message
								// is set, so the finally block rolls back before closing.
								if(updCnt>0)
								{
									// conf_date takes the database's sysdate. If this update
									// changes no row, VTUNCNFIRM is set, so the voucher change
									// made above is rolled back as well.
									sql = "update lc_voucher_amend set confirmed = 'Y',conf_date = sysdate,emp_code__aprv = ?  where tran_id = ?";
									pstmt = conn.prepareStatement(sql);
									pstmt.setString(1,empCodeAprv);
									pstmt.setString(2,tranId);
									cnt = pstmt.executeUpdate();
									pstmt.close();
									pstmt=null;
									if(cnt > 0)
									{
										errString = itmDBAccessLocal.getErrorString("","VTCNFSUCC","");
									}
									else
									{
										errString = itmDBAccessLocal.getErrorString("","VTUNCNFIRM","");
									}
								}
								else
								{
									errString = itmDBAccessLocal.getErrorString("","VTUNCNFIRM","");
								}
						}
					else
					{
						BaseLogger.log("3", getUserInfo(),null, "transaction already confirmed");
						// VTCONF8 is not the success code, so the finally block rolls back, even
						// though nothing was written.
						errString =  itmDBAccessLocal.getErrorString("","VTCONF8","");
					}
			}//End If tranId != null 
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo() , null , "BankGauranteeAmdConf..." + e.getMessage());
			
			e.printStackTrace();
			
			try
			{
				// errString stays null, so the finally block skips its commit check; the
				// exception is rethrown after the rollback.
				conn.rollback();
			}
			catch(Exception e1)
			{
				BaseLogger.log("3", getUserInfo() , null , "BankGauranteeAmdConf..." + e1.getMessage());
				
				e1.printStackTrace();
			}
			throw new RemoteException("BankGauranteeAmdConf..." + e.getMessage(), e);
		}
		
		finally
		{
			try 
			{
				// commit only on successful confirmation, otherwise roll back
				if (errString != null && errString.trim().length() > 0)
				{
					BaseLogger.log("3", getUserInfo(), null, "--going to commit tranaction--");
					// A commit happens only if the text from getErrorString contains the literal
					// VTCNFSUCC; every other non-empty message leads to a rollback.
					if (errString.indexOf("VTCNFSUCC") > -1)
					{
						conn.commit();
						BaseLogger.log("3", getUserInfo(), null, "--transaction commited--");
					}
					else
					{
						conn.rollback();
						BaseLogger.log("3", getUserInfo(), null, "--transaction rollback--");
					}
				}
				if(rs !=null)
				{
					rs.close();
					rs=null;
				}
				if(pstmt !=null)
				{
					pstmt.close();
					pstmt=null;
				}
				// Errors from closing, and from the commit or rollback above, are caught and only
				// logged, so the caller still receives errString.
				conn.close();
			}
			catch (Exception e) 
			{
				BaseLogger.log("3", getUserInfo() , null , "Exception : " + e );
				e.printStackTrace();
			}

		}
		BaseLogger.log("3", getUserInfo(), null, "");
		return errString;
	}
	}
