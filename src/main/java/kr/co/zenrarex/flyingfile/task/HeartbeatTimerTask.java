/*
 * Timer task that, on each run, sends one UDP datagram through the service's datagram socket. On
 * the relay-server route the packet comes from makeDummyPacket; on other routes it is an empty
 * datagram sent to the host and port in the session's message parameters. A run returns early when
 * the service, the socket or the session information is null.
 */
package kr.co.zenrarex.flyingfile.task;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.TimerTask;

import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.udp.UDP;

/**
 * 
 * 하트비트 메시지 송신을 처리하는 TimerTask
 *
 */
public class HeartbeatTimerTask extends TimerTask {
	private BackgroundService service = null;
    public HeartbeatTimerTask(BackgroundService _service) {
    	this.service = _service;
	}

	@Override
    public void run() {
		if(this.service == null) {
			return;
		}
		DatagramSocket datagramSocket = this.service.getDatagramSocket();
    	BackgroundServiceSessionInfoDomain sessionInfo = this.service.getSessionInformation();
    	if(datagramSocket == null || sessionInfo == null) {
    		return;
    	}
    	DatagramPacket sendPacket = null;
    	UDPMessageDomain param = sessionInfo.getMessageParam();
    	// When param is null or the host can't be resolved, sendPacket stays null; send then
    	// throws, and the catch below prints it, so that run sends nothing.
    	if(param != null) {
			if(param.isServerrelay() == UDP.M_SERVER_RELAY) {
				sendPacket = UDPMessageRequestFactory.getInstance().makeDummyPacket(param);
			} else {
		    	// A zero-length payload: the datagram itself is the heartbeat, not its contents.
		    	byte[] sendMessage = new byte[0];
		    	try {
					sendPacket = new DatagramPacket(
							sendMessage
							, sendMessage.length
							, Inet4Address.getByName(param.getHost())
							, param.getPort());
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
    	}
		try {
			datagramSocket.send(sendPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
