/*
 * Cancels an unconfirmed type-P voucher inside one database transaction and returns a message
 * string built by getErrorString. actionHandler hands the transaction id and context to
 * CancelVoucher. CancelVoucher locks the voucher row, checks its type and confirmed flag, and
 * zeroes amounts in vouchadv, vouchdet, voucher and vouchrcp. It then marks the voucher confirmed
 * and resets vouch_created on the linked porcp row. The connection, statements and isLocalConn are
 * bean fields shared by these methods, and the finally block commits only on a VTSUCCAN result.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Stateless;

import org.w3c.dom.Document;

@Stateless
public class VoucherCancel  extends ActionHandlerEJB implements VoucherCancelLocal, VoucherCancelRemote {
	
	E12GenericUtility genericUtility = new E12GenericUtility();
	ConnDriver connDriver = new ConnDriver();	
	ITMDBAccessEJB itmDBAccess = new ITMDBAccessEJB();
	/**
	 * Shared by ejbCreate, CancelVoucher and closeCreatedConnection; when it is null,
	 * CancelVoucher opens its own and sets isLocalConn so that its finally block commits and
	 * closes it.
	 */
	Connection conn = null;
	/**
	 * Reused for every query (pstmt) and update (pstmt1); each step closes and nulls them.
	 */
	PreparedStatement pstmt = null;
	PreparedStatement pstmt1 = null;
	boolean isLocalConn = false;
	/**
	 * Opens the shared connection when the container creates the bean; a failure is only printed,
	 * leaving conn null so CancelVoucher opens a connection of its own.
	 */
	@PostConstruct
	public void ejbCreate() 
	{
			System.out.println("Create Method Called....");
			System.out.println("Create Method Called[Voucher Cancel Act].................");
			try{
				conn=getConnection();
			}catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("Exception in creating Connection");
			}
	}
	
	/**
	 * Closes the shared connection when the container destroys the bean and clears the field;
	 * close errors are printed, not thrown.
	 */
	@PreDestroy
	private void closeCreatedConnection()
	{
		try
		{
			if (conn != null && !conn.isClosed())
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		conn = null;
	}
	
	public String actionHandler() throws RemoteException, ITMException
	{
		System.out.println("actionHandler() Method Called....");
		return "";
	}
	
	/**
	 * Passes the transaction id, context string and third argument straight to CancelVoucher and
	 * returns its message; any exception is printed and rethrown wrapped in ITMException.
	 */
	public String actionHandler(String tran_id, String objContext,String errCode) throws RemoteException, ITMException
	{
		System.out.println("actionHandler() Method Called1....");
		Document dom = null;
		String retString = null;
		String loginEmpCode = "";
		String chgUser = null;
		String userId=null;
		System.out.println("Xtra Params : " + objContext);
		loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(objContext,"loginEmpCode");
		chgUser = genericUtility.getValueFromXTRA_PARAMS(objContext,"loginCode");
		userId = genericUtility.getValueFromXTRA_PARAMS(objContext,"userId");
		
		try{
			retString =CancelVoucher(tran_id,  objContext, errCode);
			
		}
		catch(Exception e){
			System.out.println("Exception :Enquiry :actionHandler(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}


		System.out.println("returning from actionPickList actionHandler"+retString);
		return retString;
	}//actionHandler
	/**
	 * Runs the checks and updates in order and returns the message for the first outcome reached;
	 * commit, rollback and cleanup all happen in the finally block.
	 */
	private String CancelVoucher(String tran_id,String objContext,String error_Code)throws RemoteException, ITMException	
	{
		System.out.println("CancVoucher String.......");
		String loginEmpCode = "";
		String chgUser = null;
		String chgTerm = null;
		String retString = "";
		String active = null;
		String sql=null;
		int count=0;
		String itemCode = null;
		String itemref =null;
		String itemCodeAlt=null;
		String bomCode =null;
		String userId=null;
		String confirm=null;
		String voConfirm="";
		String vchType="";
		String poRcpId="";
		String refNo="";
		String lineNo="";
		String vtranRcp="";
		int countPoRcp=0;
		int cnt=0;
		int advCount=0;
		int vouchCnt=0;
		int rcpCnt=0;
		Timestamp today = null;
		ResultSet rs=null,rs1=null;
		try
		{	
			if(conn == null)
			{
				conn=getConnection();
				// Auto-commit is off so the zeroing updates below succeed or fail together.
				conn.setAutoCommit(false); // started transaction
				isLocalConn = true;
			}
			

			
			System.out.println("xtraParams : "+objContext);
			loginEmpCode = genericUtility.getValueFromXTRA_PARAMS(objContext,"loginEmpCode");
			chgUser = genericUtility.getValueFromXTRA_PARAMS(objContext,"loginCode");
			userId = genericUtility.getValueFromXTRA_PARAMS(objContext,"userId");
			
			System.out.println("loginEmpCode::::::::"+ loginEmpCode);
			System.out.println("chgUser::::::::"+ chgUser);
			
			// With no employee code in the context nothing is read or changed; the finally block
			// takes the rollback branch for any non-empty result not containing VTSUCCAN.
			if(loginEmpCode == null || loginEmpCode.trim().length() == 0){				
				retString=itmDBAccess.getErrorString("","VMEMPORD2","","",conn);
				return retString;
			}
				
			System.out.println("TradIdVoucher::::::::::::::::::::::::::::"+tran_id);
							
			
			
			// Reads the voucher under a row lock held until commit or rollback, using each
			// database's locking syntax; with for update nowait, a row already locked elsewhere
			// makes the query fail into the catch block instead of waiting.
			if (CommonConstants.DB_NAME.equalsIgnoreCase("DB2")) 
			{
				sql=" select confirmed,vouch_type  from voucher "
				+   "where tran_id = ? for update ";

			} 
			else if (CommonConstants.DB_NAME.equalsIgnoreCase("MSSQL"))
			{
				sql=" select confirmed,vouch_type from voucher (updlock) "
					+" where tran_id = ? ";

			} 
			else 
			{
				sql=" select confirmed,vouch_type from voucher "
					+   "where tran_id = ? for update nowait ";
				
			}


			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tran_id);
			rs=pstmt.executeQuery();		
				// No voucher row for the id returns VTLCKERR.
				if(!rs.next())
				{	
					rs.close();
					pstmt.close();
					retString=itmDBAccess.getErrorString("","VTLCKERR",userId,"",conn); 
					return retString;
				}
				voConfirm=rs.getString("confirmed");
				vchType=rs.getString("vouch_type");
						
				if(rs!=null)
				{
					rs.close();
					rs=null;
				}
			    if(pstmt!=null)
			    {
			    	pstmt.close();
			    	pstmt=null;
			    }
			
				// Only type P is cancelled; any other type returns VTINVCTYPE before anything is
				// updated.
				if(!vchType.equalsIgnoreCase("P"))
				{
					retString=itmDBAccess.getErrorString("","VTINVCTYPE",userId,"",conn); 
					return retString;
				}
			
				
				if(voConfirm.equalsIgnoreCase("Y")	)
				{
					retString=itmDBAccess.getErrorString("","VTALCON",userId,"",conn); 
					return retString;
				}
				
				
				
				
				// Only a confirmed value of N enters the cancellation; any other value returns the
				// empty string, which the finally block neither commits nor rolls back.
				if(vchType.trim().equalsIgnoreCase("P") && voConfirm.trim().equalsIgnoreCase("N"))
  			 	{
					
					
					
					// Each detail table is counted first so its zeroing update runs only when rows
					// exist for this voucher.
					sql="select count(*) from vouchadv where tran_id = ?";
			    	pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tran_id);
					rs=pstmt.executeQuery();
					if(rs.next())
					{
						advCount=rs.getInt(1);
					}
					if(rs!=null)
					{
						rs.close();
						rs=null;
					}
				if(pstmt!=null)
					{
						pstmt.close();
						pstmt=null;
					}
					if(advCount>0)
					{ 
						sql ="update vouchadv set adj_amt= 0,tot_amt= 0,diff_amt__exch=0,tax_amt=0 where tran_id= ?";
						pstmt1 = conn.prepareStatement(sql);
						pstmt1.setString(1, tran_id);				
						pstmt1.executeUpdate();
				
					 if(pstmt1!=null)
					 {
						pstmt1.close();
						pstmt1=null;
					 }
					
					}					
					
					
					
					sql="select count(*) from vouchdet where tran_id = ?";
			    	pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, tran_id);
					rs=pstmt.executeQuery();
					if(rs.next())
					{
						vouchCnt=rs.getInt(1);
					}
					if(rs!=null)
					{
						rs.close();
						rs=null;
					}
					if(pstmt!=null)
					{
						pstmt.close();
						pstmt=null;
					}
					if(vouchCnt>0)
					{
						sql = "update vouchdet set amount= 0,tax_amt = 0 where tran_id= ?";
						pstmt1 = conn.prepareStatement(sql);
						pstmt1.setString(1, tran_id);				
						pstmt1.executeUpdate();
					
						 if(pstmt1!=null)
						 {
							pstmt1.close();
							pstmt1=null;
						 }
						
					}					
					
					// Header amounts and bill number are cleared in the same uncommitted
					// transaction as the line tables.
					sql="update voucher set bill_no = null,bill_amt= 0,retention_amt=0," +
					"rnd_amt=0,tax_amt=0,adv_amt=0,tot_amt= 0,net_amt= 0,net_amt__bc= 0,supp_bill_amt= 0 where tran_id= ?";
					pstmt1 = conn.prepareStatement(sql);
					pstmt1.setString(1, tran_id);				
					pstmt1.executeUpdate();
				
					 if(pstmt1!=null)
					 {
						pstmt1.close();
						pstmt1=null;
					 }
					 
					 
					 sql="select count(*) from vouchrcp where tran_id = ?";
				    	pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tran_id);
						rs=pstmt.executeQuery();
						if(rs.next())
						{
							rcpCnt=rs.getInt(1);
						}
						if(rs!=null)
						{
							rs.close();
							rs=null;
						}
						if(pstmt!=null)
						{
							pstmt.close();
							pstmt=null;
						}
						if(rcpCnt>0)
						{
						sql = "update vouchrcp set vouch_amt= 0,net_amt= 0,rcp_amt= 0,disc_amt=0," +
								"tax_amt=0,tax_adv_amt=0 where tran_id= ?";
						pstmt1 = conn.prepareStatement(sql);
						pstmt1.setString(1, tran_id);				
						pstmt1.executeUpdate();
					
						 if(pstmt1!=null)
						 {
							pstmt1.close();
							pstmt1=null;
						 }
						
							
						}					
					
					
					
					// Setting confirmed to Y means a second call on this voucher stops at the
					// VTALCON check.
					sql="update voucher set confirmed='Y',remarks='Voucher has been Cancelled' where tran_id= ?";
					pstmt1 = conn.prepareStatement(sql);
					pstmt1.setString(1, tran_id);				
					pstmt1.executeUpdate();
				
					 if(pstmt1!=null)
					 {
						pstmt1.close();
						pstmt1=null;
					 }
						
						sql="select tran_id__rcp from voucher where tran_id = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, tran_id);
						rs=pstmt.executeQuery();
						if(rs.next())
						{
							vtranRcp=rs.getString("tran_id__rcp");
						}
						if(rs!=null)
						{
							rs.close();
							rs=null;
						}
						if(pstmt!=null)
						{
							pstmt.close();
							pstmt=null;
						}
						// With no linked receipt id the cancellation is complete; VTSUCCAN is
						// committed when this method opened the connection.
						if(vtranRcp==null || vtranRcp.trim().length()==0)
						{
							retString=itmDBAccess.getErrorString("","VTSUCCAN",userId,"",conn); 
							return retString;	
						}
						else
						{
							sql = "update porcp set vouch_created = 'N' " +
							"where tran_id = ? ";
							pstmt1 = conn.prepareStatement(sql);
							pstmt1.setString(1, vtranRcp);				
							int ld_sttus = pstmt1.executeUpdate();

							 if(pstmt1!=null)
							 {
								pstmt1.close();
								pstmt1=null;
							 }
							 // Success needs the porcp update to touch a row: a receipt id with no
							 // matching porcp row updates 0 rows, returns DS0001, and the finally
							 // block rolls back every zeroing update above.
							 if(ld_sttus > 0)
							 {
								 retString=itmDBAccess.getErrorString("","VTSUCCAN",userId,"",conn); 
								 return retString;
							 }
							 else
							 {
								 retString=itmDBAccess.getErrorString("","DS0001",userId,"",conn); 
								 return retString;

							 }
						}
					
  			 	}
				return retString;
				
		}
		catch(Exception e)
		{	
			System.out.println("Exception : cancelVoucher : cancelVoucher :" + e.getMessage());
			
			try
			{
				// Any exception rolls back before being rethrown as ITMException; a rollback
				// failure is thrown instead of the original exception.
				if (conn != null) conn.rollback();
				
			}catch(Exception e1)
			{
				BaseLogger.log("3", this.getUserInfo(), null, "Exception--[" + e1.getMessage()	+ "]");
				e1.printStackTrace();
				throw new ITMException(e1);
			}
			e.printStackTrace();
			throw new ITMException(e);
		
		}
		finally
		{
			try
			{
				// Commit needs both a VTSUCCAN result and a connection opened here; any other
				// non-empty result rolls back on whichever connection is in use.
				if ((retString != null) && (retString.trim().length() > 0))
				{
					if ( retString.indexOf("VTSUCCAN") > -1 )
					{
						if ( isLocalConn )
						{
							BaseLogger.log("3",this.getUserInfo(),null,"Transaction commited111.............from vouchercancel");
							conn.commit();	
						}
					}
					else
					{						
						BaseLogger.log("3",this.getUserInfo(),null,"CONNECTION Rollbacking......................................");
						conn.rollback();
						BaseLogger.log("3",this.getUserInfo(),null,"CONNECTION Rollback......................................");
						
						
					}
				}
				// Covers exception paths that skip the per-step closing.
				if (pstmt != null) 
				{
					pstmt.close();
					pstmt = null;
					
				}
				if (pstmt1 != null)
				{
					pstmt1.close();
					pstmt1 = null;
				}
				if (rs != null) 
				{
					rs.close();
					rs=null;
					
				}
				// Only a connection opened by this call is closed; resetting isLocalConn and conn
				// lets the next call open a fresh one.
				if(isLocalConn)
				{
					conn.close();
					conn = null;
					isLocalConn = false;
				}
			}
			catch (Exception e)
			{
				BaseLogger.log("3", this.getUserInfo(), null, "Exception in finally--[" + e.getMessage() + "]");
				e.printStackTrace();
				throw new ITMException(e);
			}
		}
		
	}


	
}
