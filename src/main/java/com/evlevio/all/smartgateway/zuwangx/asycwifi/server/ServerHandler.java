/*
 * Serves device connections one at a time over a framed TCP protocol: run takes a socket (from the
 * constructor or Activator's queue), registers this handler in Activator.handlermap, reads frames
 * with readBytes and passes each body to process. process enforces a handshake order kept in
 * nextCmd (keyngreq, then dh, then dev_reg), keeps the agreed secret here and in
 * Activator.secretMap, and replies in plain JSON during the handshake and in AES-encrypted JSON
 * afterwards. Other threads push cfg messages through sendMsg, which numbers them from
 * Activator.seqs, and can end a connection with close or checktimeout. run's finally repeats that
 * cleanup and then waits for the next socket, so one handler serves many connections in turn.
 */
package com.evlevio.all.smartgateway.zuwangx.asycwifi.server;

import com.evlevio.all.smartgateway.zuwangx.Activator;
import com.evlevio.all.smartgateway.zuwangx.LogUtil;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.CommandBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.AbstractCommand;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.command.CommandDispatcher;
import com.evlevio.all.smartgateway.zuwangx.util.AESUtil;
import com.evlevio.all.smartgateway.zuwangx.util.Base64;
import com.evlevio.all.smartgateway.zuwangx.util.Constant;
import com.evlevio.all.smartgateway.zuwangx.util.ParseUtil;
import com.evlevio.all.smartgateway.zuwangx.util.SocketUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHandler implements Runnable {
	//线程名称
	private String name="";
	//消息头的长度
	private int headlength = 8;
	//是否首次发送给客户端
	private Boolean firstSend = null;
	
	/**
	 * Frame type the handshake expects next; it is reset to keyngreq for each socket, and the
	 * empty string means registration is done and any type except dh or keyngreq is accepted.
	 */
	private String nextCmd = "keyngreq";
	/**
	 * Current connection, or null while the thread waits for one; it is set by the first
	 * constructor or taken from Activator.getSocket in run.
	 */
	private Socket socket;
	/**
	 * Device MAC, set only by dev_reg and used on teardown to remove this device from deviceMap
	 * and secretKeyMap.
	 */
	private String mac;
	//the inputStream of client socket
	private BufferedInputStream br = null;
	//正在连接的客户端的线程id
	private int index = 0;
	//服务器与客户端通信密钥
	private byte[] secret = null;
	//用来获取Command对象的命令分发器对象
	private CommandDispatcher dispatcher = new CommandDispatcher();
	//封装应答json数据的对象
	private JSONObject resp = null;
	//这里取决于协议中服务器应答客户端的数据的json格式
	private String ackJson = null;
	/**
	 * Reply bytes for the current frame: plain JSON during keyngreq, dh and ecdh, AES ciphertext
	 * for later types, and null when nothing is to be sent.
	 */
	private byte[] result = null;
	//解析得到的命令的实体类
	private CommandBean bean = null;
	
	private DataOutputStream out=null;
	private DataInputStream input = null;
	/**
	 * Key of the form host:port shared by handlermap, secretMap, seqs, wifiInfoMap and
	 * wifiStatusMap for this connection.
	 */
	private String ipKey = null;
	
	//最近收包时间
	private long lasttime = System.currentTimeMillis();

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Null until a dh or ecdh frame succeeds on the current socket, because run clears it for each
	 * new connection.
	 */
	public byte[] getSecret() {
		return secret;
	}
	
	/**
	 * Starts Activator's task if it is not running; run later sees socket as non-null and serves
	 * this connection before polling the queue.
	 */
	public ServerHandler(Socket socket) {
		this.socket = socket;
		if(!Activator.getWifiTaskStatus()){
			Activator.startTask();
		}
		ipKey = socket.getInetAddress().getHostAddress() + ":"
				+ socket.getPort();
		try {
			this.socket.setReuseAddress(true);
			this.socket.setSoLinger(true, 1); 
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Worker form with no socket, so run polls Activator's queue for its first connection.
	 */
	public ServerHandler(String name, int index) {
		this.name = name;
		this.index = index;
	}
	
	@Override
	public void run() {
		try {
			// Each pass serves one connection end to end; exceptions are caught per pass so the
			// thread moves on to the next socket instead of dying.
			while(true) {
				if(!Activator.canthreadrun) {
					return;				
				}
				try {
					// Cleared so the finally block cannot remove another connection's entries if
					// no socket is obtained.
					ipKey = null;
					LogUtil.log(name+" thread need a socket,wait...");
					while(true) {
						if(socket!=null) {
							ipKey = socket.getInetAddress().getHostAddress()+ ":"+ socket.getPort();
							// Registering here lets process find this handler for dev_reg
							// follow-ups and lets other threads call sendMsg on it.
							Activator.handlermap.put(ipKey, this);
							LogUtil.log(name+" thread poll a socket!!!! "+ipKey+",socket linked queue have "+Activator.sockets.size());
							// Per-connection state is reset so a new device must run the full
							// handshake again.
							secret = null;
			    			firstSend = null;
			    			nextCmd = "keyngreq";
							break;
						}
						// Sleeps up to a second when the queue is empty; the null check at the
						// loop top keeps polling until a socket arrives.
						if(Activator.sockets.isEmpty()) {
							synchronized(this) {
								this.wait(1000);
							}
						}
						socket = Activator.getSocket();
					}
					// A read blocked for more than 20 s throws SocketTimeoutException, an
					// IOException, which ends this connection; checktimeout uses the same 20000 ms
					// limit.
					socket.setSoTimeout(20000);
					socket.setReuseAddress(true);
					out=new DataOutputStream(socket.getOutputStream());
					lasttime = System.currentTimeMillis();
					// Ends when Activator.canthreadrun turns false, and the finally below still
					// runs.
					while(Activator.canthreadrun) {
						synchronized(this) {
							this.wait(200);
						}
						//读取客户端发送的消息
						input = new DataInputStream(socket.getInputStream());
						// Only the first stream wrapper is used, because readBytes keeps reading
						// through br once it exists.
						byte[] clientInputStr = readBytes(input);
						LogUtil.log(name+" "+ipKey+" received msg!!");
						LogUtil.log("sockets size "+Activator.sockets.size()+"handlermap size: "+Activator.handlermap.size());
						lasttime = System.currentTimeMillis();
						// Null means an empty read or a bad header tag; the frame is dropped but
						// the connection stays open.
						if(clientInputStr != null){
							process(clientInputStr);
							LogUtil.log(name+" "+ipKey+" process !!!");
						}
					}
					LogUtil.log(name+" out socket while!");
				}catch (IOException e) {
					LogUtil.log(name+" close socket :"+ipKey);
					continue;
				} catch (Exception e) {
					LogUtil.log(name+" close socket :"+ipKey);
					LogUtil.log(name+" server  Exception : "+e.getMessage());
					continue;
				} finally {
					try {
						Activator.handlermap.remove(ipKey);
						if(mac!=null) {
						Activator.deviceMap.remove(mac);
						Activator.secretKeyMap.remove(mac);
						}
						Activator.secretMap.remove(ipKey);
						Activator.seqs.remove(ipKey);
						if(socket!=null) {
							socket.close();
						}
						if(out!=null){
							out.close();
						}
						if(input!=null) {
							input.close();
						}
					} catch (IOException e) {
						LogUtil.log(name+" close socket "+ipKey+" error:" + e.getMessage());
					} finally {
						ipKey = null;
						mac = null;
						br = null;
						out=null;
						input=null;
						socket = null;
					}
				}
			}
		} catch (Exception e) {
			//出现未处理的异常时结束线程
		}
	}
	
	/**
	 * Meant to be called from another thread: if lasttime is 1000 and the time is now 21500, the
	 * gap of 20500 exceeds 20000 and close() runs. Closing the socket makes run's blocked read
	 * throw, so run's finally then finishes the cleanup.
	 */
	public void checktimeout() {
		long tmp = System.currentTimeMillis()-lasttime;
		if(socket!=null&&tmp>20000) {
			try {
				LogUtil.log("socket time out close socket , mac is  "+mac);
				close();
			} catch (Exception e) {
				LogUtil.log("timeout close error!!  "+ipKey);
			}
		}
	}

	/**
	 * Reads one frame: an 8-byte header whose first four bytes must equal Constant.MSG_HEAD and
	 * whose last four give the body length, then exactly that many body bytes. It throws
	 * IOException when the stream ends partway through.
	 */
	private byte[] readBytes(InputStream in) throws Exception {
		byte[] receive_body_byte = null; //初始化body字节数组
		// One buffer per connection: bytes it has read ahead belong to the next frame.
		if(br == null) {
			br = new BufferedInputStream(in);
		}
		//创建消息头缓存区
		byte[] encry_byte = new byte[headlength];
		int sizeHead=0;
		
		while(true) {
			// Reads only into the unfilled part of the header, because a single read may return
			// fewer than 8 bytes.
			int n = br.read(encry_byte,sizeHead,headlength-sizeHead);
			if(n == -1){
				throw new IOException(
						"Client active disconnect error!!!!!!!!!! ");
			}
			sizeHead += n;
			// Possible only when the first read returns 0 bytes; run treats the null as a skipped
			// frame.
			if(sizeHead ==0) {
				return null;
			}
			if(sizeHead>=headlength) {
				break;
			}else {
				continue;
			}
		}
		LogUtil.log("read msg length:"+sizeHead);
		StringBuilder packlength = new StringBuilder("");
		
		if (!checkHead(encry_byte)) {
			LogUtil.log(" error head tag!!!");
			return null;
		}

		// 得到数据的总字节数
		
		for (int i = 4; i < sizeHead; i++) {
			packlength.append(ParseUtil.byteToHex(encry_byte[i]));
		}
		
		// Bytes 4 to 7 are joined as hex text and parsed base 16; text above 7FFFFFFF makes
		// parseInt throw NumberFormatException, which run handles by closing the connection.
		int receiveSize = Integer.parseInt(packlength.toString(), 16);

		// 解析编码规则来读取不定长度的数据直到缓冲区结束 
		// 按实际收到的数据逐块读取，缓冲区随数据增长
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(receiveSize, 8192));
		// With a length of 20000 the chunk holds 8192 bytes, so reads take at most 8192, 8192 and
		// then 3616 bytes; a length of 0 skips the loop and returns an empty array.
		byte[] chunk = new byte[Math.min(receiveSize, 8192)];
		int size = 0;
		while(size < receiveSize) {
			int n = br.read(chunk, 0, Math.min(chunk.length, receiveSize-size));
			
			LogUtil.log(name+" "+ipKey+" size===="+sizeHead);
			if(n == -1){
				throw new IOException(
						"Client active disconnect error!!!!!!!!!! ");
			}
			body.write(chunk, 0, n);
			size += n;
		}
		receive_body_byte = body.toByteArray();
		LogUtil.log("read msg length:"+size);
		return receive_body_byte;
	}
	
	//从字节数组的第9个字节截取后面的字节数组
	public static byte[] cutOutByte (byte[] b, int j){
		// Returns b[8] to b[j-1]; for j = 20 that is 12 bytes, and j must be from 8 to b.length or
		// the array access fails.
		byte[] bjq=new byte[j-8];
		for(int i=0; i<bjq.length; i++){
			bjq[i]=b[i+8];
		}	
		return bjq;
	}
	
	/**
	 * Needs header and MSG_HEAD to hold at least four bytes each.
	 */
	public static boolean checkHead(byte[] header) {
		for(int i=0;i<4;i++) {
			if(header[i]!=Constant.MSG_HEAD[i]) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Runs one frame through the handshake state machine in nextCmd, sends any reply on out, and
	 * after dev_reg pushes stored Wi-Fi settings. All exceptions are logged and swallowed, so a
	 * bad frame never ends the read loop.
	 */
	public void process(byte[] message) {
		LogUtil.log(name+" "+ipKey+" begin process!");
		AbstractCommand command = null;
		try {
			// The current secret is passed along, null until the dh or ecdh step has run.
			command = dispatcher.createCommand(message, secret,ipKey);
			if(command == null) {
				LogUtil.log(name+" "+ipKey+" receive msg can't cover to command bean!!");
				LogUtil.log("end process!");
				return;
			}
			bean = command.execute();
			
			LogUtil.log(name+" "+ipKey+" need cmd:"+nextCmd+",and receive:"+bean.getType());
			// While a specific type is expected, any other type closes the connection; after
			// registration nextCmd is empty and this check passes.
			if(!nextCmd.equals("ack")&&!nextCmd.equals("")&&!nextCmd.equals(bean.getType())) {
				LogUtil.log(name+" "+ipKey+" type error !!!!!!");
				close();
				return;
			}
			// Once registered, a repeated key exchange is refused by closing the connection.
			if(nextCmd.equals("")&&(bean.getType().equals("dh")||bean.getType().equals("keyngreq"))) {
				LogUtil.log(name+" "+ipKey+" type error 22222222");
				close();
				return;
			}
			
			// Cleared so a type with no reply does not resend the previous frame's bytes.
			ackJson = null;
			result = null;
			//如果解析得到密钥等命令请求，继续执行，发送给客户端密钥
			if (command.getBean().getType().equals("keyngreq")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				// Replied in plain text, because no key exists yet.
				JSONObject json = ParseUtil.toJsonObject("keyngack", bean.getSequence(), bean.getMac(), null);
				//调用工具类中的方法返回客户端所需的json数据对象，然后将json数据对象转化成String对象
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process process...");
				ackJson = json.toString();
				LogUtil.log("ackjson==="+ackJson);
				result = ackJson.getBytes();
				nextCmd = "dh";
			} else if(command.getBean().getType().equals("ecdh")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				byte[] serverKey = command.getBean().getServerKey();
				// This key replaces any earlier one and is used to encrypt every later reply.
				secret = command.getBean().getSecretKey();
				String encodeServerKey = Base64.encode(serverKey);
				
				JSONObject data = new JSONObject();
				try {
					data.put("ecdh_key", encodeServerKey);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The local ipKey is built the same way as the field, so secretMap is keyed the
				// same as the other maps.
				int port = socket.getPort();
				String ipKey = socket.getInetAddress().getHostAddress()+":"+port;
				Activator.secretMap.put(ipKey,secret);

				resp = ParseUtil.toJsonObject("ecdh", bean.getSequence(), bean.getMac(), data);

				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process process...");
				ackJson = ParseUtil.formatToString(resp);
				result = ackJson.getBytes();
			} else if (command.getBean().getType().equals("dh")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				byte[] serverKey = command.getBean().getServerKey();
				secret = command.getBean().getSecretKey();
				// With a null secret the connection is closed and result stays null, so the send
				// below is skipped.
				if(secret == null){
					LogUtil.log(name+" "+ipKey+" create server dh public key failed!!");
					close();
				}else{
					JSONObject data = new JSONObject();
					try {
						data.put("dh_key", Base64.encode(serverKey));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String ipKey = socket.getInetAddress().getHostAddress()
							+ ":" + socket.getPort();
					Activator.secretMap.put(ipKey, secret);
					resp = ParseUtil.toJsonObject("dh", bean.getSequence(), bean.getMac(), data);

					LogUtil.log(name+" "+ipKey+" "+
							command.getBean().getType() + " process process...");
					ackJson = ParseUtil.formatToString(resp);
					result = ackJson.getBytes();
					//下次接收命令必须为dev_reg
					nextCmd = "dev_reg";
				}
			} else if (command.getBean().getType().equals("keepalive")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				resp = ParseUtil.toJsonObject("ack", bean.getSequence(), bean.getMac(), null);
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process process...");
				ackJson = ParseUtil.formatToString(resp);
				result = AESUtil.encrypt(secret, ackJson);
			} else if(command.getBean().getType().equals("dev_reg")){
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				resp = ParseUtil.toJsonObject("ack", bean.getSequence(), bean.getMac(), null);
				//调用工具类中的方法返回客户端所需的json数据对象，然后将json数据对象转化成String对象

				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process process...");
				ackJson = ParseUtil.formatToString(resp);
				result = AESUtil.encrypt(secret, ackJson);
				// Registration ends the handshake, and from now on any type except dh or keyngreq
				// is allowed.
				nextCmd = "";
				if(this.firstSend==null){
					this.firstSend = true;
				}
				if(command.getBean().getType().equals("dev_reg")){
				// Stored so that close and run's finally can remove this device's deviceMap and
				// secretKeyMap entries.
				this.mac = command.getBean().getMac();
				}

			} else if(command.getBean().getType().equals("dev_report")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				resp = ParseUtil.toJsonObject("ack", bean.getSequence(), bean.getMac(), null);
				//调用工具类中的方法返回客户端所需的json数据对象，然后将json数据对象转化成String对象

				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process process...");
				ackJson = ParseUtil.formatToString(resp);
				result = AESUtil.encrypt(secret, ackJson);
				nextCmd = "";
			} else if (command.getBean().getType().equals("ack")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				nextCmd = "";
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process end");
				return;
			} else if (command.getBean().getType().equals("status")) {
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process start");
				nextCmd="";
				LogUtil.log(name+" "+ipKey+" "+
						command.getBean().getType() + " process end");
				return;
			}
			if(secret!=null){
				LogUtil.log(name+" "+ipKey+" encode secret: ****");
			}
			LogUtil.log(name+" "+ipKey+" "+
					command.getBean().getType() + " process end");
			// Result is null after a failed dh or for a type no branch handles, so nothing is
			// sent.
			if(result != null) {
				LogUtil.log(name+" "+ipKey+" send msg:"+ackJson);
				SocketUtil.send(out, result);
			}

			// After the dev_reg ack, pushes any stored Wi-Fi configuration and status for this
			// host:port as cfg messages.
			if(command.getBean().getType().equals("dev_reg")){
				if(Activator.wifiInfoMap.get(ipKey)!=null) {
					JSONObject wifiInfo = Activator.wifiInfoMap.get(ipKey);
					if(wifiInfo!=null) {
						JSONObject newjsonob;
						try {
							// The JSON gets sequence 1 and seqs then holds 2; sendMsg reads 2,
							// raises it to 3, overwrites the sequence with 3 and stores 3.
							long seq = 1;
							newjsonob = new JSONObject(wifiInfo.toString());
							newjsonob.put("type", "cfg");
							newjsonob.put("sequence", seq++);
							Activator.seqs.put(ipKey, seq);
							// This is the handler that run registered under this ipKey, so the
							// message goes out on this connection encrypted with its secret.
							ServerHandler handler = Activator.handlermap.get(ipKey);
							handler.sendMsg(newjsonob.toString().getBytes());
						} catch (Exception e) {
							LogUtil.log(e.getMessage());
						}
					}
					if(wifiInfo!=null) {
						JSONObject newjsonob;
						try {
							long seq = 1;
							JSONObject wifiStatus = Activator.wifiStatusMap.get(ipKey);
							if(wifiStatus!=null) {
								newjsonob = new JSONObject(wifiStatus.toString());
								newjsonob.put("type", "cfg");
								newjsonob.put("sequence", seq++);
								// This second message bypasses sendMsg: it is sent with sequence
								// 1, seqs is not updated, and it is encrypted with the key stored
								// in secretMap by the dh or ecdh step.
								out=new DataOutputStream(socket.getOutputStream());
								byte[] secret = Activator.secretMap.get(ipKey);
								byte[] result = AESUtil.encrypt(secret, newjsonob.toString().getBytes());
								SocketUtil.send(out, result);
							}
						} catch (Exception e) {
							LogUtil.log(e.getMessage());
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.log("process error:"+e.getMessage());
		}
		LogUtil.log("end process!");
	}

	public String getipKey() {
		return ipKey;
	}

	public void setipKey(String ipKey) {
		this.ipKey = ipKey;
	}
	
	/**
	 * Sends with encryption whenever a secret has been agreed.
	 */
	public void sendMsg(byte[] msg){
		sendMsg(msg,true);
	}
	
	/**
	 * The sequence sent is the stored value plus one, or 2 if none is stored, and it is saved only
	 * after a successful send. The type is forced to cfg, and the message goes out in plain text
	 * when needEncry is false or no secret exists yet. Any send failure closes the connection.
	 */
	public synchronized void sendMsg(byte[] msg,boolean needEncry){
		Long sequence = Activator.seqs.get(ipKey);
		if(sequence==null) {
			sequence = 1L;
		}
		sequence++;
		if(out==null){
			LogUtil.log("out is null !!!");
			return ;
		}
		JSONObject jsonobject=null;
		try {
			jsonobject = new JSONObject(new String(msg));
			jsonobject.put("type", "cfg");
			jsonobject.put("sequence", sequence);
			msg = jsonobject.toString().getBytes();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (needEncry && secret!=null)
			{
				SocketUtil.send(out, AESUtil.encrypt(secret,msg));
			}else{
				SocketUtil.send(out, msg);
			}
			// The next message to this device goes on from this sequence.
			Activator.seqs.put(ipKey, sequence);
			LogUtil.log(name+" "+ipKey+" send msg:"+jsonobject.toString());
		}catch (Exception e) {
			LogUtil.log("recevie msg error close socket , mac is  "+mac);
			close();
		}
	}
	/**
	 * Each resource is closed in its own try so that one failure does not keep the others open.
	 * With socket set to null, run's next read attempt throws, and run's finally clears ipKey, mac
	 * and br before it takes another socket.
	 */
	public void close() {
		try {
			Activator.handlermap.remove(ipKey);
			if(mac!=null) {
			Activator.deviceMap.remove(mac);
			Activator.secretKeyMap.remove(mac);
			}
			Activator.secretMap.remove(ipKey);
			Activator.seqs.remove(ipKey);
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			LogUtil.log(ipKey + " socket close error:" + e.getMessage());
		} finally {
			socket = null;
		}
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			LogUtil.log(ipKey + " out close error:" + e.getMessage());
		} finally {
			out = null;
		}
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
			LogUtil.log(ipKey + " input close error:" + e.getMessage());
		} finally {
			input = null;
		}
	}
	
	/**
	 * Logs the character count of a sample JSON fragment.
	 */
	public static void main(String[] args) {
		String s=":\"keyngreq\",\"sequence\":1,\"mac\":\"2E12233445DD\",\"keymodelist\":[{\"keymode\":\"ecdh\"},{\"keymode\":\"static\"},{\"keymode\":\"dh\"}]}";
		LogUtil.log(s.length());
	}
}
