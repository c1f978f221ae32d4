/*
 * Stand-in for the host platform's base bean: hands out database connections (ConnDriver),
 * keeps the caller's user information and offers the XML and xtraParams helpers.
 */
package ibase.webitm.ejb;

import java.sql.Connection;

import org.w3c.dom.Document;

import ibase.system.config.ConnDriver;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

public class ValidatorEJB {
	private UserInfoBean userInfo;

	public Connection getConnection() throws ITMException {
		try {
			return new ConnDriver().getConnectDB(getUserInfo() == null ? "DriverITM" : getUserInfo().getTransDB());
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}

	public UserInfoBean getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfoBean userInfo) {
		this.userInfo = userInfo;
	}

	public String getValueFromXTRA_PARAMS(String xtraParams, String key) {
		return new E12GenericUtility().getValueFromXTRA_PARAMS(xtraParams, key);
	}

	public Document parseString(String xml) throws Exception {
		return new E12GenericUtility().parseString(xml);
	}
}
