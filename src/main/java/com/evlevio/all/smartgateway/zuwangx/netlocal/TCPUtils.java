/*
 * Sends one framed request to the gateway over a new TCP connection per call and reads one
 * length-prefixed reply back as a UTF-8 string. The socket is opened, used and closed inside
 * getData. Any failure returns null and clears MyLocalUtil's LAN IP so it is fetched again.
 */
package com.evlevio.all.smartgateway.zuwangx.netlocal;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPUtils {
	/**
	 * Created lazily on first use; getInstance has no locking of its own.
	 */
	private static TCPUtils tcputils;
	private Socket socket;
	/**
	 * In milliseconds, applied both to the connect and to each blocking read.
	 */
	private static final int C_TIME_OUT = 10000;

	public static TCPUtils getInstance() {
		if (tcputils == null) {
			tcputils = new TCPUtils();
		}
		return tcputils;
	}

	public String getData(String lanip,byte[] senddata) {
		DataOutputStream outStream = null;
		String result = null;
		try {
			InputStream inStream;
			byte[] temp;
			int length;
			byte[] data;
			socket = new Socket();
			// senddata goes out unchanged, so the caller must already have prepended the length
			// header.
			socket.connect(new InetSocketAddress(lanip, 17998), C_TIME_OUT);
			socket.setSoTimeout(C_TIME_OUT);
			outStream = new DataOutputStream(socket.getOutputStream());
			outStream.write(senddata);
			outStream.flush();

			inStream = socket.getInputStream();
			temp = new byte[4];
			new DataInputStream(inStream).readFully(temp);
			// The 4-byte header gives the payload size, and a negative size is treated as an I/O
			// error.
			length = Change.bytes4Int(temp);
			if (length < 0) {
				throw new IOException("Invalid response length: " + length);
			}
			// Initial capacity is capped at 8192 so a large header value doesn't preallocate that
			// much; the loop reads at most length bytes, and an early end of stream stops it with
			// the bytes read so far.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[8192];
			int remaining = length;
			while (remaining > 0) {
				int n = inStream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (n < 0) {
					break;
				}
				buffer.write(chunk, 0, n);
				remaining -= n;
			}
			data = buffer.toByteArray();

			result = new String(data, "utf-8");
		} catch (Exception e) {

            LogUtil.log("zuwangtag connectionSocket fail "
                    + e.getClass().getName());
            //设置lanip不可用，下来会重新初始化
            MyLocalUtil.setLanip(null);
			e.printStackTrace();
		} finally {
			try {
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;

		}
		return result;
	}

}
