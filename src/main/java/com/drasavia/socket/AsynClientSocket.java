/*
 * Keeps one TCP client connection that sends and receives strings framed by
 * DataOutputStream.writeUTF and DataInputStream.readUTF. connect() opens the socket on a new
 * thread, then starts a Receiver thread that loops on readUTF and passes each string to the
 * registered listener. sendMessage() adds strings to a shared list, and the Sender runnable
 * empties that list on the Handler thread. The listener must be registered before connect(),
 * because callbacks are called without a null check and run on worker threads.
 */
package com.drasavia.socket;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AsynClientSocket {
	
	private IReceiveListner mIReceiveListner;
	
	/**
	 * These codes go as the first argument of onError and say which step failed: receive loop,
	 * send, socket close or connect.
	 */
	public static final int ERR_INPUT = 0; 
	public static final int ERR_OUTPUT = 1;
	public static final int ERR_SOCKET = 2;
	public static final int ERR_CONNECT = 3;
	public static final int ERR_DISCONNECT = 4;
	
	public void registerReceiveListner(IReceiveListner listner){
		mIReceiveListner = listner;
	}

	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private Receiver receiver;

	private String ip;
	private int port;
	
	/**
	 * Pending outgoing strings, shared by caller threads and the sender thread; every access locks
	 * the list itself.
	 */
	private List<String> messages;
	private Handler senderHandler;
	
	public AsynClientSocket(String ip, int port) {
		messages = new ArrayList<>();
		
		this.ip = ip;
		this.port = port;
	}
	
	/**
	 * Runs the blocking Socket constructor off the caller's thread; onConnected fires on that
	 * worker thread, before the receive loop starts. Sends go through a Handler on a thread of
	 * their own, which disconnect() ends.
	 */
	public void connect(){
		HandlerThread senderThread = new HandlerThread("Sender");
		senderThread.start();
		senderHandler = new Handler(senderThread.getLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					System.out.println("**Client Socket: connecting **");
					socket = new Socket(ip, port);
					System.out.println("**Client Socket: connected **");
					output = new DataOutputStream(socket.getOutputStream());
					input = new DataInputStream(socket.getInputStream());
					mIReceiveListner.onConnected("connected");
					receiver = new Receiver();
					Thread thread = new Thread(receiver);
					thread.start();

				} catch (IOException e) {
					// A failed connect quits the looper this call created, so its HandlerThread
					// ends.
					senderHandler.getLooper().quit();
					mIReceiveListner.onError(ERR_CONNECT, e.getMessage());
					System.out.println("**connect err: " + e.getMessage());
				}
			}
		}).start();
	}
	
	public void disconnect(){
		if(socket != null && !socket.isClosed()){
			try {
				System.out.println("**disconnecting...");
				socket.close();
				// Nulling socket makes isConnected() return false and makes sendMessage() drop new
				// messages.
				socket = null;
				input = null;
				output = null;
				receiver.stop();
				Sender.interrupt();
				senderHandler.getLooper().quit();
				mIReceiveListner.onDisconnected("disconnected");
				System.out.println("**disconnected.");
			} catch (IOException e) {
				mIReceiveListner.onError(ERR_DISCONNECT, e.getMessage());
				System.out.println("**disconnect error: " + e.getMessage());
			}
		}
	}
	
	public boolean isConnected(){
		return socket != null && socket.isConnected();
	}
	
	public void sendMessage(String msg){
		// Messages sent before the connect thread has set socket, or after disconnect, are dropped
		// without notice.
		if(socket != null && socket.isConnected()){
			synchronized (messages) {
				messages.add(msg);
			}
			// The same runnable is posted once per message, but each run empties the whole list;
			// with three sends queued before the first run, that run writes all three and the next
			// two write nothing.
			senderHandler.post(Sender);
		}
	}

	/**
	 * Posted as a Runnable, never started as a thread, so run() executes on the sender thread's
	 * Looper and writes with blocking socket I/O there.
	 */
	Thread Sender = new Thread(new Runnable() {
		public void run() {
			try {
				synchronized (messages) {
					for(String msg : messages){
						output.writeUTF(msg);
						output.flush();
						System.out.println("**Client send message: " + msg);
					}
					messages.clear();
				}
			} catch (IOException e) {
				// On a write failure, any queued strings not yet written are discarded with the
				// rest.
				synchronized (messages) {
					messages.clear();
				}
				mIReceiveListner.onError(ERR_OUTPUT, e.getMessage());
				System.out.println("**Client send err: " + e.getMessage());
			}
		}
	});

	class Receiver implements Runnable {
		/**
		 * The flag is only checked between reads, so a readUTF that is blocking is ended by
		 * disconnect() closing the socket, which throws into the catch below and reports
		 * ERR_INPUT.
		 */
		boolean onStart = true;

		public void stop(){
			onStart = false;
		}
		
		public void run() {
			try {
				while (onStart) {
					// Reads a two-byte length and then that many modified UTF-8 bytes, matching
					// writeUTF on the server side.
					String rMsg = input.readUTF();
					System.out.println("**Client receive message: " + rMsg);
					mIReceiveListner.receiveMsg(rMsg);
				}
				// Reached only when stop() took effect between reads without a read throwing.
				mIReceiveListner.onError(ERR_INPUT, "input is null");
			} catch (Exception e) {
				mIReceiveListner.onError(ERR_INPUT, e.getMessage());
				System.out.println("**Client receive err: " + e.getMessage());
			}
		}
	}

}
