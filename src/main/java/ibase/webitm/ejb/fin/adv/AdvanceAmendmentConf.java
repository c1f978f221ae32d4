/*
 * Confirms an advance amendment identified by tran_id. The three-argument confirm hands a null
 * connection to the four-argument one, which then opens its own transaction. It locks the
 * advance_amd row and rejects a missing or already confirmed row. When both the voucher number and
 * the purchase order are set, it copies the purchase order onto the misc_payables and voucher
 * rows, then marks the amendment confirmed. The result is a message fetched by code, and the
 * finally block commits or rolls back depending on whether that message contains VTCONSUCF.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ActionHandlerLocal;
import ibase.webitm.ejb.ActionHandlerRemote;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.ejb.Stateless;

@Stateless
public class AdvanceAmendmentConf extends ActionHandlerEJB implements ActionHandlerLocal,ActionHandlerRemote
{
	/**
	 * Supplies the date formats used to build sysDate and turns caught exceptions into error
	 * strings.
	 */
	E12GenericUtility genericUtility= new E12GenericUtility();
	ITMDBAccessEJB itmDBAccessEJB= new ITMDBAccessEJB();
	/**
	 * Passing a null connection makes the four-argument method open, commit or roll back, and
	 * close its own connection; any exception is logged and rethrown wrapped in ITMException.
	 */
	public String confirm(String tranId,String xtraParams,String forcedFlag) throws  RemoteException,ITMException
	{
		String errString="";
		Connection conn = null;
		try
		{
			errString = confirm(tranId,xtraParams,forcedFlag,conn) ;
			return errString;
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null, "Exception in confirm() ==>" + e.getMessage());
			errString = genericUtility.createErrorString(e);
			BaseLogger.log("3",getUserInfo(),null, "errString in cofirm() ==>" + errString);
			e.printStackTrace();
			throw new ITMException(e); 
		}
	}
	/**
	 * A caller-supplied conn is never committed or closed here, but it is rolled back on every
	 * result other than success, so the caller owns the final commit.
	 */
	public String confirm(String tranId,String xtraParams,String forcedFlag, Connection conn ) throws  RemoteException,ITMException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql="" , confirm="", vouchNo="";
		String purcOrder ="", empCodeAprv = "", errString = "";
		Calendar currentDate = Calendar.getInstance();
		Timestamp sysDate =null; 
		ITMDBAccessEJB itmDBAccessEJB = null;
		boolean isLocalConn = false;
		try
		{
			// Builds today's date in the application format, converts it to the database format
			// and appends midnight, so a confirmation made at 15:42 stores the date at 00:00:00.0;
			// Timestamp.valueOf only parses it if the converted string is in yyyy-mm-dd form.
			SimpleDateFormat sdf = new SimpleDateFormat( genericUtility.getApplDateFormat() );
			String sysDateStr = sdf.format( currentDate.getTime() );
			sysDate = Timestamp.valueOf( genericUtility.getValidDateString( sysDateStr, genericUtility.getApplDateFormat(), genericUtility.getDBDateFormat() ) + " 00:00:00.0" );

			// The login code from xtraParams is recorded as the approver in EMP_CODE__APRV.
			empCodeAprv = genericUtility.getValueFromXTRA_PARAMS(xtraParams, "loginCode");

			itmDBAccessEJB = new ITMDBAccessEJB();

			// Auto-commit is turned off so that all three updates commit or roll back together in
			// the finally block.
			if(conn == null) 
			{
				conn = getConnection();
				conn.setAutoCommit( false );
				isLocalConn = true;
			}

			// lock the amendment row while it is being confirmed
			if( CommonConstants.DB_NAME.equalsIgnoreCase( "DB2" ) )
			{
				sql = " select confirmed,vouch_no,purc_order from advance_amd where tran_id = ? for update ";
			}
			else if( CommonConstants.DB_NAME.equalsIgnoreCase( "MSSQL" ) )
			{
				sql = " select confirmed,vouch_no,purc_order from advance_amd (updlock) where tran_id = ? ";
			}
			else
			{    
				// With nowait, a row already locked by another session fails at once instead of
				// waiting; the SQLException goes to the catch block, which rolls back.
				sql = " select confirmed,vouch_no,purc_order from advance_amd where tran_id = ? for update nowait ";
			}

			pstmt = conn.prepareStatement( sql );
			pstmt.setString( 1, tranId );
			rs = pstmt.executeQuery();

			// Only the first matching row is read; if no row is found, VTLCKERR is returned and
			// the finally block rolls back.
			if(rs.next())
			{
				confirm = rs.getString("confirmed");
				vouchNo = rs.getString("vouch_no");
				purcOrder= rs.getString("purc_order");
				rs.close();rs = null;
				pstmt.close();pstmt=null;
			}
			else
			{
				rs.close();
				pstmt.close();
				errString = itmDBAccessEJB.getErrorString("","VTLCKERR","","",conn);
				return errString;
			}

			// The check ignores case, so a stored "y" also counts as confirmed and yields
			// VTMCONF1.
			if( confirm != null && "Y".equalsIgnoreCase(confirm))
			{
				BaseLogger.log("3",getUserInfo(),null, "The Selected transaction is already confirmed");
				errString = itmDBAccessEJB.getErrorString("","VTMCONF1","","",conn);
				return errString;
			}

			// If either value is null, no table is updated and execution falls through to the
			// success message.
			if( vouchNo != null && purcOrder != null )
			{
				// The voucher number is matched against misc_payables.ref_no for tran_ser 'P-ADV'
				// and, below, against voucher.tran_id; a zero row count on either returns DS000NR,
				// which is then rolled back.
				sql = " update misc_payables set purc_order = ? where ref_no= ? and tran_ser='P-ADV' ";
				pstmt = conn.prepareStatement( sql );
				pstmt.setString(1, purcOrder);
				pstmt.setString(2, vouchNo);
				int updCnt = pstmt.executeUpdate();

				BaseLogger.log("3",null,null, "AdvanceAmendmentConf:: updCnt========["+ updCnt+"]");

				if( updCnt == 0 )
				{
					BaseLogger.log("3",null,null, "AdvanceAmendmentConf:: Update into misc_payables Failed !!");
					errString = itmDBAccessEJB.getErrorString("","DS000NR","","",conn);
					return errString;
				}

				pstmt.close();pstmt=null;

				sql = " update voucher set purc_order = ? where tran_id = ? ";
				pstmt = conn.prepareStatement( sql );
				pstmt.setString(1, purcOrder);
				pstmt.setString(2, vouchNo);
				updCnt = pstmt.executeUpdate();

				BaseLogger.log("3",null,null, "AdvanceAmendmentConf::voucher::updCnt========["+ updCnt+"]");

				if( updCnt == 0 )
				{
					BaseLogger.log("3",null,null, "AdvanceAmendmentConf:: Update into voucher Failed !!");
					errString = itmDBAccessEJB.getErrorString("","DS000NR","","",conn);
					return errString;
				}

				pstmt.close();pstmt=null;

				if( updCnt != 0 )
				{
					// Setting CONFIRMED to Y is what makes a later confirm of the same tran_id
					// stop at VTMCONF1.
					sql = " update advance_amd set CONFIRMED = ?, CONF_DATE = ?, EMP_CODE__APRV = ? where tran_id = ? ";
					pstmt = conn.prepareStatement( sql );
					pstmt.setString( 1, "Y" );
					pstmt.setTimestamp( 2, sysDate );
					pstmt.setString( 3, empCodeAprv );
					pstmt.setString( 4, tranId );
					int rowCnt = pstmt.executeUpdate();

					BaseLogger.log("3",null,null, "AdvanceAmendmentConf::voucher::rowCnt========["+ rowCnt+"]");

					if( rowCnt == 0 )
					{
						BaseLogger.log("3",null,null, "AdvanceAmendmentConf:: Update into advance_amd Failed !!");
						errString = itmDBAccessEJB.getErrorString("","DS000NR","","",conn);
						return errString;
					}

					pstmt.close();pstmt=null;
				}
			}

			if( errString != null && errString.trim().length() > 0 )
			{
				return errString;
			}

			// The commit in finally depends on this returned text containing VTCONSUCF.
			errString = new ITMDBAccessEJB().getErrorString("","VTCONSUCF","","",conn);
			return errString;
		}
		catch(Exception e)
		{
			BaseLogger.log("3",getUserInfo(),null,"Exception ::" +e.getMessage());
			errString = genericUtility.createErrorString(e);
			e.printStackTrace();
			try
			{
				// If the rollback fails, including on a null conn when getConnection threw, the
				// failure is only logged and the original exception is still rethrown.
				conn.rollback();
			}
			catch(Exception exe)
			{
				BaseLogger.log("3",getUserInfo(),null,"Exception while rollbacking222.......");
			}
			throw new ITMException(e); 	
		}
		finally
		{
			BaseLogger.log("3", getUserInfo(),null, "IN fINALLY AdvanceAmendmentConf confirm @#......>>[" + isLocalConn + "]");
			BaseLogger.log("3", getUserInfo(),null, "IN fINALLY AdvanceAmendmentConf confirm errString@#......>>[" + errString + "]");
			try	
			{
				// This block runs after every return above, so each early error string triggers a
				// rollback here.
				if(errString != null && errString.trim().length() > 0)
				{
					if(errString.indexOf("VTCONSUCF") > -1)
					{
						if(isLocalConn)
						{
							BaseLogger.log("3",getUserInfo(),null, "Transaction commited from AdvanceAmendmentConf::");				
							conn.commit();
						}
					}
					else
					{
						BaseLogger.log("3",getUserInfo(),null, "AdvanceAmendmentConf::CONNECTION Rollbacking..!!");				
						conn.rollback();
						BaseLogger.log("3",getUserInfo(),null, "AdvanceAmendmentConf::CONNECTION Rollbacked..!!");				
					}

				}

				if(rs != null)
				{
					rs.close(); rs = null;
				}   

				if(pstmt != null)
				{
					pstmt.close(); pstmt = null;			
				}   

				// Only a connection opened by this method is closed; a caller's connection stays
				// open.
				if(isLocalConn)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				BaseLogger.log("3", getUserInfo(), null, "Exception : " + e);
				e.printStackTrace();
				throw new ITMException( e );
			}
		}
	}
}
