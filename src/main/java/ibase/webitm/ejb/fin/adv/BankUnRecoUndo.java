/*
 * Undoes a bank reconciliation for one BANKTRAN_LOG transaction: each BANKRECO_TRACE link between
 * that log entry and a BANK_STATEMENT line is deleted and its amount is taken back off the
 * statement line, then the log entry's AMT_ADJ is reset to 0 with status E. The two confirm
 * overloads and the three-argument actionHandler all pass the transaction id and extra parameters
 * to the private undo routine, which does the work. The undo runs on one connection with
 * auto-commit off, so its changes are committed together at the end or rolled back on the failures
 * it checks. The result is a message looked up by outcome code through ITMDBAccessEJB, or the SQL
 * error text when a SQLException occurs.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.ejb.ITMDBAccessEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.ejb.Stateless;

@Stateless
public class BankUnRecoUndo extends ActionHandlerEJB implements BankUnRecoUndoLocal,BankUnRecoUndoRemote
{
	public String actionHandler() throws RemoteException,ITMException
	{
		//this will do nothing
		return "";
	}

	/**
	 * componentName and forcedFlag are ignored; the undo result is returned unchanged, and any
	 * exception escaping it, including an ITMException, is logged and wrapped in a new
	 * ITMException.
	 */
	public String confirm(String componentName,String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException
	{
		BaseLogger.log("3", getUserInfo(),null, "Calling confirm......... from BankUnRecoEJB");
		String errString = "";
		try
		{
			BaseLogger.log("3", getUserInfo(),null,"Tran Id :"+ tranID);
			
			errString = actionUndo(tranID, xtraParams);
		
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(),null,"Exception :BankUnReco :confirm():" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}
	
	/**
	 * Behaves the same as the four-argument confirm, minus the component name.
	 */
	public String confirm(String tranID, String xtraParams, String forcedFlag) throws RemoteException,ITMException
	{
		BaseLogger.log("3", getUserInfo(),null, "Calling confirm......... from BankUnRecoEJB");
		String errString = "";
		try
		{
			BaseLogger.log("3", getUserInfo(),null,"Tran Id :"+ tranID);
			
			errString = actionUndo(tranID, xtraParams);
		
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(),null,"Exception :BankUnReco :confirm():" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}
	
	public String actionHandler(String tranID,String xtraParams, String forcedFlag)throws RemoteException, ITMException
	{
		BaseLogger.log("3", getUserInfo(),null, "Calling actionHandler from BankUnRecoEJB");
		String errString = "";
		try
		{
			BaseLogger.log("3", getUserInfo(),null,"Tran Id :"+ tranID);
			
			errString = actionUndo(tranID, xtraParams);
		
		}
		catch(Exception e)
		{
			BaseLogger.log("3", getUserInfo(),null,"Exception :BankUnReco :actionHandler(String xmlString):" + e.getMessage() + ":");
			e.printStackTrace();
			throw new ITMException(e);
		}
		return errString;
	}
	
	/**
	 * Outcome codes: VTBCONF when the log entry has no positive AMT_ADJ, VTSUCC1 when it has no
	 * trace rows, VTSUCC after the commit, or a failure code after a rollback; each is turned into
	 * a message before returning.
	 */
	private String actionUndo(String tranID, String xtraParams) throws RemoteException, ITMException
	{
		double amtAdj = 0.0, amt = 0.0, baseAmount = 0.0, stmtAmtAdj = 0.0;
		int rowsDelete = 0, rowsUpdate = 0, rows = 0;
		String sql = "", sql1 = "", sql2 = "", tranIdStat = "",errCode="", autoEntry = "", stat = "", errString = "";
		PreparedStatement pstmt = null, pstmt1 = null;
		Connection conn = null;
		ResultSet rs = null, rs1 = null;
		PreparedStatement stmt = null, stmt1 = null;
		ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();
		new ConnDriver();
		
		try
		{
			conn = getConnection();
			// With auto-commit off, the trace deletes, statement changes and log reset form one
			// transaction, so a rollback after a failure also undoes the earlier traces handled in
			// this call.
			conn.setAutoCommit(false);
		}
		catch (Exception e)
		{
		}
		try
		{
			BaseLogger.log("3", getUserInfo(),null,"tranId :="+tranID);
			sql = "SELECT AMT_ADJ FROM BANKTRAN_LOG WHERE TRAN_ID = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tranID);
			rs = stmt.executeQuery();
			// A missing log row leaves amtAdj at 0 and takes the same VTBCONF path as a zero or
			// negative adjustment.
			if(rs.next())
			{
				amtAdj = rs.getDouble(1);//BankTranLog Amount Adjusted
				BaseLogger.log("3", getUserInfo(),null,"amtAdj :" + amtAdj);
			}
			if (amtAdj > 0)
			{
				//Using Select Query for Reading Tran Id And Amount Values
				sql = "SELECT TRAN_ID__STAT, AMOUNT FROM  BANKRECO_TRACE WHERE TRAN_ID__LOG = ?";//Select
				BaseLogger.log("3", getUserInfo(),null,"The sql of Select Query :"+ sql);
				stmt.close();
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, tranID);
				rs = stmt.executeQuery();
				// The do-while processes the row already fetched by this test first; with no rows
				// the code sets VTSUCC1 and neither touches the log nor commits.
				if(rs.next())
				{
					do
					{
						tranIdStat = rs.getString(1);//BankReco trace tran id status
						amt = rs.getDouble(2);//BankReco trace Amount
						
						BaseLogger.log("3", getUserInfo(),null,"tranID using delete :" + tranID +"\n tranIdStat using delete :"+tranIdStat);
						
						// Matching both ids removes only this one link; if nothing is deleted, all
						// work so far is rolled back and the loop stops with VTDELF.
						sql1 = "DELETE FROM BANKRECO_TRACE WHERE TRAN_ID__LOG = ?" + " AND TRAN_ID__STAT = ?"; //Delete
						stmt1 = conn.prepareStatement(sql1);
						stmt1.setString(1, tranID);
						stmt1.setString(2, tranIdStat);
						rowsDelete = stmt1.executeUpdate();
						BaseLogger.log("3", getUserInfo(),null,"The sql of Delete Query :"+ sql1);
						BaseLogger.log("3", getUserInfo(),null,"Rows Deleted ::" + rowsDelete);
						if(rowsDelete == 0)
						{
							conn.rollback();
							errCode = "VTDELF";//Deletion of records from Bankreco_Trace table failed
							break;
						}
											
						stmt1.close();
						stmt1 = null;
						
						sql1 = "SELECT AMOUNT, AUTO_ENTRY, AMT_ADJ FROM BANK_STATEMENT WHERE TRAN_ID = ?"; //Select
						BaseLogger.log("3", getUserInfo(),null,"The sql of Select Query:"+ sql1);
						stmt1 = conn.prepareStatement(sql1);
						stmt1.setString(1, tranIdStat);
						rs1 = stmt1.executeQuery();
						// A trace whose statement line no longer exists aborts the whole undo with
						// a rollback and VTRECNF.
						if (!rs1.next())
						{
							conn.rollback();
							errCode = "VTRECNF";//Record not found in Bank_Statement 
							break;
						}
							
						baseAmount = rs1.getDouble(1);//Bank Statement Amount 
						autoEntry = rs1.getString(2);//Bank Statement Automatic entry  
						stmtAmtAdj = rs1.getDouble(3);//Bank Statement Amount Adjusted
						stmt1.close();
						stmt1 = null;
						
						BaseLogger.log("3", getUserInfo(),null,"autoEntry :" + autoEntry);
						
						// A null AUTO_ENTRY is handled as a manual line.
						if (autoEntry == null)
						{
							autoEntry = "N";
						}
						BaseLogger.log("3", getUserInfo(),null,"autoEntry :" + autoEntry);
						// Manual line: only AMT_ADJ is reduced. Status is E when the trace amount
						// equals the statement amount or AMT_ADJ comes back to 0, otherwise P. For
						// example, amount 500, AMT_ADJ 500 and trace 200 leave AMT_ADJ 300, status P.
						if (autoEntry.equalsIgnoreCase("N"))
						{
							BaseLogger.log("3", getUserInfo(),null,"baseAmount :" + baseAmount);
							BaseLogger.log("3", getUserInfo(),null,"amt :" + amt);
							if(baseAmount == amt || stmtAmtAdj == amt)
								stat = "E";
							else
								stat = "P";
							BaseLogger.log("3", getUserInfo(),null,"Date :"+ new Date(System.currentTimeMillis()));
							sql2 = "UPDATE BANK_STATEMENT SET AMT_ADJ = AMT_ADJ - ?, STATUS =?, status_date = ? WHERE TRAN_ID = ?"; //Update
							pstmt = conn.prepareStatement(sql2);
							pstmt.setDouble(1, amt);
							pstmt.setString(2, stat);
							pstmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
							pstmt.setString(4,tranIdStat);
							rowsUpdate = pstmt.executeUpdate();
							if(rowsUpdate < 1)
							{
								conn.rollback();
							}
							else
							{
								BaseLogger.log("3", getUserInfo(),null,"Update SQl ::" + sql2);
								BaseLogger.log("3", getUserInfo(),null,"Rows Updated ::" + rowsUpdate);
							}
							pstmt.close();
							pstmt = null;
								
						}
						else
						{
							// For automatic lines, a trace covering the whole statement amount
							// deletes the line; otherwise both AMOUNT and AMT_ADJ drop by the
							// trace amount, e.g. amount 1000 with trace 400 leaves amount 600.
							BaseLogger.log("3", getUserInfo(),null,"baseAmount :" + baseAmount);
							BaseLogger.log("3", getUserInfo(),null,"amt :" + amt);
							if (baseAmount == amt)
							{
								sql2 = "DELETE FROM BANK_STATEMENT WHERE TRAN_ID =?"; //Delete
								BaseLogger.log("3", getUserInfo(),null,"The sql of Delete Query:"+ sql2);
								stmt1 = conn.prepareStatement(sql2);
								stmt1.setString(1, tranIdStat);
								rowsUpdate = stmt1.executeUpdate();
								stmt1.close();
								stmt1 = null;
								BaseLogger.log("3", getUserInfo(),null,"Delete Sql ::" + sql2);
								BaseLogger.log("3", getUserInfo(),null,"Rows Deleted ::" + rowsUpdate);
								if(rowsUpdate == 0)
								{
									conn.rollback();
									errCode = "VTFAILD";//Failed to delete records from Bank_Statement for Tran Id
									break;
								}
							}
							else
							{
								// Reducing both columns by the same amount keeps AMOUNT minus
								// AMT_ADJ unchanged.
								sql2 = "UPDATE BANK_STATEMENT SET AMT_ADJ = AMT_ADJ - ?, AMOUNT = AMOUNT - ? WHERE TRAN_ID =? "; //Update
								pstmt = conn.prepareStatement(sql2);
								pstmt.setDouble(1,amt);
								pstmt.setDouble(2, amt);
								pstmt.setString(3, tranIdStat);
								rowsUpdate = pstmt.executeUpdate();
								pstmt.close();
								pstmt = null;
								BaseLogger.log("3", getUserInfo(),null,"The sql of Update Query:"+ sql2);
								
								BaseLogger.log("3", getUserInfo(),null,"Rows Updated ::" + rowsUpdate);
								if(rowsUpdate == 0)
								{
									conn.rollback();
									errCode = "VTUPFAIL";//Failed to update Amt_Adj in Bank_Statement for Tran ID
									break;
								}
								
							}
						}
					}
					while(rs.next());
				}
				else
				{
					errCode = "VTSUCC1";
				}
				// Closing the statement also closes the trace result set it produced.
				stmt.close();
				stmt = null;
				// Only an empty code reaches the log update: every break above set a failure code
				// after rolling back, and the no-trace case set VTSUCC1.
				if(errCode.equals(""))
				{
					// The log adjustment is set straight to 0 rather than reduced by the trace
					// amounts.
					sql1 = "UPDATE BANKTRAN_LOG SET AMT_ADJ = 0, STATUS = 'E' WHERE TRAN_ID =?"; //Update
					stmt = conn.prepareStatement(sql1);
					stmt.setString(1, tranID);
					rows = stmt.executeUpdate();
					stmt.close();
					stmt = null;
					BaseLogger.log("3", getUserInfo(),null,"The sql of Update Query:"+ sql1);
					BaseLogger.log("3", getUserInfo(),null,"Rows Updated :"+rows);
					if(rows == 0)
					{						
						conn.rollback();
						errCode = "VTUPDFAL";//Failed to updated amt_adj in Banktran_Log And status 
					}
					else
					{
						// This is the only commit, so changes persist only when the log row was
						// updated too.
						conn.commit();
						errCode = "VTSUCC";//Unrecon is successfully saved
					}
				}
			}
			else
			{
				errCode = "VTBCONF";//Unrecon is not Possible
			}
			
			BaseLogger.log("3", getUserInfo(),null,"errCode: " +errCode);
			
			// Each branch above leaves a non-empty code, so a message is looked up on every path
			// that reaches here.
			if(errCode != null && errCode.trim().length() > 0)
			{
				errString = itmDBAccessEJB.getErrorString("", errCode, "");
				BaseLogger.log("3", getUserInfo(),null,"errString: " + errString);
			}
		}
		catch(SQLException se)
		{
			// A SQL failure rolls back and returns the driver's message as the result instead of
			// throwing.
			try
			{
				if(conn != null)
				{
					conn.rollback();
				}
			}
			catch(SQLException re)
			{
			}
			BaseLogger.log("3", getUserInfo(),null,"SQLException[] :[BankUnRecoUndoEJB][actionUndo()][Delete / Update Query Failed]:: "+ se.getMessage());
			se.printStackTrace();
			errString=se.getMessage();
			return errString;
		}
		catch(Exception e)
		{
			// Non-SQL exceptions are rethrown as ITMException, which the public entry points wrap
			// again.
			e.printStackTrace();
			errString = e.getMessage();
			throw new ITMException(e);
		}
		finally
		{
			// Runs on every exit, including the early return from the SQL handler; close failures
			// are swallowed.
			try
			{
				BaseLogger.log("3", getUserInfo(),null,"Closing Connection......");
				if(conn != null)
				{
					conn.close();
					conn = null;
				}
				if(stmt != null)
				{
					stmt.close();
					stmt = null;
				}
				if(stmt1 != null)
				{
					stmt1.close();
					stmt1 = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				if(rs1 != null)
				{
					rs1.close();
					rs1 = null;
				}
			}
			catch(SQLException e)
			{
			}
		}
		BaseLogger.log("3", getUserInfo(),null,"errString: " + errString);
		return errString;
	}
}
