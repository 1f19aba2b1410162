/*
 * Callbacks from AsynServerSocket, called on its background threads and, for sendMsg, on the
 * sending caller's thread.
 */
package com.drasavia.socket;

public interface IServerInfoListner {
	public void getUserLog(String mes);
	public void receiveMsg(String ip, String mes);
	public void sendMsg(String mes);
	public void getServerInfo(String mes);
	public void onAddClient(AsynServerSocket.Client client);
}
