/*
 * Workflow callbacks for one supplier bank row, identified by supplier code and beneficiary bank
 * code. updateSupplierBank makes that row the supplier's active one in a single transaction. It
 * first sets ACTIVE_YN 'N' on the supplier's other bank rows, then marks the chosen row active,
 * confirmed and WF_STATUS 'S', committing only if exactly one row matched. updateOnReject sets
 * WF_STATUS 'R' on the row. Each method opens its own connection to the transaction database named
 * in userInfo and returns the update count as text, or a string beginning "#### Exception" on
 * failure.
 */
package ibase.webitm.ejb.fin.adv;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SupplierBankSaveWf 
{
	/**
	 * Returns "1" on success; on any failure it returns the exception text rather than throwing,
	 * so callers must test for the "#### Exception" prefix.
	 */
	public String updateSupplierBank(String userInfo, String suppCode, String bankCodeBen) 
	{
		PreparedStatement preparedStatement = null;
		Connection connection = null;
		ConnDriver connDriver = null;
		String sqlQuery = "";
		int count = 0;
		
		suppCode = E12GenericUtility.checkNull(suppCode);
		bankCodeBen = E12GenericUtility.checkNull(bankCodeBen);
		
		BaseLogger.log("3", null, null, "#### suppCode "+ suppCode + " #### bankCodeBen " + bankCodeBen);
		try
		{
			// The empty-argument check sits inside the try so it reaches the same catch and
			// returns the exception text; the connection is still null then, so nothing is rolled
			// back.
			if(suppCode.length() == 0 || bankCodeBen.length() == 0)
				throw new Exception("#### Exception :: updateSupplierBank : empty argument");
			
			
			sqlQuery = "UPDATE SUPPLIER_BANK SET ACTIVE_YN = ?, CONFIRMED = ?, WF_STATUS = ? " 
					+ "WHERE SUPP_CODE = ? AND BANK_CODE__BEN = ?";
			
			connDriver = new ConnDriver();
			
			// The transaction database name comes from the UserInfoBean built from the userInfo
			// string.
			UserInfoBean userInfoBean = new UserInfoBean(userInfo);
			String transDB = userInfoBean.getTransDB();
			
			connection = connDriver.getConnectDB(transDB);
			// Auto-commit is turned off so the deactivation and the update below commit or roll
			// back together.
			connection.setAutoCommit(false);
			
			// This step does not commit; its deactivations are committed together with the update
			// below, or rolled back if that update throws.
			updateExistingBankCodeBen(connection, suppCode, bankCodeBen);
			
			
			preparedStatement = connection.prepareStatement(sqlQuery);
			preparedStatement.setString(1, "Y");
			preparedStatement.setString(2, "Y");
			preparedStatement.setString(3, "S");
			preparedStatement.setString(4, suppCode);
			preparedStatement.setString(5, bankCodeBen);
			
			count = preparedStatement.executeUpdate();
			// Example: a count of 2 means the supplier and bank pair has duplicate rows, and 0
			// means no row exists; either way the exception sends control to the catch, whose
			// rollback also undoes the other rows' deactivation.
			if(count == 1)
			{
				connection.commit();
			}
			else if(count > 1)
			{
				throw new Exception("Exception in SupplierBankSaveWf : multiple records present");
			}
			else
			{
				throw new Exception("Exception in SupplierBankSaveWf : records not present");
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Rollback is attempted only when a connection was opened.
			if(connection != null)
			{
				try
				{
					connection.rollback();
				}
				catch (SQLException se)
				{
					se.printStackTrace();
				}
			}
			return "#### Exception "+e;
		}
		finally
		{
			try 
			{
				if(preparedStatement != null)
				{
					preparedStatement.close();
					preparedStatement = null;
				}
				
				if(connection != null)
				{
					connection.close();
					connection = null;
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}
		// This point is reached only after a commit of exactly one row, so the returned count is
		// always "1".
		System.out.println("#### UPDATE SUPPLIER_BANK COUNT " + count);
		return count + "";
	}
	
	
	/**
	 * Sets ACTIVE_YN='N' on every other bank row of the supplier. Errors are printed and
	 * rethrown unchecked, so the caller stops.
	 */
	private void updateExistingBankCodeBen(Connection connection, String suppCode, String bankCodeBen) 
	{
		String sqlQuery = "UPDATE SUPPLIER_BANK SET ACTIVE_YN = ? WHERE SUPP_CODE = ? AND BANK_CODE__BEN <> ?";
		PreparedStatement preparedStatement = null;
		int count = 0;
		
		try 
		{
			preparedStatement = connection.prepareStatement(sqlQuery);
			preparedStatement.setString(1, "N");
			preparedStatement.setString(2, suppCode);
			preparedStatement.setString(3, bankCodeBen);
			
			// A count of 0 is not an error: a supplier whose only bank row is the chosen one has
			// nothing to deactivate, and the <> condition always leaves the chosen row alone.
			count = preparedStatement.executeUpdate();
			
			BaseLogger.log("3", null, null, "#### No of existing records updated " + count);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally 
		{
			try 
			{
				if(preparedStatement != null)
				{
					preparedStatement.close();
					preparedStatement = null;
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	/**
	 * Blank or null arguments are rejected before any connection is opened. Unlike
	 * updateSupplierBank, a count other than 1 is not an error: it is returned as is, for example
	 * "0", with no commit made and no rollback on exception.
	 */
	public String updateOnReject(String userInfo, String suppCode, String bankCodeBen)
	{		

		PreparedStatement preparedStatement = null;
		Connection connection = null;
		ConnDriver connDriver = null;
		String sqlQuery = "";
		int count = 0;

		BaseLogger.log("3", null, null, "#### updateOnReject....");
		suppCode = E12GenericUtility.checkNull(suppCode);
		bankCodeBen = E12GenericUtility.checkNull(bankCodeBen);

		BaseLogger.log("3", null, null, "#### suppCode " + suppCode
				+ " #### bankCodeBen " + bankCodeBen);
		if (suppCode.length() == 0 || bankCodeBen.length() == 0)
		{
			Exception e = new Exception(
					"#### Exception :: updateOnReject : empty argument");
			e.printStackTrace();
			return "#### Exception " + e;
		}
		try {
			sqlQuery = "UPDATE SUPPLIER_BANK SET WF_STATUS = ? "
					+ " WHERE SUPP_CODE = ? AND BANK_CODE__BEN = ?";

			connDriver = new ConnDriver();

			UserInfoBean userInfoBean = new UserInfoBean(userInfo);
			String transDB = userInfoBean.getTransDB();

			connection = connDriver.getConnectDB(transDB);
			connection.setAutoCommit(false);

			preparedStatement = connection.prepareStatement(sqlQuery);
			preparedStatement.setString(1, "R");
			preparedStatement.setString(2, suppCode);
			preparedStatement.setString(3, bankCodeBen);

			count = preparedStatement.executeUpdate();
			if (count == 1) 
			{
				connection.commit();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "#### Exception updateOnReject " + e;
		} 
		finally 
		{
			try 
			{
				if (preparedStatement != null) 
				{
					preparedStatement.close();
					preparedStatement = null;
				}

				if (connection != null) 
				{
					connection.close();
					connection = null;
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
		}
		System.out.println("#### updated record " + count);
		return count + "";
	
	}
}
