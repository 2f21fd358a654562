/*
 * Acts as the bundle activator and holds the static state that the server, its handlers and the
 * command tasks share. start builds fresh maps and a cached thread pool, registers the command
 * dispatcher, and submits the server and a timeout check task. startTask later adds the wifi-info
 * and status tasks, at most once per run. Accepted sockets wait in a queue guarded by the class
 * lock. stop nulls the maps, stops the server and shuts the pool, so a restarted bundle relies on
 * start to rebuild everything.
 */
package com.evlevio.all.smartgateway.zuwangx;

import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.CommonSetMsgConfig;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.msg.MsgLock;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.pojo.DeviceBean;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.Server;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.ServerHandler;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task.GetStatusTask;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task.GetWifiInfoTask;
import com.evlevio.all.smartgateway.zuwangx.asycwifi.server.task.TimeoutCheckTask;

import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public static final String TAG = "zuwangtag";
	private Server server = null;
	public static BundleContext context;
	public static boolean canthreadrun = true;
	public static ConcurrentHashMap<String,JSONObject> wifiInfoMap = new ConcurrentHashMap<String, JSONObject>();
	public static ConcurrentHashMap<String,JSONObject> wifiStatusMap = new ConcurrentHashMap<String,JSONObject>();
	public static ConcurrentHashMap<String,ServerHandler> connects = new ConcurrentHashMap<String, ServerHandler>();
	public static GetWifiInfoTask wifi = null;
	public static LinkedList<Socket> sockets = new LinkedList<Socket>();
	/**
	 * Each command task reads deviceMap and secretKeyMap by device mac; secretKeyMap gives the
	 * connection key that indexes seqs and handlermap.
	 */
	public static ConcurrentHashMap <String ,byte[]> secretMap = new ConcurrentHashMap <String , byte[]>();
	public static ConcurrentHashMap <String ,DeviceBean> deviceMap = new ConcurrentHashMap <String ,DeviceBean>();
	public static ConcurrentHashMap <String ,String> secretKeyMap = new ConcurrentHashMap <String ,String>();
	/**
	 * Holds the last sequence number sent on each connection key; a task stores its new number
	 * only after sending.
	 */
	public static ConcurrentHashMap <String,Long> seqs = new ConcurrentHashMap <String,Long>();
	/**
	 * Gives the handler for a connection key, which supplies its socket and AES secret; addtoqueue
	 * caps new sockets on this map's size.
	 */
	public static ConcurrentHashMap<String, ServerHandler> handlermap = new ConcurrentHashMap<String, ServerHandler>();
	/**
	 * Read and written only through the synchronized accessors, so the check-and-set in startTask
	 * holds the same class lock.
	 */
	private static boolean wifiTaskStatus = false;
	private static ConcurrentHashMap <String , MsgLock> lockMap = new ConcurrentHashMap <String ,MsgLock>();
	
	/**
	 * Maps a device connection's ipKey and request sequence, joined by lockKey, to the lock its
	 * caller waits on; a reply on that connection carrying that sequence fills and wakes the lock.
	 */
	public static ConcurrentHashMap<String, MsgLock> getLockMap() {
		return lockMap;
	}
	/**
	 * For ipKey k and sequence 7 the key is "k/7", so equal sequence numbers on two connections
	 * never share a lock.
	 */
	public static String lockKey(String ipKey, Long sequence) {
		return ipKey + "/" + sequence;
	}
	public static String log;
    public static ExecutorService pool = null;
	
	/**
	 * The context is set before the first log call because LogUtil opens its file only once
	 * Activator.context is non-null.
	 */
	public  void start(BundleContext context) throws Exception {
		canthreadrun = true;
		// stop nulls these maps; a start after a stop needs them again.
		deviceMap = new ConcurrentHashMap <String ,DeviceBean>();
		secretKeyMap = new ConcurrentHashMap <String ,String>();
		seqs = new ConcurrentHashMap <String,Long>();
		secretMap = new ConcurrentHashMap <String , byte[]>();
		lockMap = new ConcurrentHashMap <String ,MsgLock>();
		wifiInfoMap = new ConcurrentHashMap<String, JSONObject>();
		pool  = Executors.newCachedThreadPool();
		this.context = context;
		LogUtil.log(TAG+"start socket:32768");
		// The instance is not kept here.
		new CommonSetMsgConfig(context);
		server = new Server();
        TimeoutCheckTask task = new TimeoutCheckTask();
        pool.submit(task);
        pool.submit(server);	
	}
	/**
	 * Being static synchronized, this shares the class monitor with the status accessors, so two
	 * callers can't both see false and start two task pairs. It needs pool to exist, that is, a
	 * call between start and stop.
	 */
	public synchronized static void startTask()
	{
		LogUtil.log(TAG+" begin wifitask!!" );
		if(getWifiTaskStatus() == false)
		{
			setWifiTaskStatus(true);
			LogUtil.log(" wifi task do not run ,starting now ...");
			wifi = new GetWifiInfoTask();
			pool.execute(wifi);		
			GetStatusTask status = new GetStatusTask();	
			pool.execute(status);
		}
		LogUtil.log(" wifi,status task are running...");
	}
	/**
	 * Clears shared state, which start creates again; any task still running after canthreadrun goes
	 * false may see these maps as null.
	 */
	public void stop(BundleContext context) throws Exception {
		LogUtil.log("zuwangtagstop start ..Goodbye World!!");
		canthreadrun = false;
		this.context = null;
		deviceMap = null;
		secretKeyMap = null;
		seqs = null;
		secretMap = null;
		lockMap = null;
		if (server != null) {
			server.stop();
			server = null;
		}
		// shutdownNow interrupts the pooled threads instead of waiting for them to finish.
		pool.shutdownNow();
		pool = null;
		wifiInfoMap = null;
		// Reset so that the first startTask after the next start launches new tasks.
		wifiTaskStatus = false;
		LogUtil.log("zuwangtagstop end ..Goodbye World!!");
		// context is already null here, so any later log call only prints and does not reopen the
		// file.
		LogUtil.destroy();
	}

	synchronized static public boolean getWifiTaskStatus() {
		return wifiTaskStatus;
	}
	synchronized static public void setWifiTaskStatus(boolean wifiTaskStatus) {
		Activator.wifiTaskStatus = wifiTaskStatus;
	}
	/**
	 * Refuses once five handlers are registered. The limit counts handlers, not queued sockets, so
	 * the queue itself can hold more than five.
	 */
	public synchronized static boolean addtoqueue(Socket so) {
		if(handlermap.size()>=5)
			return false;
		sockets.offer(so);
		return true;
	}
	/**
	 * Returns null when the queue is empty; both queue methods hold the class lock because
	 * LinkedList has no locking of its own.
	 */
	public synchronized static Socket getSocket() {
		return sockets.poll();
	}
}
