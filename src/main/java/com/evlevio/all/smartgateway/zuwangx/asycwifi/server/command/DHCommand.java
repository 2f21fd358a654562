/*
 * Answers a dh request by passing the bean's dh_p, dh_g and dh_key strings to SimDH.init. It keeps
 * the returned secret and public values, which are stored on the bean as byte arrays through
 * setSecretKey and setServerKey.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.util.SimDH;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONObject;

public class DHCommand extends AbstractCommand {

	public DHCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		try {
			String p = ((JSONObject) this.bean.getData()).getString("dh_p");
			String g = ((JSONObject) this.bean.getData()).getString("dh_g");
			String b = ((JSONObject) this.bean.getData()).getString("dh_key");
			Map<String, BigInteger> serverPair = null;
			boolean isok = false;
			BigInteger pub_int = null;
			BigInteger pri_int = null;
			BigInteger secret = null;
			int i=0;
			// Makes up to 10 attempts, 20 ms apart, until both the secret and the public value
			// pass SimDH.checkKeysLength. For example, a first try that fails and a second that
			// passes ends with i=2 and keeps the second pair.
			do{	
				serverPair = SimDH.init(p, g, b);
				isok=SimDH.checkKeysLength(serverPair.get(SimDH.LOCAL_SECRET_KEY))&&SimDH.checkKeysLength(serverPair.get(SimDH.LOCAL_PUBLIC_KEY));
				if(!isok){
					Thread.sleep(20);
					LogUtil.log("zuwangtag  key length error!! creating new key!!");
				}else{
					pub_int = serverPair.get(SimDH.LOCAL_PUBLIC_KEY);
					pri_int = serverPair.get(SimDH.LOCAL_PRIVATE_KEY);
					secret = serverPair.get(SimDH.LOCAL_SECRET_KEY);
				}
				i++;
			}while((!isok)&&i<10);
			
			// BigInteger.toByteArray gives two's-complement bytes, so a value with its top bit set
			// gains a leading zero byte. After 10 failed attempts, both keys on the bean are set
			// to null.
			if(isok){
				this.bean.setSecretKey(secret.toByteArray());
				this.bean.setServerKey(pub_int.toByteArray());
			}else{
				this.bean.setSecretKey(null);
				this.bean.setServerKey(null);
			}

		} catch (Exception e) {
			// Any exception leaves the bean's keys as they were. That includes a missing dh_*
			// field or data that is not a JSONObject.
			LogUtil.log("zuwangtag DHCommand exception:: "+ e.getLocalizedMessage());
			e.printStackTrace();
		}
		return bean;
	}

}
