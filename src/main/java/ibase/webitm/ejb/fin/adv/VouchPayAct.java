package ibase.webitm.ejb.fin.adv;

import java.sql.Connection;

import javax.ejb.Stateless;

import ibase.webitm.ejb.ActionHandlerEJB;
import ibase.webitm.utility.ITMException;

/**
 * Pays a voucher of the given type on the caller's connection.
 */
@Stateless
public class VouchPayAct extends ActionHandlerEJB {
	public String actionPay(String tranId, String xtraParams, String tranType, boolean isPreview, Connection conn) throws ITMException { throw new UnsupportedOperationException("TODO-GAP"); }
}
