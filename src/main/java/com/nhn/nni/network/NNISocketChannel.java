/*
 * Manages one non-blocking TCP connection to either the lookup server or the push server, held in
 * static selector and channel fields that every method shares. connectNPushServer opens the
 * channel, starts the connect and queues a first encoded packet in the AesBufferPool. It must run
 * before run(), because the event loop stops at once when the selector or channel is null.
 * peekChannelEventLoop finishes the connect, flushes the queued packet and fires the connected
 * status, then turns each readable event into JSON packets for the ReceivedPacket handler.
 * closeNPushSocket closes both the channel and the selector, which ends the loop, and every status
 * change goes through fireNetworkStatusChanged.
 */
package com.nhn.nni.network;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;
import com.nhn.nni.library.PermissionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NNISocketChannel : NNI 통신 채널을 관리
 * 
 */
public class NNISocketChannel implements Runnable {
	/**
	 * Called by routePackets once for each decoded packet, in order, on the loop thread while this
	 * instance's lock is held.
	 */
	public interface ReceivedPacket {
		void onReceivedPacket(JSONObject jsonData);
	}
	public interface NetworkStatusChanged {
		void onNetworkStatusChanged(int status);
	}

	/**
	 * Set by connectNPushServer and nulled by closeNPushSocket; a failed writeChannel nulls only
	 * the channel, and the event loop returns as soon as either field is null.
	 */
	private static Selector channelSelector;
	private static SocketChannel npushSocketChannel;

	/**
	 * Last status passed to fireNetworkStatusChanged, except that the resetConnect methods set it
	 * to 0 directly without notifying the handler.
	 */
	private static int networkStatus;
	/**
	 * Remembers which server the current connect targets, so the loop can fire the matching
	 * connected status when the connect completes.
	 */
	private static int connectServerType;

	private static NNISocketChannel instance = null;
	private ReceivedPacket receivedPacketHandler; 
	private NetworkStatusChanged networkStatusChangedHandler;
    private PermissionManager.WakeLockWrapper mWakeLock = null; 
	/**
	 * readChannel sets this false on end-of-stream or a disconnected channel; the loop resets it
	 * to true and throws to end itself.
	 */
	private static boolean isConnect = true;

	/**
	 * getInstance
	 *
	 * @return instance of NNISocketChannel
	 */
	public static NNISocketChannel getInstance() {
		// The first call fires status 0 before any handler can be registered, so only
		// networkStatus changes, and it also takes the wake-lock wrapper from the controller's
		// service context.
		if (instance == null) {
			instance = new NNISocketChannel();
			instance.fireNetworkStatusChanged(0);
			
            // WakeLock wrapper 생성
            instance.mWakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
		}
		return instance;
	}

	/**
	 * setReceivedPacket
	 *
	 * @param ReceivedPacketHandler traceHandler
	 */
	public void setReceivedPacket(ReceivedPacket traceHandler) {
		this.receivedPacketHandler = traceHandler;
	}

	/**
	 * setNetworkStatusChanged
	 *
	 * @param NetworkStatusChangedHandler traceHandler
	 *  
	 */
	public void setNetworkStatusChanged(NetworkStatusChanged traceHandler) {
		this.networkStatusChangedHandler = traceHandler;
	}

	/**
	 * construct
	 */
	private NNISocketChannel() {
		
	}

	@Override
	public void run() {
		try {
			// An interrupt during this pause or inside the loop ends run silently, with no status
			// change.
			Thread.sleep(500);

			peekChannelEventLoop();
		} catch (InterruptedException e) {

		// ignore exception
		} catch (Exception e) {
			// Any other failure closes the socket and then fires status 4, whether or not that
			// close succeeded.
			Logger.e(e);
			try {
				closeNPushSocket();
			} catch (IOException ioException) {
				Logger.e(ioException);
			} catch (Exception e2) {
				Logger.e(e2);
			}
			fireNetworkStatusChanged(4);
		}
	}

	/**
	 * connectNPushServer
	 *
	 * @param sepType
	 * @param SettingNpush
	 * @throws IOException
	 * @throws Exception
	 */
	synchronized public int connectNPushServer(int sepType, JSONObject SettingNpush) throws IOException, Exception {
		// Returns 0 once the non-blocking connect has started and the first packet is queued;
		// completion is seen later by the loop as OP_CONNECT. Returns -1 for an unknown sepType or
		// a null push address, with status left at 5, and for any failure after firing -1.
		boolean ret;
		try {
			fireNetworkStatusChanged(5);

			connectServerType = sepType;
			// A JVM-wide system property, so the preference for IPv4 addresses applies to the
			// whole process, not only to this socket.
			System.setProperty("java.net.preferIPv6Addresses", "false");

			// Empties the pool so data left from an earlier connection is not sent or parsed on
			// the new one.
			AesBufferPool.getInstance().clearBufferPool();

			SocketAddress sockAddress;
			switch(sepType) {
			case NNIConstant.REQ_LOOKUP_CONNECT:
				sockAddress = NNIConstant.getLookupServerHost();
				Logger.d(String.format("REQ_LOOKUP_CONNECT ip:%s, port:%d", ((InetSocketAddress)sockAddress).getHostName(), ((InetSocketAddress)sockAddress).getPort()));
				break;
			case NNIConstant.REQ_NPUSH_CONNECT:
				sockAddress = NNIConstant.getServerHost();
				if(sockAddress == null) {
					return -1;
				}
				Logger.d(String.format("REQ_NPUSH_CONNECT ip:%s, port:%d", ((InetSocketAddress)sockAddress).getHostName(), ((InetSocketAddress)sockAddress).getPort()));
				break;

			default:
				return -1;
			}

			// Non-blocking mode must be set before register, or register throws, and registering
			// before connect lets the selector report the connect completion.
			channelSelector = Selector.open();

			npushSocketChannel = SocketChannel.open();
			npushSocketChannel.socket().setKeepAlive(true);
			npushSocketChannel.configureBlocking(false);
			npushSocketChannel.register(channelSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
			npushSocketChannel.connect(sockAddress);
	        
			// Encodes SettingNpush into the send buffer; the loop writes it once the connect
			// finishes, and a false result makes this method return -1.
			ret = addBufferPool(SettingNpush);
		} catch (UnresolvedAddressException e) {
			Logger.e(e);
			closeNPushSocket();
			/* 소켓이 연결 불가능한 상태일때 서버주소를 초기화 */
			NNIConstant.nPushServerAddress = null;
			NNIConstant.lookupServerAddress = null;
			fireNetworkStatusChanged(-1);
			return -1;
		} catch (Exception e) { 
			closeNPushSocket();
			Logger.e("connectNPushServer exception!!", e);

			fireNetworkStatusChanged(-1);
			return -1;
		}
		

		if (!ret) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * reset(close) NPush Server Socket connection
	 * 
	 * @throws Exception
	 */
	synchronized public void closeNPushSocket() throws Exception {
		// The AES key flag and both cached server addresses are reset on every call, even when
		// nothing is open.
		AesPacket.getInstance().setAesSecretKey(false);

		NNIConstant.nPushServerAddress = null;
		NNIConstant.lookupServerAddress = null;
		// A failed write nulls the channel but leaves the selector, which is still closed here.
		if (npushSocketChannel == null && channelSelector == null) {
			return;
		}
		Logger.d(NNISocketChannel.class.getSimpleName() + ".closeNPushSocket()");
		if (npushSocketChannel != null) npushSocketChannel.close();
		npushSocketChannel = null;

		if (channelSelector != null) {
			// wakeup makes a thread blocked in select() return, so the loop sees either a zero
			// count or the closed selector and stops.
			channelSelector.wakeup();
			channelSelector.close();
		}
		channelSelector = null;
	}

	/**
	 * disconnectNPushServer
	 *
	 * @throws Exception
	 */
	public void disconnectNPushServer() throws Exception {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".disconnectNPushServer() ConnectServerType : " + connectServerType);
		
		// Status 3 is fired before closing; the loop's catch returns silently once the selector is
		// closed, so 3 stays the last status.
		fireNetworkStatusChanged(3);
		closeNPushSocket();
	}

	/**
	 * resetConnectServcer
	 *
	 * @throws IOException
	 * @throws Exception
	 */
	public void resetConnectNPushServer() throws IOException, Exception {
		Logger.d(NNISocketChannel.class.getSimpleName()+".resetConnectNPushServer()");
		closeNPushSocket();
		
		// Set directly, so the handler is not told about 0 before the reconnect request.
		networkStatus = 0;
		
		try {
			NNIRequestApi.connectNPushServer();		
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * resetConnectLookupServcer
	 *
	 * @throws IOException
	 * @throws Exception
	 */
	public void resetConnectLookupServer() throws Exception {
		Logger.d(NNISocketChannel.class.getSimpleName()+".resetConnectLookupServer()");
		closeNPushSocket();
	
		networkStatus = 0;
		
		try {
			NNIRequestApi.connectLookupServer();		
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	/**
	 * sendRequestPacket send packet to server
	 *
	 * @param jsonData json data
	 * @throws IOException
	 */
	synchronized public int sendRequestPacket(JSONObject jsonData) throws IOException {
		// Returns -2 if the packet can't be encoded, there is no channel, the connect is still
		// pending, or the write fails; 0 means the whole send buffer was written.
		if (!addBufferPool(jsonData) || npushSocketChannel == null) {
			return -2;
		}

		if (!npushSocketChannel.isConnected()) {
			return -2;
		}

		Logger.i(NNISocketChannel.class.getSimpleName() + "[Send] sendRequestPacket() " + String.format("%s", jsonData.toString()));

		if (!writeChannel(AesBufferPool.getInstance().getSendBuffer())) {
			return -2;
		}
		return 0;
	}

	/**
	 * channelEvent process eventLoop
	 *
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public void peekChannelEventLoop() throws IOException, Exception {
		// Each select() blocks until a registered event or a wakeup; a zero count, as after the
		// wakeup in closeNPushSocket, ends the loop.
		Iterator<SelectionKey> channelIter;
		int selectCount = 0;

		Logger.d("peekChannelEventLoop thread start " + (!NNINetworkController.getInstance().isShutdown()));
		while (!NNINetworkController.getInstance().isShutdown()) {
			try {
				if (channelSelector == null || npushSocketChannel == null) { 
					Logger.d("peekChannelEventLoop thread end");
					return;
				}
				selectCount = channelSelector.select();
				if (selectCount == 0) {
					Logger.d("peekChannelEventLoop thread end by selectCount == 0");
					return;
				}
				channelIter = channelSelector.selectedKeys().iterator();
				while (channelIter.hasNext()) {
					SelectionKey key = channelIter.next();
					// The selector never clears its selected-key set by itself, so a key left in
					// it would be handled again after the next select.
					channelIter.remove();
					if (key.isConnectable() && key.isValid()) {
						if (npushSocketChannel != null && npushSocketChannel.isConnectionPending()) {
							// A failed connect throws here, so the catch below closes the socket
							// and fires -1.
							npushSocketChannel.finishConnect();
						}
						// With OP_CONNECT left set on a connected channel, select() would keep
						// reporting the key and the loop would spin.
						key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);

						// Flushes the packet queued by connectNPushServer; the boolean result is
						// not checked.
						writeChannel(AesBufferPool.getInstance().getSendBuffer());

						switch (connectServerType) {
						case NNIConstant.REQ_LOOKUP_CONNECT:
							fireNetworkStatusChanged(NNIConstant.NETWORK_STATUS_CONNECTED_LOOKUP);
							Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_LOOKUP, REQ_LOOKUP_CONNECT");
							break;
						case NNIConstant.REQ_NPUSH_CONNECT:
							fireNetworkStatusChanged(NNIConstant.NETWORK_STATUS_CONNECTED_NPUSH);
							Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_NPUSH, REQ_NPUSH_CONNECT");
							break;
						}
					}

					if (key.isReadable() && key.isValid()) {
                        // 패킷 수신 시 카운트를 증가해서 WakeLock 걸어 놓음
                        NNIConstant.wakeLockRefCount.incrementAndGet();
                        if(!mWakeLock.acquire(1500)) {
                            // 획득에 실패 했으니 다시 감소 시킴
                            NNIConstant.wakeLockRefCount.decrementAndGet();
                        }               
						
						routePackets();
						// End-of-stream seen by readChannel is turned into an exception, so the
						// catch below closes the socket and fires -1.
						if (!isConnect) {
							Logger.d("npushSocketChennel.isConnected() : false, peekChannelEventLoop end");
							isConnect =true;
							throw new Exception();
						}
					}
				}
			} catch (Exception e) {
				// A selector closed by another thread (a disconnect) ends the loop; that thread
				// reports the status.
				if (channelSelector == null || !channelSelector.isOpen()) {
					return;
				}
				closeNPushSocket();
				Logger.e("peekChannelEventLoop exception", e);
				fireNetworkStatusChanged(-1);
				return;
			}
		}
	}


	/**
	 * routePackets
	 *
	 * @throws IOException
	 */
	void routePackets() throws IOException {
		// readChannel returning false (no bytes, end-of-stream, or no channel) skips delivery. The
		// handler is called without a null check, so setReceivedPacket must come before any data
		// arrives.
		synchronized(this) {
			if( !readChannel() ) { return; }

			AesBufferPool abp = AesBufferPool.getInstance();
			List<JSONObject> jList = abp.getJsonPacketLists();

			if (jList != null) {
				for (int i=0; i<jList.size(); i++) {
					JSONObject jsonObject = jList.get(i);
					
					receivedPacketHandler.onReceivedPacket(jsonObject);
				}
			}
			// The pool's packet lists are cleared after each delivery, including when
			// getJsonPacketLists returned null.
			abp.removeAllPacketLists();
		}
	}

	/**
	 * writeChannel
	 *
	 * @param sendBuffer op
	 * @throws IOException
	 */
	synchronized boolean writeChannel(byte[] sendBuffer) throws IOException {
		boolean bReturn = true;

		// On a non-blocking channel one write() may take only part of the buffer, even 0 bytes, so
		// the loop repeats until nothing remains. Any failure closes and nulls the channel and
		// returns false.
		if( sendBuffer == null || npushSocketChannel == null ) {
			return false;
		}

		ByteBuffer buffer = ByteBuffer.wrap(sendBuffer);
		try {
			while (buffer.hasRemaining()) {
				long len = npushSocketChannel.write(buffer);
				Logger.d(String.format("write size = %d", len));
			}
		} catch (IOException e) {
			bReturn = false;
			Logger.e(e);
			if (npushSocketChannel != null) {
				npushSocketChannel.close();
				npushSocketChannel = null;
			}
		} catch (Exception e) {
			bReturn = false;
			if (npushSocketChannel != null) {
				npushSocketChannel.close();
				npushSocketChannel = null;
			}
			Logger.e(e);
		}

		return bReturn;
	}

	/**
	 * readChannel
	 *
	 * @return read status
	 * @throws IOException
	 */
	boolean readChannel() throws IOException {
		synchronized (this) {
			if( npushSocketChannel == null) {
				return false;
			}

			AesBufferPool abp = AesBufferPool.getInstance();
			boolean bReturn = true;
			int byteCount = 0;

			// Bytes are read in 4096-byte chunks, and each chunk is copied into an array of the
			// exact size read.
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			

			if (!npushSocketChannel.isConnected()) {
				Logger.d("NniSocketChannel.readChannel(): npushSocketChannel.isConnected() = false" );
				isConnect = false;
				return false;
			}
			
			// Drains the socket until read returns 0: with 5000 bytes waiting, it reads 4096, then
			// 904, then 0, and makes two addRecvBuffer calls before returning true. A first read
			// of 0 returns false, and -1 also sets isConnect false; a -1 or exception on a later
			// read just ends the loop.
			if( (byteCount = npushSocketChannel.read(buffer)) > 0 ) {
				do {
					byte[] readBuffer = new byte[buffer.position()];
					buffer.flip();
					buffer.get(readBuffer);
					buffer.clear();
					
					abp.addRecvBuffer(readBuffer);
					
					try {
						byteCount = npushSocketChannel.read(buffer);
					}catch (Exception e) {
						Logger.e("NniSocketChannel.readChannel(): readchannel failed!!",e);
						break;
					}
				} while (byteCount > 0);
			} else {
				if (byteCount == 0) {
					bReturn = false;
				} else {
					Logger.i(String.format("NniSocketChannel.readChannel(): reason %d disconnected.", byteCount));
					bReturn = false;
					isConnect = false;
				}
			}
			return bReturn;
		}
	}

	/**
	 * addBufferPool
	 *
	 * @param bufferData connected data
	 * @return isAdded
	 * @throws IOException
	 */
	synchronized boolean addBufferPool(byte[] bufferData) throws IOException {
		// Wraps the bytes as one AesPacket and appends them to the pool's send buffer; it always
		// returns true.
		AesPacket packets = AesPacket.getInstance();
		packets.createPacket(bufferData);

		byte[] agencyPacket = packets.getPacketBytes();
		AesBufferPool abp = AesBufferPool.getInstance();
		abp.addSendBuffer(agencyPacket);
		return true;
	}

	/**
	 * addBufferPool
	 *
	 * @param jsonData json String
	 * @return isCreate
	 * @throws IOException
	 */
	synchronized boolean addBufferPool(JSONObject jsonData) throws IOException {
		// False when there is no channel, the JSON is null, or JsonTranslator yields null;
		// otherwise the byte overload's result.
		if (npushSocketChannel == null) {
			return false;
		}

		if (jsonData == null) {
			return false;
		}

		byte[] GCMDData = JsonTranslator.toBytes(jsonData);
		if (GCMDData == null) {
			return false;
		}

		return addBufferPool(GCMDData);
	}

	/**
	 * getCurrentNetworkStatus
	 *
	 * @return network status
	 */
	public int getCurrentNetworkStatus() {
		return networkStatus;
	}
	/**
	 * setCurrentNetworkStatus
	 *
	 * @param status
	 */
	public void setCurrentNetworkStatus(int status) {
		fireNetworkStatusChanged(status);
	}

	/**
	 * set Current networkStatus and inform outside
	 *
	 * @param status
	 */
	void fireNetworkStatusChanged(int status) {
		// Stored before the handler runs, so getCurrentNetworkStatus inside the callback already
		// sees the new value; the handler is optional.
		networkStatus = status;
		Logger.d("fireNetworkStatusChanged = " + status);

		if(networkStatusChangedHandler != null)
			networkStatusChangedHandler.onNetworkStatusChanged(status);
	}

	public void refuseNPushServer() {
	}
}
