/*
 * Turns a raw message from a device into the command object that handles it. The three-argument
 * createCommand first tries AES decryption with the given key. If that yields no command, it reads
 * the same bytes again as plain text. The four-argument form does the decoding, parses the text
 * into a CommandBean through ParseUtil, and picks a handler class by the bean's type string. If
 * decryption throws, the exception leaves createCommand and the plain-text retry does not run.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;

public class CommandDispatcher {

	public CommandDispatcher() {
	}

	public AbstractCommand createCommand(byte[] encodeJson, byte[] secretkey,
			boolean aesdecode, String ipKey) throws Exception {
		String  decodeJson=null;
		// Decryption is tried only with a 16-byte key, the AES-128 key length. Any other key, or a
		// null key, makes the bytes be read as text whatever aesdecode says.
		if(secretkey!=null&&secretkey.length==16){
			if(aesdecode){
				decodeJson=AESUtil.decrypt(encodeJson, secretkey);
			}else{
				// new String decodes with the platform default charset.
				decodeJson=new String(encodeJson);
			}
		}else{
			decodeJson=new String(encodeJson);
		}
		LogUtil.log(ipKey+" decodeJson==="+decodeJson);
		CommandBean command= ParseUtil.parseToCommand(decodeJson,secretkey,ipKey);
	
		if(command==null){
			return null;
		}else{
			LogUtil.log(" type:::" + command.getType()
					+ ",mac:" + command.getMac() + ",seq:"
					+ command.getSequence());
			// Type matching is exact and case-sensitive, so "Ack" falls through to null, while the
			// check for the literal "null" ignores case. Unknown types also return null.
			if (command.getType() != null
					&& !command.getType().toLowerCase().equals("null")) {
				if (command.getType().equals("keyngreq")) {
					LogUtil.log("zuwangtag create command:keyngreq");
					return new KeynGreqCommand(command);
				} else if (command.getType().equals("ecdh")) {
					LogUtil.log("zuwangtag create command:ecdh");
					return new ECDHCommand(command);
				} else if (command.getType().equals("dh")) {
					LogUtil.log("zuwangtag create command:dh");
					return new DHCommand(command);
				} else if (command.getType().equals("keepalive")) {
					LogUtil.log("zuwangtag create command:keepalive");
					return new KeepAliveCommand(command);
				} else if (command.getType().equals("dev_reg")) {
					LogUtil.log("zuwangtag create command:dev_reg");
					return new DevRegCommand(command);
				} else if (command.getType().equals("dev_report")) {
					LogUtil.log("zuwangtag create command:dev_report");
					return new DevReportCommand(command);
				} else if (command.getType().equals("status")) {
					LogUtil.log("zuwangtag create command:status");
					return new StatusCommand(command);
				} else if (command.getType().equals("ack")) {
					LogUtil.log("zuwangtag create command:ack");
					return new AckCommand(command);
				}

			}
		}
		return null;
	}

	public AbstractCommand createCommand(byte[] encodeJson, byte[] secretKey,
			String ipKey) throws Exception {
		AbstractCommand command = null;
		// These null checks only log; they do not return early.
		if (encodeJson != null && secretKey != null) {
			String log = ipKey + " msg size:" + encodeJson.length
					+ ",secret size:" + secretKey.length;
			LogUtil.log(log);
		}
		if (encodeJson == null) {
			LogUtil.log(ipKey + " msg is null ,can not decode!");
		}
		if (secretKey == null) {
			LogUtil.log(ipKey + " secretKey is null ,can not decode!");
		}
		// A null from the first pass, whether parsing failed or the type was unknown, triggers a
		// second pass that reads the same bytes as plain text. When the key is not 16 bytes, both
		// passes do the same work.
		command = createCommand(encodeJson, secretKey, true, ipKey);
		if (command == null) {
			LogUtil.log("AES decode failed .create Command again:do not AES decode");
			command = createCommand(encodeJson, secretKey, false, ipKey);
		}
		return command;
	}


}
