package kr.co.zenrarex.flyingfile.rudp;

/**
 * 태스크의 수신과 대한 리스너
 * 
 */
public interface RUDPRecvtaskListener 
{
	/**
	 * Called for each decoded message.
	 */
	public void onRecv(RUDPRecvTaskProgress progress);
	/**
	 * Called once when the receive loop ends.
	 */
	public void onFinishListen();
}
