/*
 * Answers a key negotiation request by replacing the bean's data with a keyngack JSON object that
 * echoes the MAC and sequence and names dh as the key mode. It also sets the bean's secret key to
 * Constant.KEY.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.util.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class KeynGreqCommand extends AbstractCommand {

	public KeynGreqCommand(CommandBean bean) {
		super(bean);
	}

	@Override
	public CommandBean execute() {
		// This string stays as the data only if building the JSON object below throws. In that
		// case the secret key is also left unchanged.
		bean.setData("dh");// 返回DH钥匙
		/**
		 * 返回结果为：{"type":"keyngack","mac":"设备mac","sequence":"客户端seq","keymode":"dh"}
		 */
		 JSONObject obj= null;
		try {
			obj = new JSONObject();
			obj.put("type", "keyngack");
			obj.put("mac", bean.getMac());
			obj.put("sequence", bean.getSequence());
			obj.put("keymode", "dh");
			bean.setData(obj);
			bean.setSecretKey(Constant.KEY);//不采用设备专用密钥，而采用通用密钥
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}

	/** 主方法，测试生成keyngack应答 */
	public static void main(String[] args) {
		
		CommandBean bean=new CommandBean();
		bean.setType("keyngreq");
		bean.setMac("1234567890");
		bean.setSequence(1l);
		KeynGreqCommand command=new KeynGreqCommand(bean);
		CommandBean req=command.execute();
		// After execute, getData holds the keyngack JSONObject, so toString yields the reply JSON.
		String json=req.getData().toString();
		LogUtil.log(json);
		
	}
}
