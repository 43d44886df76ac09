/*
 * Exchanges space-separated, text-headed datagrams with one server. run is the receive loop; it
 * first starts a second thread that pings, then sends the oldest queued item once per TIMEOUT
 * until a "GOT @<seq>" reply for it arrives. Per-command DataListeners both format outgoing
 * payloads and handle incoming ones. stopAll clears running and wakes the sender; both loops keep
 * going while the queue still holds items, and the send thread closes the socket on exit.
 */
package com.cylavio.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UdpClient extends Thread {
	/**
	 * Milliseconds the send thread waits between sends of the unacknowledged item.
	 */
	private static int TIMEOUT=1000;
	
	protected boolean running=true;
	/**
	 * push adds at the head and the send thread reads the tail, so items go out oldest first and
	 * only one is in flight.
	 */
	protected Deque<SendData> sendQueue = new ArrayDeque<SendData>();
	
    private static final String LOG_TAG = "UDPClient";

    DatagramSocket socket;
	InetAddress hostAddress;
	int port;
	/**
	 * One listener per command name; adding again for a name replaces the earlier one. Used by
	 * both sendBytes and executeData.
	 */
	Map<String,DataListener> dataListeners=new HashMap<String,DataListener>();
	
	public void addDataListener(String commandname,DataListener dl){
		dataListeners.put(commandname, dl);
	}
	
	/**
	 * On failure the error is only printed; a null socket makes isConnected false and run return
	 * at once.
	 */
	public UdpClient(String host,int port,GaldeLinActivity activity) {
		activityReference = new WeakReference<GaldeLinActivity>(activity);
		try {
			socket = new DatagramSocket();
			hostAddress = InetAddress.getByName(host);
			this.port=port;

		} catch (IOException e) {
			
			e.printStackTrace();
		}		
	}
	
	
	BufferedReader input;
	DataOutputStream output;
	byte[] testdata;
	protected WeakReference<GaldeLinActivity> activityReference;
	public boolean isConnected(){
		return (socket!=null);
	}
	
	public void stopAll(){
		running=false;
		synchronized(sendQueue){
			sendQueue.notifyAll();
		}
		
	}

	synchronized public void sendString(String session_id,int board_id,int sequence_id, String cmd) throws IOException{
		sendBytes(session_id,board_id,sequence_id,cmd, null);
	}
	// Locks only the queue: the send thread holds the queue while it takes this client's lock.
	public void queueData(String session_id,int board_id,String cmd, byte[] data,int offset,int length){
		synchronized(sendQueue){
			// Nothing is notified here, so a new item may wait up to TIMEOUT ms for the send
			// thread's next pass.
			sendQueue.push(new SendData(session_id,board_id,cmd,data,offset,length));
			
		}
	}


	static class SendData{
		/**
		 * Shared by all clients; each SendData takes the next number, starting at 0.
		 */
		static int s_id=0;
		public String session_id;
		public int board_id;
		public int sequence_id;
		public String cmd;
		public byte[] data;
		
		public SendData(String session_id,int board_id,String cmd, byte[] data,int offset,int length){
			this.session_id=session_id;
			this.board_id=board_id;
			this.cmd=cmd;
			// Keeps its own copy of the slice, e.g. offset 2 and length 3 copy bytes 2 to 4.
			this.data=(data!=null ? Arrays.copyOfRange(data,offset,offset+length):null);
			sequence_id=s_id++;
		}
	}
	
	public void startSendThread(){
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		    	ping();
		        while (running || sendQueue.size()>0){
		        	try {
		        	SendData sd;
			        synchronized(sendQueue){
				        // wait releases the queue lock and returns after TIMEOUT, an ack or
				        // stopAll; the tail stays queued after sending, so it is sent again on
				        // each pass until acknowledged.
				        sendQueue.wait(TIMEOUT);
				        if (sendQueue.size()>0){
					        sd = sendQueue.getLast();
							if (sd!=null){
								sendBytes(sd.session_id,sd.board_id,sd.sequence_id,sd.cmd,sd.data);
							}
				        }
				        
			        }
		        	} catch (InterruptedException e){
		        		Log.e(LOG_TAG, e.toString());
		        	} catch (IOException e) {
		        		Log.e(LOG_TAG, e.toString());
		
		        	}
		        }
		        Log.d(LOG_TAG,"END SendThread!");
		        // Closing the socket also makes a receive blocked in run throw, letting that loop
		        // check running again.
		        socket.close();
			}

		});
		thread.start();
	}
	
	public abstract static class DataListener{
		// ここでイベントを処理してコントロールに反映させる
		abstract void OnReceiveData(int user_id,int board,String cmd,InputStream is);
		/**
		 * Gzip by default; subclasses may call plainFormatter instead for uncompressed payloads.
		 */
		public void formatData(ByteArrayOutputStream bOut,byte data[],int offset,int length) throws IOException{
			
			// Listeners that do not override this send gzip payloads; when data is null nothing
			// follows the header.
			zipFormatter(bOut,data,offset,length);
			
		}
		protected void zipFormatter(ByteArrayOutputStream bOut,byte data[],int offset,int length) throws IOException{
			if (data!=null){
					GZIPOutputStream gz=new GZIPOutputStream(bOut);
					gz.write(data,offset,length);
					gz.close();
			}
			
		}
		protected void plainFormatter(ByteArrayOutputStream bOut,byte data[],int offset,int length) throws IOException{
			if (data!=null){
				bOut.write(data,offset,length);
			}
			
		}
		/**
		 * Decompresses while the streams report bytes available; returns null for an empty input
		 * or an empty result.
		 */
		public static byte[] unzip(InputStream is) throws IOException{
			if (is.available()>0){
				GZIPInputStream gz=new GZIPInputStream(is);
				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				
				byte[] buf=new byte[1024];
				while(gz.available()>0){
					int count=gz.read(buf,0,buf.length);
					if (count>0){
						bos.write(buf,0,count);
					}
				}
				gz.close();
				if (bos.size()>0){
					return bos.toByteArray();
				}else{
					return null;
				}
			}
			return null;
			
		}
		public static String scan(InputStream is)throws IOException{
			ByteArrayOutputStream bOut=new ByteArrayOutputStream();
			while(is.available()>0){
				int b=is.read();
				if (b==' '){
					break;
				}
				bOut.write(b);
			}
			return bOut.toString();
		}
		public static byte[] readAll(InputStream is)throws IOException{
			ByteArrayOutputStream bOut=new ByteArrayOutputStream();
			byte[] buf=new byte[256];
			while(is.available()>0){
				int count=is.read(buf);
				bOut.write(buf,0,count);
			}
			return bOut.toByteArray();
		}
		
	};
	
	synchronized public void sendBytes(String session_id,int board_id,int sequence_id,String cmd,byte data[],int offset,int length) throws IOException{
		
		ByteArrayOutputStream bOut=new ByteArrayOutputStream();
		
		byte[] header;
		if (sequence_id>-1){
			// E.g. session "abc", board 5, seq 3 and cmd "DRAW" give "abc 5 @3 DRAW " before the
			// payload.
			header = String.format("%s %d @%d %s ", session_id, board_id, sequence_id, cmd).getBytes();
		}else{
			header = String.format("%s %d %s ", session_id, board_id,cmd).getBytes();
		}
		bOut.write(header);
		// Without a listener for cmd the payload is gzipped, as formatData does by default.
		DataListener listener = dataListeners.get(cmd);
		if (listener != null) {
			listener.formatData(bOut, data, offset, length);
		} else {
			if (data != null) {
				GZIPOutputStream gz = new GZIPOutputStream(bOut);
				gz.write(data, offset, length);
				gz.close();
			}
		}
		DatagramPacket sendPacket = new DatagramPacket(bOut.toByteArray(), bOut.size(), hostAddress, port);
		socket.send(sendPacket);
	}
	
	synchronized public void sendBytes(String session_id,int board_id,int sequence_id,String cmd, byte data[]) throws IOException{	
	    // Null data sends the header alone, with length 0.
	    sendBytes(session_id,board_id,sequence_id,cmd,data,0,(data!=null ? data.length : 0));	
	}

	
	@Override
	public void run() {
		if (socket == null){
			return ;
		}
		startSendThread();
		// Longer datagrams are cut to this size; the copy below keeps only the received length.
		byte[] receiveData = new byte[12800]; 
		while (running || sendQueue.size()>0){
	
	            try {
					DatagramPacket receivePacket = new DatagramPacket(receiveData,
					                  receiveData.length);
					
					socket.receive(receivePacket);
					executeData(Arrays.copyOf(receiveData, receivePacket.getLength()));
					
				} catch (IOException e) {
					Log.e("galdelin", e.toString());
				}
			
	            
			
	            
		}
        Log.d(LOG_TAG,"END ReceiveThread!");
	}

	
	protected void executeData(byte[] data) throws NumberFormatException, IOException{
		ByteArrayInputStream bs=new ByteArrayInputStream(data);
		
		int user_id=Integer.parseInt(DataListener.scan(bs));
		int board_id=Integer.parseInt(DataListener.scan(bs));
		String cmd=DataListener.scan(bs);
		// A GOT whose "@seq" matches the oldest queued item removes it and wakes the send thread,
		// so the next item goes out at once; other numbers are ignored.
		if (cmd.equals("GOT")){
			String strseq_id =DataListener.scan(bs);
			if (strseq_id.startsWith("@")){
				int seq_id=Integer.parseInt(strseq_id.substring(1));
				synchronized(sendQueue){
					if(sendQueue.size()>0){
						if (seq_id==sendQueue.getLast().sequence_id){
							Log.d(LOG_TAG,"GOT " + seq_id);
							sendQueue.pollLast();
							sendQueue.notifyAll();
						}
					}
				}
			}
		}		
		// The listener reads the rest of the stream, which begins after the command, or after the
		// sequence token for GOT.
		DataListener dl=dataListeners.get(cmd);
		if (dl!=null){
			dl.OnReceiveData(user_id, board_id, cmd, bs);
		}
	}
	
	protected void ping(){
		GaldeLinActivity activity = activityReference.get();
		if(activity!=null){
			try {
				// Only sent once a board is open; -1 leaves the sequence out, and the ping is sent
				// directly, not queued or resent.
				if(activity.board_id>0){
					sendBytes(activity.session_id, activity.board_id, -1, "PING", null, 0,0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
