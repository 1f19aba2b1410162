/*
 * Callbacks from AsynClientSocket, all called on its worker threads.
 */
package com.drasavia.socket;

public interface IReceiveListner {
	public void receiveMsg(String message);
	public void onConnected(String message);
	public void onDisconnected(String message);
	public void onError(int errCode,String message);
}
