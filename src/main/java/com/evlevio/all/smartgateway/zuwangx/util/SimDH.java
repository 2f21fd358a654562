/*
 * Performs a Diffie-Hellman key agreement with BigInteger arithmetic. A random local private key x
 * is made, the local public key is computed as g^x mod p, and the shared secret is computed as
 * remotePK^x mod p. All three values are returned in a HashMap under the LOCAL_* keys. One init
 * overload reads p, g and the remote key from raw bytes, and the other reads them from Base64
 * strings. The remaining static methods only log sample runs and lengths.
 */
package com.evlevio.all.smartgateway.zuwangx.util;

import com.evlevio.all.smartgateway.zuwangx.LogUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class SimDH {
	/**
	 * Only the first entry's decoded length is read when making keys, and it sets the private
	 * key's bit size; test4 and test5 log the decoded lengths of every entry.
	 */
	private static String[] 	   	  privateKeySets = {
		                                     "PRIVATE_KEY_PLACEHOLDER_0","PRIVATE_KEY_PLACEHOLDER_1","PRIVATE_KEY_PLACEHOLDER_2","PRIVATE_KEY_PLACEHOLDER_3","PRIVATE_KEY_PLACEHOLDER_4",
		                                     "PRIVATE_KEY_PLACEHOLDER_5","PRIVATE_KEY_PLACEHOLDER_6","PRIVATE_KEY_PLACEHOLDER_7","PRIVATE_KEY_PLACEHOLDER_8","PRIVATE_KEY_PLACEHOLDER_9"
		};
	/**
	 * These are the map keys init uses; they are not final, so reassigning one changes the key
	 * under which later init calls store that value.
	 */
	public  static 	    String LOCAL_PUBLIC_KEY  = "local.public.key";
	public  static      String LOCAL_PRIVATE_KEY = "local.private.key";
	public  static      String LOCAL_SECRET_KEY  = "local.secret.key";  
	/**
	 * 随机生成本地私钥，长度与预置私钥一致
	 * @return
	 */
	public static BigInteger createPrivateKey() {
		  // new BigInteger(bits, random) is uniform over 0 to 2^bits-1, and the loop rejects zero,
		  // so with bits = 128 the key falls in 1 to 2^128-1.
		  Random random  = new SecureRandom();
		  int bits = Base64.decode(privateKeySets[0]).length * 8;
		  BigInteger key;
		  do {
			  key = new BigInteger(bits, random);
		  } while (key.signum() == 0);
		  return key;
	}
	/**
	 * publicKey = g^privateKey mod p
	 * @param pub_key 生成元g
	 * @param prime_key 大素数p
	 * @param private_key 本地私钥
	 * @return
	 */
	private static BigInteger createPublicKey(byte[] pub_key, byte[] prime_key, BigInteger private_key) {
		// BigInteger(byte[]) reads big-endian two's complement, so a first byte of 0x80 or more
		// yields a negative number.
		return createPublicKey(new BigInteger(pub_key), new BigInteger(prime_key), private_key);
	}
	
	/**
	 * publicKey = g^privateKey mod p
	 * @param pub_key 生成元g
	 * @param mod 大素数p
	 * @param private_key 本地私钥
	 * @return
	 */
	private static BigInteger createPublicKey(BigInteger pub_key, BigInteger mod, BigInteger private_key){
		// modPow throws ArithmeticException when mod is zero or negative.
		return pub_key.modPow(private_key, mod);
	}
	/*
	 * secret = remotePublicKey^privateKey mod p
	 */
	private static BigInteger createSecretKey(byte[] public_key,BigInteger private_key,BigInteger mod) {
		return createSecretKey(new BigInteger(public_key), private_key, mod);
	}
	private static BigInteger createSecretKey(byte[] public_key,BigInteger private_key,byte[] mod) {
		return createSecretKey(new BigInteger(public_key), private_key, new BigInteger(mod));
	}
	private static BigInteger createSecretKey(BigInteger public_key,BigInteger private_key,BigInteger mod) {
		return public_key.modPow(private_key, mod);
	}
	/*
	 * p 大素数
	 * g 生成元
	 * remotePK 远端公钥
	 * 返回本地私钥、本地公钥和DH密钥
	 */
	public static HashMap<String, BigInteger> init(byte[] p, byte[] g, byte[] remotePK){
		HashMap<String, BigInteger> map = new HashMap<String, BigInteger>();
		BigInteger localPriKey = createPrivateKey();
		BigInteger localPK = createPublicKey(g, p, localPriKey);
		BigInteger secret = createSecretKey(remotePK, localPriKey, p);
		map.put(LOCAL_PRIVATE_KEY	, localPriKey);
		map.put(LOCAL_PUBLIC_KEY	, localPK);
		map.put(LOCAL_SECRET_KEY	, secret);
		return map;
	}
	/**
	 * Each call draws a new private key, so repeated calls with the same inputs give different
	 * public keys and secrets.
	 */
	public static HashMap<String, BigInteger> init(String p, String g, String remotePK){
		BigInteger localPriKey = createPrivateKey();
		byte[] bp 			   = Base64.decode(p);
		byte[] bg 			   = Base64.decode(g);
		byte[] bremotePK 		   = Base64.decode(remotePK);
		// Going through a hex string and radix 16 makes each value non-negative even when its
		// first byte has the top bit set, unlike the byte[] overload.
		p   					   = ParseUtil.bytesToHexString(bp);
		g       				   = ParseUtil.bytesToHexString(bg);
		remotePK 			   = ParseUtil.bytesToHexString(bremotePK);
		BigInteger hex_p 	   = new BigInteger(p,16);
		BigInteger hex_g 	   = new BigInteger(g,16);
		BigInteger hex_remotePK= new BigInteger(remotePK,16);
		
		BigInteger localPK 	   = createPublicKey(hex_g, hex_p, localPriKey);

		BigInteger secret 	   = createSecretKey(hex_remotePK, localPriKey, hex_p);
		HashMap<String, BigInteger> map = new HashMap<String, BigInteger>();
		map.put(LOCAL_PRIVATE_KEY	, localPriKey);
		map.put(LOCAL_PUBLIC_KEY	, localPK);
		map.put(LOCAL_SECRET_KEY	, secret);
		return map;
	}
	public static void main(String[] args) {
		// Runs test3 ten times, 59 ms apart; every run prints a different secret because each init
		// call makes a new private key.
		for(int i = 0; i < 10 ; i++){
			test3();
			try {
				Thread.sleep(59);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public static void test4() {
		for(String string :privateKeySets){
			byte[] s = Base64.decode(string);
			LogUtil.log("s length:"+s.length);
			for (byte b : s) {
				LogUtil.log(b+"\t");
			}
			LogUtil.log("");
		}
	}
	public static void test3() {
		String p = "rhWmeN1+FkliijYNC+Lv0w==";
		String g = "Ag==";
		String remotePK = "aCtBCUIyZJnKCDaruuYPAA==";
		HashMap<String, BigInteger> map = init(p, g, remotePK);
		LogUtil.log("local public :"+Base64.encode(map.get(LOCAL_PUBLIC_KEY).toByteArray()));
		LogUtil.log("secret length:"+map.get(LOCAL_SECRET_KEY).toByteArray().length);
		LogUtil.log("local secret:"+Base64.encode(map.get(LOCAL_SECRET_KEY).toByteArray()));
		LogUtil.log("============================================================");
		System.out.println("secret:"+Base64.encode(map.get(LOCAL_SECRET_KEY).toByteArray()));
	}
	public static void test(int i) {
		  Date date = new Date();
		  // Seeded with the current time plus i, so calls in the same millisecond with the same i
		  // print the same number.
		  Random random  = new Random(date.getTime() + i);
		  int max = 20;
		  int min = 0 ;
		  // nextInt(20) returns 0 to 19, and % 21 followed by + 0 leaves that unchanged, so select
		  // is in 0 to 19.
		  int select = (random.nextInt(max) % (max - min + 1)) + min;
		  LogUtil.log("random:"+select);
	}
	public static void test5() {
		String p = "11IuM0oiyIdvSGcnIbK\\/Ew==";
		byte[] b = Base64.decode(p);
		System.out.println("b length= "+b.length);
		for(String key :privateKeySets){
			  b = Base64.decode(key);
			System.out.println("b length= "+b.length);
		}
	}
	public static void main2(String[] args) {
		String base64 = "+6dgf+xKFM0rEFGdkP1omw==";
		byte[] b = Base64.decode(base64);
		String hex = ParseUtil.bytesToHexString(b);
		
		LogUtil.log("hex:"+hex);
		BigInteger num = new BigInteger(hex,16);
		
		LogUtil.log("base64 : "+base64);
		LogUtil.log("10 : "+num.toString());
		LogUtil.log("16 : "+num.toString(16));
	}
	public static boolean checkKeysLength(BigInteger key) {
		// toByteArray includes a sign bit. So 2^120 gives 16 bytes and passes, while 2^127 needs
		// 17 bytes and fails.
		byte[] b = key.toByteArray();
		if(b.length == 16){
			return true;
		}
		return false;
	}	
	public static void test7() {
		BigInteger p = new BigInteger("A3C8D5298783A760ABCEE84CB8A69503",16);
		BigInteger g = new BigInteger("5",16);
		BigInteger remotePK = new BigInteger("1FAFF58452A327EFC5AF397D4ED6A2A2",16);
		// toByteArray of a positive value keeps a leading zero byte whenever needed, so the byte[]
		// init reads back the same positive p, g and remotePK.
		HashMap<String, BigInteger> map = init(p.toByteArray(), g.toByteArray(), remotePK.toByteArray());
		LogUtil.log("local public :"+Base64.encode(map.get(LOCAL_PUBLIC_KEY).toByteArray()));
		LogUtil.log("secret length:"+map.get(LOCAL_SECRET_KEY).toByteArray().length);
		LogUtil.log("local secret:"+Base64.encode(map.get(LOCAL_SECRET_KEY).toByteArray()));
		LogUtil.log("============================================================");
	}	
}
