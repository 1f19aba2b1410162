/*
 * Runs a TCP server that accepts connections on a background thread and wraps each one in a Client
 * thread, which reads writeUTF-framed strings and forwards them to the listener. The clients list
 * is shared by the accept thread, the Client threads and callers of broadcast and
 * disconnectAllClient, and each of them locks the list while changing or copying it.
 * Client.disconnect closes the streams and removes the client from the list, and send calls it on
 * any failure. broadcast and notify both write through Client.send.
 */
package com.drasavia.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AsynServerSocket {

	private ServerSocket serverSocket;
	private List<Client> clients;
	private int port;

	/**
	 * Used both as the ServerSocket queue length and as the cap on tracked clients; with 150
	 * clients in the list, the next accepted socket is closed at once.
	 */
	private static final int BACKLOG = 150;
	
	private IServerInfoListner mIServerInfoListner;
	public void registerIServerInfoListner(IServerInfoListner listner) {
		mIServerInfoListner = listner;
	}
	
	public AsynServerSocket(int port){
		this.port = port;
		clients = new ArrayList<>();
	}
	
	public void connect(){
		new Thread(new Runnable() {
			public void run() {
				try {
					serverSocket = new ServerSocket(port, BACKLOG);
					// The local host's address and name are each passed to the listener with a
					// trailing newline.
					InetAddress mInetAddress = InetAddress.getLocalHost();
					mIServerInfoListner.getServerInfo(mInetAddress.getHostAddress() +"\n");
					mIServerInfoListner.getServerInfo(mInetAddress.getHostName()+"\n");
					System.out.println("** start server **");
					// Loops until accept throws; a connection over the cap is accepted and closed
					// at once.
					while (true) {
						Socket client = serverSocket.accept();
						System.out.println("**accepted **");
						if(clients.size()<BACKLOG){
							Client c = new Client(client);
							synchronized (clients) {
								clients.add(c);
							}
							c.start();
							System.out.println("** current client number: "+ clients.size());
							String hostIP = client.getInetAddress().getHostAddress();
							mIServerInfoListner.getUserLog("connect: " + hostIP);
							mIServerInfoListner.onAddClient(c);
						}else{
							System.out.println("** out of backlog: " + clients.size());
							client.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}).start();
	}
	
	public void disconnectAllClient(){
		synchronized (clients) {
			// iterate over a copy: disconnect() removes the client from the list
			for(Client c : new ArrayList<>(clients)){
				c.disconnect();
			}
			clients.clear();
		}
	}
	
	public class Client extends Thread{
		
		/**
		 * Stays false if the streams could not be opened in the constructor, so run() skips the
		 * loop and goes straight to disconnect().
		 */
		boolean isConnect;
		String hostName;
		Socket socket;
		DataInputStream input;
		DataOutputStream output;

		public Client(Socket clientSocket) {
			this.socket = clientSocket;
			// Holds the peer's IP address text, which the listener callbacks use to identify the
			// client.
			hostName = clientSocket.getInetAddress().getHostAddress();
			try {
				input = new DataInputStream(clientSocket.getInputStream());
				output = new DataOutputStream(clientSocket.getOutputStream());
				isConnect = true;
			} catch (IOException e) {
				isConnect = false;
			}
		}
		
		public void run() {
			while(isConnect){
				if(input == null || socket == null){
					continue;
				}else{
					try {
						String rMsg = input.readUTF();
						mIServerInfoListner.receiveMsg(hostName, rMsg);
						
						System.out.println("revice from " + socket.getInetAddress().getHostName() + ": " + rMsg);
					} catch (IOException e) {
						disconnect();
						isConnect = false;
						mIServerInfoListner.getUserLog("disconnect: " + hostName);
						System.out.println("** Server revice err: " 
								+ e.getMessage());
					}
				}
			}
			// After a read failure this second call does nothing, because socket is already null.
			disconnect();
		}
		
		private void send(String message){
			try{
				// Once disconnect() has run, socket is null, so a later send takes the else branch
				// and only clears the flag.
				if(socket != null && socket.isConnected()){
					output.writeUTF(message);
					mIServerInfoListner.sendMsg("to " + hostName + ": " + message);
					System.out.println("send: " + message);
				}else{
					disconnect();
					isConnect = false;
				}
			}catch(IOException e){
				disconnect();
				isConnect = false;
				mIServerInfoListner.getUserLog("disconnect: " + hostName);
				System.out.println("** Server send err: " + e.getMessage());
			}
		}
		
		private void disconnect(){
			// Locks the list so that removal cannot interleave with broadcast's copy or the accept
			// thread's add; the null check makes repeat calls no-ops.
			synchronized (clients) {	
				if(socket != null){
					try {
						input.close();
						input = null;
						output.close();
						output = null;
						socket.close();
						socket = null;						
						
						clients.remove(this);
						System.out.println("** current client number: "+ clients.size());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Writes happen on the caller's thread while the list lock is held, so clients are served one
	 * after another.
	 */
	public void broadcast(String msg){
		synchronized (clients) {			
			// iterate over a copy: a failed send removes the client from the list
			for(Client s : new ArrayList<>(clients)){
				s.send(msg);
			}
		}
	}
	
	/**
	 * Overloads Object.notify with a different signature and writes to a single client on the
	 * caller's thread.
	 */
	public void notify(Client client, String msg){
		client.send(msg);
	}
}
