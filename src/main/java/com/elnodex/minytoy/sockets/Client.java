/*
 * Keeps one process-wide TCP link to a device. A connect thread opens the socket, retrying while
 * the network is up; then a send thread drains a packet queue and a receive thread parses each
 * read chunk for status markers, command replies or file data written to the cache directory. Each
 * request sets a response listener and a countdown; a Timer task counts down once a second and
 * reports "TIMEOUT" unless the receive side marks the exchange done first. Registered observers
 * hear of connection, SD-card and Wi-Fi changes, the last found by a second Timer that polls the
 * SSID.
 */
package com.elnodex.minytoy.sockets;

import android.content.Context;
import android.util.Log;

import com.elnodex.minytoy.bean.CommandInfo;
import com.elnodex.minytoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minytoy.utils.FileUtils;
import com.elnodex.minytoy.utils.LogUtil;
import com.elnodex.minytoy.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Its public state fields are written by the receive thread and reset by close(), so readers on
 * other threads may see them mid-update.
 */
public class Client {
	private static Context mContext;
	private static Client mClient=null;  

	public static final int STATE_OPEN=1;
	public static final int STATE_CLOSE=2;	
    public static final int STATE_CONNECT_START=3;
    public static final int STATE_CONNECT_SUCCESS=4;
    public static final int STATE_CONNECT_FAILED=5;
    public static final int STATE_CONNECT_WAIT=6;
    
    public static final int STATE_PRINT_NO=20;
    public static final int STATE_PRINT_YES=21;
    public static final int STATE_PAUSE_NO=22;
    public static final int STATE_PAUSE_YES=23;
    public static final int STATE_PRINT_DEF=24;
    public static final int STATE_PRINT_USER=25;
    public static final int STATE_OUT_CONTROL=33;
    /**
     * The same text is passed to the listener by the countdown task and by the receive thread's
     * error path, so callers can compare replies against it.
     */
    public static final String STATE_TIME_OUT="TIMEOUT";
    public static final int STATE_ON_LINE=11;
    public static final int STATE_OFF_LINE=22;
    public static final int STATE_PRINT_HEATING=30;
    public static final int STATE_PRINT_LEVING=31;
    public static final int STATE_PRINT_PRINTING=32;
    public static final int STATE_PRINT_NONE=33;
    
    
    
    /**
     * A received chunk that contains either the start or the end marker is handled as an SD-card
     * report; the three full markers below then pick which state is stored.
     */
    public static final String SDCARD_START="BEGSDC";
    public static final String SDCARD_OK="BEGSDCINSERTEDENDSDC";
    public static final String SDCARD_NONE="BEGSDCREMOVEDENDSDC";
    public static final String SDCARD_INITFAIL="BEGSDCINITFAILENDSDC";
    public static final String SDCARD_END="ENDSDC";
    
 

    public static final int STATE_SD_OK=10;
    public static final int STATE_SD_INIT_FAIL=11;
    public static final int STATE_SD_REMOVE=12;
    public static final int STATE_SD_FAIL=13; 
    
    
    private String IP="192.168.0.100";
    private int PORT=8888;
    public int mPrintState=Client.STATE_PRINT_NONE;
    public int mSdCardState=Client.STATE_SD_OK;
    public int mSocketState=Client.STATE_CONNECT_START;
    public int mThreePointsState=Client.STATE_OFF_LINE;
    public String mPrintName="";
    public String mOtherDevName="";
    public boolean mIsPrinting=false;
    public boolean mIsPauseing=false;
    public boolean mIsPrintUser=false;
    public boolean mIsOutCon=false;
    public boolean mIsConnMiniToy;
    public boolean mFlagLetIn=true;
    public boolean mIsPrepareing=false;
    
    private Socket socket=null;
    private OutputStream outStream=null;
    private InputStream inStream=null;
    
    private Thread conn=null;
    private Thread send=null;
    private Thread rec=null;
    
    public ISocketResponse resplistener;
    /**
     * Unbounded queue filled by send() and drained by the Send thread; close() clears it, so
     * packets still queued when the link drops are lost, not resent.
     */
    private LinkedBlockingQueue<Packet> requestQueen=new LinkedBlockingQueue<Packet>();
    /**
     * Used only for wait/notify between send() and the Send thread; the queue itself needs no
     * lock.
     */
    private final Object lock=new Object(); 
    
    private final String TAG="LBHClient";
    
    private RecTimeoutCountTask mTimeoutCountTask=null;
    private Timer mTimer=null;
    /**
     * Once true, the countdown task stops acting even if ticks continue, until a new request or
     * resetTimeCount sets it back to false.
     */
    private boolean flagProcessDone=false;
    /**
     * Ticks left before a timeout, one per second; every chunk the receive thread reads reloads it
     * from setTimeoutCount, so the limit counts from the last data seen, not from the request.
     */
    private int timeoutCount=150;
    public int setTimeoutCount=150;
    private boolean keepRunTimer=false;
    /**
     * reconn() ignores calls that come within 200 ms of the previous accepted one.
     */
    private long lastConnTime =0;
    /** 提供连接的wifi名称，查看是否进行了wifi连接操作*/
    private String wifiConnectName = "";
    private Timer mCheckWifiTimer;  //定时器
    private WifiStateRunnable wifiStateRunnable;
		
    private CommandInfo mCommandInfo;
    
    public interface SocketObserver{
    	void onSocketConnStateChanged(int nState);
    	void onSdCardStateChagned(int status);
    	void onWifiConnStateChanged(boolean isConn);
    	void onRecProcessDone(CommandInfo commandInfo);
    }
    
    private List<SocketObserver> mObservers=new ArrayList<SocketObserver>();
    
       
	private Client(Context context) {
		mContext=context;
	}
	
	/**
	 * Only the first call builds the instance and stores its context; contexts passed on later
	 * calls are ignored.
	 */
	public static Client getInstance(Context context) {
		if (mClient == null) {
			mClient = new Client(context);
		}
		return mClient;
	}
	
	public void setCommandInfo(CommandInfo commandInfo)
	{
		mCommandInfo=commandInfo;
	}
	
	public CommandInfo getCommandInfo()
	{
		return mCommandInfo;
	}

    
    /**
     * The listener is cleared before the count and flag are reset because the countdown task acts
     * only when a listener is set; the task is then started or re-armed.
     */
    public void setResponseListener(int timeOutCount,ISocketResponse resplistener)
    {
    	this.resplistener=null;
    	setTimeoutCount=timeOutCount;
    	timeoutCount=setTimeoutCount;
    	flagProcessDone=false;	
    	this.resplistener=resplistener;
		startTimeoutTask();
    }
    
    /**
     * setCommandInfo must have been called first, since its send command is packed here. The
     * returned id can be passed to cancel() while the packet is still queued.
     */
    public int sendCommandInfo(int timeOutCount,ISocketResponse resplistener)
    {
    	this.resplistener=null;
    	setTimeoutCount=timeOutCount;
    	timeoutCount=setTimeoutCount;
    	flagProcessDone=false;
    	Packet packet=new Packet();
		packet.pack(mCommandInfo.getSendCommand());
		int id=send(packet);
    	this.resplistener=resplistener;
		startTimeoutTask();
		return id;
    }
    

  	/**
  	 * The Timer and task are built once and reused; later calls only set keepRunTimer. The first
  	 * tick comes after 500 ms, then one every 1000 ms.
  	 */
  	public void startTimeoutTask() {
		keepRunTimer=true;
		if (mTimeoutCountTask == null) {
			mTimeoutCountTask = new RecTimeoutCountTask();
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(mTimeoutCountTask, 500, 1000);// 设置定时器 
		}

	}

	/**
	 * Pauses the countdown only; the Timer keeps ticking and resumes counting when keepRunTimer is
	 * set again.
	 */
	public void stopTimeoutTask() {
		keepRunTimer=false;
	}

	public void resetTimeCount(int timeCount) {
		timeoutCount = timeCount;
		flagProcessDone = false;
		keepRunTimer=true;
		startTimeoutTask(); // 开启定时器
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so both references are dropped and the next
	 * startTimeoutTask() builds fresh ones.
	 */
	public void destroyTimeoutCountTask() {
		keepRunTimer=false;
		if (mTimeoutCountTask != null && mTimer != null) {
			mTimer.cancel();
			mTimeoutCountTask = null;
			mTimer = null;
		}
	}
	
	/**当接收数据异常，或者超时时，删除当前接收的错误文件
	 * 
	 * 
	 */
	private void deleteTheWrongFileWithException()
	{
		//当当前命令是文件时，进行异常处理，删除错误的文件
		try {
			// Only file transfers leave a file behind; the cached file with the command's name is
			// removed so that a partial download is not later taken as complete. Any exception,
			// such as an unset command, is only printed.
			if (!mCommandInfo.isCommand()) {
				File file=null;
				File directory=FileUtils.getCacheDir();
				file=new File(directory,mCommandInfo.getFileName());
				if (file.exists()) {//当需要接收的文件存在时，删除此文件
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
    
    /**
     * The notify wakes the Send thread if it waits on the lock; adding before notifying keeps the
     * packet visible when it wakes.
     */
    public int send(Packet in)//发送
    {    	
    	requestQueen.add(in);//将包添加到队列中
    	synchronized(lock){
        	lock.notifyAll();
    	}
    	
    	return in.getId();//返回packetID
    }
    
    /**
     * @param packetID 请求时对应的PacketID
     */
    public void cancel(int packetID){//如果人为的放弃超时未应答的数据包，则从队列中删除数据包
    	
        Packet mPacket;
        // Every queued packet with a matching id is removed; a packet already written by the Send
        // thread cannot be recalled.
        for (Iterator<Packet> iterator = requestQueen.iterator(); iterator.hasNext();) {
        	mPacket = iterator.next();
            if (mPacket.getId()==packetID ) {
                iterator.remove();
            }
        }
    }
       
    public boolean isNeedConn()
    {
    	// Reports a need to connect unless the state is connected and both the send and receive
    	// threads are still alive.
    	if (mSocketState  != Client.STATE_CONNECT_SUCCESS) {
			return true;
		}else{
			if (send==null||!send.isAlive()||rec==null||!rec.isAlive()) {
				return true;
			}else {
				return false;
			}
		}
    }
    
    public void open()
    {
    	reconn();
    }
    
    
    public void open(String hostIP,int port)
    {
    	IP=hostIP;
    	PORT=port;
    	startCheckWifiStateTask();
    }
    
   /**
    * synchronized with close() so one teardown and restart runs at a time. Example: accepted calls
    * at 0 ms and 150 ms; the second is dropped because 150 is under 200.
    */
   public synchronized void reconn()
   {
	   if (System.currentTimeMillis()-lastConnTime>=200) {
		lastConnTime=System.currentTimeMillis();
		close();
	   	// close() leaves the state at STATE_CLOSE, which would end the Conn loop at once, so the
	   	// state is moved on before the thread starts.
	   	mSocketState =Client.STATE_OPEN;
		conn=new Thread(new Conn());
		conn.start();
	   }
	   
   }
   
   /**
    * Resets all print flags and the listener and destroys the countdown timer on every call;
    * closing the socket makes a blocked read in Rec throw SocketException, which ends that thread.
    */
   public synchronized void close()//关闭流
   {
	   this.mPrintName="";
	   this.mIsPrinting=false;
	   this.mIsPauseing=false;
	   this.mIsPrintUser=false;
	   this.mIsOutCon=false;
	   this.mFlagLetIn=true;
	   this.mIsPrepareing=false;
	   this.mPrintState=Client.STATE_PRINT_NONE;
	   this.resplistener=null;

	   destroyTimeoutCountTask();
		 
	   try {
		// Makes a second close() skip teardown and the off-line notification; the queue is still
		// cleared below.
		if (mSocketState!=Client.STATE_CLOSE) {
		 
		 try {
				if (socket!=null) {
					socket.close();
				}
			} catch (Exception e) {		
				e.printStackTrace();
			} finally{
				socket=null;
			}
			
			try {
				if (outStream!=null) {
					outStream.close();
				}
			} catch (Exception e) {			
				e.printStackTrace();
			} finally{
				outStream=null;
			}
			
			try {
				if (inStream!=null) {
					inStream.close();
				}
			} catch (Exception e) {			
				e.printStackTrace();
			} finally{
				inStream=null;
			}
			
			try {
				// Conn itself calls close() between retries, and must not interrupt its own pause.
				if (conn!=null&&conn.isAlive()&&conn!=Thread.currentThread()) {
					conn.interrupt();
				}
			} catch (Exception e) {		
				e.printStackTrace();
			} 
			
			
			try {
				if (send!=null&&send.isAlive()) {
					// The interrupt wakes Send from lock.wait(), so it leaves its loop instead of
					// waiting forever.
					send.interrupt();
				}
			} catch (Exception e) {			
				e.printStackTrace();
			} finally{
				send=null;
			}
			
			try {
				if (rec!=null&&rec.isAlive()) {
					rec.interrupt();
				}
			} catch (Exception e) {		
				e.printStackTrace();
			} finally {
				rec=null;
			}
			// Observers get STATE_OFF_LINE here, not STATE_CLOSE.
			mSocketState=Client.STATE_CLOSE;
			notifySocketConnStateChanged(Client.STATE_OFF_LINE);
			mThreePointsState=Client.STATE_OFF_LINE;
		}
		 
		requestQueen.clear();
	} catch (Exception e) {
		e.printStackTrace();
	}
   }
   
    /**
     * Writes every queued packet, then sleeps on the lock until send() notifies. A SocketException
     * marks the link failed and calls reconn(); any other exception, including an interrupt from
     * close(), only marks it failed.
     */
    private class Send implements Runnable
   {

	@Override
	public void run() {
		Log.v(TAG, "Send: Start!");
		try {
			while (mSocketState!=STATE_CLOSE&&mSocketState==STATE_CONNECT_SUCCESS&&outStream!=null) {
				Packet item;
				while ((item = requestQueen.poll()) != null) {
					outStream.write(item.getPacket());
					outStream.flush();				
				}
				Log.v(TAG, "Send: 发送完一轮了！！！");
				// The queue is checked again under the lock, so a packet queued after the loop
				// above is not left waiting for a later notify.
				synchronized (lock) {
					if (requestQueen.isEmpty()) {
						lock.wait();
					}
				}
				Log.v(TAG, "Send: wait了一段时间！");
			}
		} catch (SocketException e) {
			notifySocketConnStateChanged(Client.STATE_OFF_LINE);
			mThreePointsState=Client.STATE_OFF_LINE;
			mSocketState=Client.STATE_CONNECT_FAILED;
			e.printStackTrace();
			LogUtil.v(TAG, "Send: 中断错误");
			reconn();
		} catch (Exception e) {
			Log.v(TAG, "Send: Exception");
			notifySocketConnStateChanged(Client.STATE_OFF_LINE);
			mThreePointsState=Client.STATE_OFF_LINE;
			mSocketState=Client.STATE_CONNECT_FAILED;
			e.printStackTrace();
		}
		Log.v(TAG, "Send: End!");
	}
   }
    
    /**
     * Each reconn() starts a fresh Conn, so its retry budget of ten starts anew for each one.
     */
    private class Conn implements Runnable
    {
			
		private int reconnTimes=10;

		@Override
    	public void run() {
    		Log.v(TAG, "Conn: Start");
    		LogUtil.v(TAG, "Conn: TestStart");
    		try {
				while (mSocketState!=Client.STATE_CLOSE&&reconnTimes>0) {
					try {
						mSocketState=Client.STATE_CONNECT_START;
						// The retry path calls close(), which nulls the socket, so each new
						// attempt gets a new Socket object.
						if (socket==null) {
							socket=new Socket();
						}					
						Log.v(TAG, "Conn: 开始连接");
						// Waits at most 5000 ms for the connection before the attempt counts as
						// failed.
						socket.connect(new InetSocketAddress(IP, PORT), 5000);
						mSocketState=Client.STATE_CONNECT_SUCCESS;
						LogUtil.v(TAG, "Rec:连接成功！");
					} catch (Exception e) {
						e.printStackTrace();
						mSocketState=Client.STATE_CONNECT_FAILED;
						notifySocketConnStateChanged(Client.STATE_OFF_LINE);
						mThreePointsState=Client.STATE_OFF_LINE;
						
					}				
					// Send and Rec test for null streams and a connected state, so if the streams
					// could not be opened they end at once.
					if (mSocketState==Client.STATE_CONNECT_SUCCESS) {
						try {
							
							outStream=socket.getOutputStream();
							inStream=socket.getInputStream();
							Log.v(TAG, "Conn: 尝试打开流");
						} catch (IOException e) {			
							e.printStackTrace();
							Log.v(TAG, "Conn: 打开流失败");
							notifySocketConnStateChanged(Client.STATE_OFF_LINE);
							mThreePointsState=Client.STATE_OFF_LINE;
							mSocketState=Client.STATE_CONNECT_FAILED;
						}
						send=new Thread(new Send());
						rec=new Thread(new Rec());
						send.start();
						rec.start();
						notifySocketConnStateChanged(Client.STATE_CONNECT_SUCCESS);
						break;
					}else {
						mSocketState=Client.STATE_CONNECT_WAIT;
						Log.v(TAG, "Conn: 连接非成功1");
						// While the network is up, each failure waits 5 s and tries again, up to
						// ten attempts of at most 5 s connect plus 5 s pause each; with no network
						// it stops after one failure.
						if (NetworkUtil.isNetworkAvailable(mContext)) {
							Log.v(TAG, "Conn: 连接非成功+网络可用");
							try {
								Thread.sleep(5000);//线程休眠5000毫秒				
							} catch (InterruptedException e) {
								notifySocketConnStateChanged(Client.STATE_OFF_LINE);
								mThreePointsState=Client.STATE_OFF_LINE;
								mSocketState=Client.STATE_CONNECT_FAILED;
								e.printStackTrace();
							}
							// This close() runs on the Conn thread and resets the state to
							// STATE_CLOSE, so the next line restores a connecting state to keep
							// the loop going.
							close();
							mSocketState=Client.STATE_CONNECT_START;
							reconnTimes--;
						}else {
							Log.v(TAG, "Conn: 连接非成功+网络不可用");
							notifySocketConnStateChanged(Client.STATE_OFF_LINE);
							mThreePointsState=Client.STATE_OFF_LINE;
							mSocketState=Client.STATE_CONNECT_FAILED;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "Conn: 连接非成功+最终异常退出！！");
				notifySocketConnStateChanged(Client.STATE_OFF_LINE);
				mSocketState=Client.STATE_CONNECT_FAILED;
			}
    	
    		Log.v(TAG, "Conn: END");
    	}
    }
    
    /**
     * Reads chunks of up to 10240 bytes and turns each into a String with the platform charset,
     * matching markers with contains(). The byte offsets used for file data come from string
     * lengths, so they line up only when markers and names take one byte per character.
     */
    private class Rec implements Runnable     
    {
    	/**
    	 * True while a file is being written, so the "file already exists" shortcut does not fire
    	 * on the file being received.
    	 */
    	boolean isContinueRecFile =false;
		
 
		public void run() 
    	{
    		Log.v(TAG, "Rec: Start");
    		try {
    			
    			if (mSocketState!=Client.STATE_CLOSE&&mSocketState==Client.STATE_CONNECT_SUCCESS&&inStream!=null) {
    				Log.v(TAG, "Rec: ----大循环中----");    				
    				byte[] body=new byte[10240];
    				StringBuffer builder=new StringBuffer();
    				int len;   				
    				FileOutputStream fileOutputStream=null;
    				// End of stream (-1) leaves the loop and calls reconn() below.
    				while ((len=inStream.read(body)) !=-1 )
    				{	    					
    					timeoutCount=setTimeoutCount;
    					LogUtil.v(TAG, "Rec:socket收到数据，但是还没处理！");
    					byte[] packet=new byte[len];
    					System.arraycopy(body, 0, packet, 0, len);
    					String result=new String(packet);    					

    					// SD reports take precedence over everything else in the chunk;
    					// recProcessDone() ends any waiting countdown, and continue skips command
    					// and file handling.
    					if(result.contains(SDCARD_START)||result.contains(Client.SDCARD_END)){//收到sd卡命令  开始或者结束标识 
    						LogUtil.v(TAG, "Rec:sdcardin！");
    						if(result.contains(Client.SDCARD_NONE)){//收到sd卡拔出--执行判断是否为半截文件,如果是，删除
    							mSdCardState=Client.STATE_SD_REMOVE;
    							deleteTheWrongFileWithException();
    						}else if(result.contains(Client.SDCARD_INITFAIL)){//收到sd卡格式化失败命令
    								mSdCardState=Client.STATE_SD_INIT_FAIL;
    						}else if(result.contains(Client.SDCARD_OK)){//收到sd卡插入命令
    								mSdCardState=Client.STATE_SD_OK;
    						}  
    						System.gc();
    						body=null;
    						body=new byte[10240];
    						notifySdCardStateChanged(mSdCardState);
    						recProcessDone();
    						continue;
    					}else if (result.contains("BEGCTL1_DisConSucENDCTL")&&mFlagLetIn&&mThreePointsState==STATE_ON_LINE) {
    						//假如是挤占，发送特殊标志    						
							mThreePointsState=STATE_OFF_LINE;							
    						mIsOutCon=true;
    						resplistener=null;
    						builder=null;
    						body=null;    						
    						System.gc();
    						body=new byte[10240];
    						builder=new StringBuffer();
    						notifySocketConnStateChanged(mThreePointsState);
    						close();
    						continue;
						}  
    					
    					      					

    					// Print-phase markers are read only while printing is flagged; otherwise
    					// every chunk resets the print state to none.
    					if (mIsPrinting) {
    						if (result.contains("BEGPSFPRINTINGENDPSF")||result.contains("BEGHOT")) {
    							mPrintState=Client.STATE_PRINT_HEATING;
    							mIsPauseing=false;
    							
    						}else if (result.contains("BEGHOMHOMEDENDHOM")||result.contains("BEGLEVLEVELINGENDLEV")
    								||result.contains("BEGHOMHOMINGENDHOM")||result.contains("BEGHOMHOMEDENDHOM")) {
    							mPrintState=Client.STATE_PRINT_LEVING;
    							mIsPauseing=false;    							
    							
    						}else if (result.contains("BEGPTRPRINTINGENDPTR")||result.contains("BEGPRG")){
    								mPrintState=Client.STATE_PRINT_PRINTING;
    				    			mIsPauseing=false;
    				    			mIsPrepareing=false;
    							
    						}
    					}else {
    						mPrintState=Client.STATE_PRINT_NONE;							
						}
    					
	    							
    					// Either of these markers ends the print, whatever the phase set above.
    					if (result.contains("BEGPTRENDQPTENDPTR")||result.contains("BEGPTRPRTFNLENDPTR")) {
    						mPrintState=Client.STATE_PRINT_NONE;
    						mIsPauseing=false;
    						mIsPrepareing=false;
    						mIsPrinting=false;
    						mPrintName="";
    						
    					}
    					
    					if (result.contains("BEGPASPASUEDENDPAS")) {							
							mIsPauseing=true;
							mIsPrinting=false;
							mIsPrepareing=false;
						}
    					
    					// In command mode chunks are added to builder. With an end check the whole
    					// text is delivered once it holds the end index: end "X" and chunks "ab"
    					// then "cX" deliver "abcX" once. Without it, each chunk is delivered at
    					// once.
    					if (mCommandInfo.isCommand()) {
    						LogUtil.v(TAG, "Rec:commandin！");
    						builder.append(result);
    						if (mCommandInfo.isCheckEnd()) {
								if (builder.toString().contains(mCommandInfo.getEndIndex())) {
									LogUtil.v(TAG, "Rec:读取命令结束！");
									recProcessDone();//设置超时计时为完成状态									
									if (resplistener!=null) {
										resplistener.onSocketResponse(builder.toString());
									}
									builder=null;
									body=null;									
									System.gc();									
									builder=new StringBuffer();
								}
							} else {
								recProcessDone();//设置超时计时为完成状态
								if (resplistener!=null) {
									resplistener.onSocketResponse(builder.toString());
								}
								builder=null;
								body=null;
								System.gc();
								builder=new StringBuffer();
							}  					
    						
						}else {
							
					
							// In file mode these print and card replies are answered directly and
							// skip the file handling below.
							if (result.contains("BEGSFDPRINTINGENDSFD")) {
								recProcessDone();//设置超时计时为完成状态
								mIsPrinting=true;
								if (resplistener!=null) {
									resplistener.onSocketResponse("BEGSFDPRINTINGENDSFD");										
								}
								continue;
							}else if (result.contains("BEGSFDOPENFAILENDSFD")||result.contains("BEGSFDREADFAILENDSFD")) {
								recProcessDone();//设置超时计时为完成状态
								mIsPrinting=false;
								if (resplistener!=null) {										
									resplistener.onSocketResponse("BEGSFDCARDFAILENDSFD");										
								}
								continue;
							}else if (result.contains("BEGSFDCARDFAILENDSFD")) {
								notifySdCardStateChanged(Client.STATE_SD_FAIL);
								recProcessDone();//设置超时计时为完成状态
								
								if (resplistener!=null) {	
									
									resplistener.onSocketResponse("BEGSFDCARDFAILENDSFD");																			
								}
								continue;
							}
							
												
													
							File file=null;
							File directory=FileUtils.getCacheDir();
							file=new File(directory,mCommandInfo.getFileName());
		    				// An existing file with no transfer in progress is reported as a
		    				// success without writing, so a cached file is reused.
		    				if (file.exists()&&!isContinueRecFile) {//当需要接收的文件存在时，直接返回
		    					LogUtil.v(TAG, "pic:文件已经存在");
		    					recProcessDone();//设置超时计时为完成状态
		    					if (resplistener!=null) {
		    						resplistener.onSocketResponse("M33SUCCESS");	
								}	
								continue;
							}else{
								if (result.contains(mCommandInfo.getStartIndex())) {				
									// A new stream truncates any earlier partial file with the
									// same name; the stream of a transfer that never ended is
									// closed first.
									if (fileOutputStream!=null) {
										fileOutputStream.close();
									}
									fileOutputStream=new FileOutputStream(file);//新建文件输出流
									int count=mCommandInfo.getStartIndex().length();
									// Everything before the end of the start marker is skipped, so
									// the marker must sit at offset 0 of this chunk. For example,
									// a 6-byte marker and len 100 write 94 bytes. A small file
									// can come whole in one chunk, its end marker as the tail.
									int endLenth=result.contains(mCommandInfo.getEndIndex())?mCommandInfo.getEndIndex().length():0;
									fileOutputStream.write(packet, count, len-count-endLenth);//从指定位置写入（每一次都将包内容写入文件                												
									if (endLenth>0) {
										fileOutputStream.flush();
										fileOutputStream.close();
										fileOutputStream=null;
										recProcessDone();//设置超时计时为完成状态
										isContinueRecFile=false;
										resplistener.onSocketResponse("M33SUCCESS");
										continue;
									}
									isContinueRecFile=true;
									// Reloads the countdown with the current tick count and
									// re-arms the timer, which the last recProcessDone() may have
									// stopped.
									resetTimeCount(timeoutCount);
								}else if (result.contains(mCommandInfo.getEndIndex())&&result.contains(mCommandInfo.getFileName())) {
									int endLenth=mCommandInfo.getEndIndex().length();
									int fileNameLenth=mCommandInfo.getFileName().length();
									fileOutputStream.write(packet, fileNameLenth, len-endLenth-fileNameLenth);//将最后一包写入文件。
									fileOutputStream.flush();
									fileOutputStream.close();
									fileOutputStream=null;
									recProcessDone();//设置超时计时为完成状态
									isContinueRecFile=false;
									resplistener.onSocketResponse("M33SUCCESS");
									
								}else if (result.contains(mCommandInfo.getEndIndex())) {
									int endLenth=mCommandInfo.getEndIndex().length();
									fileOutputStream.write(packet, 0, len-endLenth);//将最后一包写入文件。
									fileOutputStream.flush();
									fileOutputStream.close();
									fileOutputStream=null;
									recProcessDone();//设置超时计时为完成状态
									isContinueRecFile=false;
									resplistener.onSocketResponse("M33SUCCESS");
								}else if (fileOutputStream!=null) {
									// A chunk that comes before the file's start marker, such as a
									// status reply, has no file to go to and is dropped.
									if (result.contains(mCommandInfo.getFileName())) {																					
										int fileNameLenth=mCommandInfo.getFileName().length();
										// A middle chunk holding the file name has that many
										// leading bytes skipped; any other middle chunk is written
										// whole.
										fileOutputStream.write(packet, fileNameLenth, len-fileNameLenth);
									}else {
										fileOutputStream.write(packet);

									}    
									isContinueRecFile=true;
									resetTimeCount(timeoutCount);
								}
							}
    													
							
						}	    				
    				 // A new buffer is made for each chunk, although read() overwrites the old
    				 // one.
    				 System.gc();
    				 body=null;
    				 body=new byte[10240];
    				 Log.v(TAG, "Rec: ---处理数据要结束了---");
    				}
    				
    				Log.v(TAG, "Rec:要断开了。。。");
        			reconn();
    			}
    			
    			
    			
			} catch (SocketException e) {
				 LogUtil.v(TAG, "Rec: 中断错误");
				e.printStackTrace();
				notifySocketConnStateChanged(Client.STATE_OFF_LINE);
				mThreePointsState=Client.STATE_OFF_LINE;
				mSocketState=Client.STATE_CONNECT_FAILED;
				
			} catch (Exception e) {
				Log.v(TAG, "Rec: Exception!!!=");				
				e.printStackTrace();
				if (resplistener!=null) {
					deleteTheWrongFileWithException();
					
					resplistener.onSocketResponse("TIMEOUT");
					stopTimeoutTask();
				}
			}
    		Log.v(TAG, "Rec: END!!!");
    	}
    }
    
    
    /**
     * Each tick counts down only while a listener is set and the exchange is not done. At zero it
     * removes the partial file, reports "TIMEOUT" and stops itself. Example: a count of 3 counts
     * down at 0.5, 1.5 and 2.5 s and fires at 3.5 s.
     */
    private class RecTimeoutCountTask extends TimerTask{

		@Override
		public void run() {
			if (keepRunTimer) {
				if (resplistener!=null&&!flagProcessDone) {
					if (timeoutCount>0) {
						timeoutCount--;
					}else {
						
						deleteTheWrongFileWithException();
						
						resplistener.onSocketResponse("TIMEOUT");
						stopTimeoutTask();
					}
				}
			}
					
		} 	
    }
    
    
    /**处理完成的时候，重置过期时间
	 * 
	 */
	public void recProcessDone() {
		// Both steps are needed: the flag blocks a tick already running, and stopping keeps later
		// ticks idle until the next request.
		flagProcessDone = true;
		stopTimeoutTask();
	}
	
	/** 初始化wifi状态*/
	private void initWifiState() {
		mIsConnMiniToy = isConnMiniToy();
		wifiConnectName = NetworkUtil.getWifiSSID(mContext);
	}
	
	 /**
	  * Cancels any earlier poll, then takes the current SSID as the baseline, so the first tick
	  * reports only a real change. Polls after 100 ms, then every 150 ms.
	  */
	 public void startCheckWifiStateTask() {
	    	destoryCheckWifiStateTask();
	    	initWifiState();
	    	if (null == mCheckWifiTimer) {
				mCheckWifiTimer=new Timer();
			}
	    	if (wifiStateRunnable==null) {
	    		wifiStateRunnable=new WifiStateRunnable();
			}
	    	
	    	mCheckWifiTimer.schedule(wifiStateRunnable, 100, 150);
		}
	 
	  /**
	   * The Timer is cancelled and both references cleared, because a cancelled Timer cannot be
	   * reused.
	   */
	  public void destoryCheckWifiStateTask() {
		  if (mCheckWifiTimer != null && wifiStateRunnable != null) {
			  mCheckWifiTimer.cancel();
			  mCheckWifiTimer = null;
			  wifiStateRunnable = null;
		  }							
	  }
	  
	  
	  
	  /**
	   * On a change the stored name is updated, so each change is reported only once.
	   */
	  private boolean checkWifiNameIsChange() {
			boolean isChange = false;
			if (wifiConnectName.equals(NetworkUtil.getWifiSSID(mContext))) {
				isChange = false;
			}else{
				isChange = true;
				wifiConnectName = NetworkUtil.getWifiSSID(mContext);
			}
			return isChange;
		}
	  
	  
    /**
     * Always returns null; any reply arrives through the receive thread and the current listener,
     * not here.
     */
    public String requestCommand(String command){
        Packet help_packet = new Packet();
        help_packet.pack(command);
        mClient.send(help_packet);
        return null;
    }
    
    
    public void requestTheme(String command){
    }

	
    /**
     * Duplicates are ignored. All notify methods call observers under the list lock on whatever
     * thread raised the event: Conn, Send, Rec or a Timer thread.
     */
    public void registerObserver(SocketObserver observer){
    	synchronized (mObservers) {
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
    }
    public void unregisterObserver(SocketObserver observer){
    	synchronized (mObservers) {
			if (mObservers.contains(observer)) {
				mObservers.remove(observer);
			}
		}
    }
    public void notifySocketConnStateChanged(int connState){
    	synchronized (mObservers) {
			for (SocketObserver observer:mObservers) {
				observer.onSocketConnStateChanged(connState);
			}
		}
    }
    
    public void notifySdCardStateChanged(int sdcardState){
    	synchronized (mObservers) {
			for (SocketObserver observer:mObservers) {
				observer.onSdCardStateChagned(sdcardState);
			}
		}
    }
    
    public void notifyRecProcessDone(CommandInfo commandInfo){
    	synchronized (mObservers) {
			for (SocketObserver observer:mObservers) {
				observer.onRecProcessDone(commandInfo);
			}
		}
    }
    
    public void notifyWifiIsMiniToy(boolean isConn){
    	synchronized (mObservers) {
			for (SocketObserver observer:mObservers) {
				observer.onWifiConnStateChanged(isConn);
			}
		}
    }
    
   private  class WifiStateRunnable extends TimerTask{

	@Override
	public void run() {
		// Refreshed every tick, but observers hear of it only when the SSID changes.
		mIsConnMiniToy=isConnMiniToy();
		if (checkWifiNameIsChange()) {
			notifyWifiIsMiniToy(mIsConnMiniToy);//这里包含了wifi名称改变的情况.
		}
	}
	   
   }


    /**判断是不是mini磁片机
	 * 
	 */
	private boolean isConnMiniToy(){
		// True only on Wi-Fi when the SSID contains the fixed name below.
		return NetworkUtil.isWifi(mContext) && NetworkUtil.getWifiSSID(mContext).contains("MiniToy");
	}

}
