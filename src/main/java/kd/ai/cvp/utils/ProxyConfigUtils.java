/*
 * Loads the vision-service proxy settings from the cvp_proxy_config bill and builds a
 * CvpProxyConfig from them. It picks the most recently modified record whose billno is
 * cvp_proxy_config, whose billstatus is C and whose isenable is true, and returns null when none
 * matches. The check helpers throw a KDBizException with code 40002 when a required field is blank
 * or of the wrong type.
 */
package kd.ai.cvp.utils;

import kd.ai.cvp.core.proxy.CvpProxyConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ProxyConfigUtils {

	
	public static CvpProxyConfig getCvpProxyConfig() {
		QFilter billStatusFilter = new QFilter("billstatus","=","C");
		QFilter enableFilter = new QFilter("isenable","=",true);
		QFilter numberFilter = new QFilter("billno","=","cvp_proxy_config");
		final String orderBy = "modifytime desc";
		DynamicObject[] proxyObjArr = BusinessDataServiceHelper.load(
				"cvp_proxy_config", 
				"id,billno,billstatus,isenable,schema,proxyhost,proxyport,"
						+ "username,pwd,connect_timeout,socket_timeout,version",
				new QFilter[] { numberFilter,billStatusFilter,enableFilter },
				orderBy);
		// 取最近修改的一条配置
		DynamicObject targetProxyObj = null;
		// The modifytime-descending order makes index 0 the latest matching record.
		if (proxyObjArr != null && proxyObjArr.length > 0) {
			targetProxyObj = proxyObjArr[0];
		}
		if(targetProxyObj != null) {
			boolean isEnable = checkBoolean(targetProxyObj.get("isenable"));
			String host = checkStringNull(targetProxyObj.getString("proxyhost"));
			// The port is stored as text and parsed at construction; a non-numeric value raises
			// NumberFormatException instead of the 40002 error.
			String port = checkStringNull(targetProxyObj.getString("proxyport"));
			String schema = checkStringNull(targetProxyObj.getString("schema"));
			// username and pwd are not checked and may be null or empty.
			String userName = targetProxyObj.getString("username");
			String pwd = targetProxyObj.getString("pwd");
			int connectTimeout = checkIntegerNull(targetProxyObj.getInt("connect_timeout"));
			int socketTimeout = checkIntegerNull(targetProxyObj.getInt("socket_timeout"));
			int version = checkIntegerNull(targetProxyObj.getInt("version"));

			return new CvpProxyConfig(isEnable,host,Integer.parseInt(port),
					schema,userName,pwd,connectTimeout,socketTimeout,version);
		}
		return null;
		
	}
	
	/**
	 * Only a Boolean true gives true; null or any other type gives false.
	 */
	private static boolean checkBoolean(Object b) {
		
		if(b instanceof Boolean 
				&& (Boolean)b) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Whitespace-only text is rejected, but an accepted value is returned untrimmed.
	 */
	private static String checkStringNull(Object str) {
		if(str instanceof String 
				&& !StringUtils.isEmpty(str.toString().trim()) ) {
			return str.toString();
		}
		throw new KDBizException(new ErrorCode("40002", 
				"视觉服务代理配置异常，请检查配置是否存在。"),new Object[] {});		
	} 
	
	/**
	 * Only an Integer passes; any other type, including null, raises the 40002 error.
	 */
	private static int checkIntegerNull(Object i) {
		if(i instanceof Integer) {
			return Integer.parseInt(i.toString());
		}
		throw new KDBizException(new ErrorCode("40002", 
				"视觉服务代理配置异常，请检查配置是否存在。"),new Object[] {});
		
	}
	
}
