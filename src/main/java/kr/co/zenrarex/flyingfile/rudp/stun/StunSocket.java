/*
 * A UDP socket runs its own receive thread and reads framed control datagrams until a connection
 * is made, while the owning client calls the send methods toward the address stored by setTarget.
 * Each frame starts with an 8-byte CRC32 header over the rest of the frame, followed by a one-byte
 * type. The first valid STUN response is parsed into a PublicEndPoint and passed to the listener.
 * A FLAG_CONN_ACK reports the sender's address through onConn and ends the loop.
 */
package kr.co.zenrarex.flyingfile.rudp.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.zip.CRC32;

import kr.co.zenrarex.flyingfile.rudp.util.Utils;
import kr.co.zenrarex.flyingfile.util.Log;

public class StunSocket extends DatagramSocket implements Runnable, IStunSocket
{
	/**
	 * These are the type codes read from the byte after the CRC header; the receive loop acts only
	 * on FLAG_RESPONSE_STUN and FLAG_CONN_ACK.
	 */
	public static final int FLAG_RESPONSE_STUN	= 45;
	public static final int FLAG_CONN			= 'o';
	public static final int FLAG_CONN_ACK		= 'p';

	private StunClient client 			= null;
	private StunSocketListener listener = null;

	private boolean isConnected			= false;
	private InetAddress targetAddr		= null;
	/**
	 * This is the destination of every send method, and it stays -1 until setTarget runs.
	 */
	private int 		targetPort		= -1;
	
	/**
	 * TAG is empty for the port constructor; the send methods use the shorter frame layout only
	 * when TAG equals "RUDPSocket".
	 */
	private String TAG = "";
	
	/**
	 * Set after the first accepted STUN response so that later responses are skipped, and reset to
	 * false when the connection is made.
	 */
	private volatile boolean isReceived	= false; //중복으로 무시하기 위한 것 

	/**
	 * Binds to the given local port; the client also serves as the listener for callbacks.
	 */
	public StunSocket(final StunClient client, final int port) throws SocketException
	{
		super(port);

		this.client = client;
		this.listener = client;
	}

	/**
	 * Binds to any free local port; strSecond becomes the TAG that selects the frame layout and
	 * prefixes log lines.
	 */
	public StunSocket(final StunClient client, final String strSecond) throws SocketException
	{
		super();

		this.client = client;
		this.listener = client;

		TAG = strSecond;
	}

	public void setTarget(final InetAddress targetAddr, final int targetPort)
	{
		this.targetAddr	= targetAddr;
		this.targetPort	= targetPort;
	}

	public InetAddress getTargetAddr()
	{
		return this.targetAddr;
	}

	public int getTargetPort()
	{
		return this.targetPort;
	}
	public boolean getIsReceived()
	{
		return this.isReceived;
	}
	
	public void setIsReceived(boolean isReceived)
	{
		this.isReceived = isReceived;
	}
	
	@Override
	public void run()
	{
		try
		{
			// Loops until a FLAG_CONN_ACK arrives; any exception, such as the socket being closed,
			// ends the thread instead.
			while (!isConnected)
			{	
				byte[] bRecvBuf = new byte[1024];
				DatagramPacket recvPacket = new DatagramPacket(bRecvBuf, bRecvBuf.length);
				this.receive(recvPacket);
				
				// Trims the data to the datagram's length so the CRC covers only received bytes;
				// receive drops anything past the 1024-byte buffer.
				byte[] bRecvData = new byte[recvPacket.getLength()];
				System.arraycopy(recvPacket.getData(), 0, bRecvData, 0, bRecvData.length);
				
				{
					byte[] bCRC = new byte[8] ;
					// Frames of 8 bytes or fewer have no type byte and are dropped, including the
					// 1-byte and 0-byte packets from sendConn(true) and the empty one from
					// sendSYN.
					if ( bRecvData.length <= bCRC.length )
					{
						continue ;
					}
					System.arraycopy(bRecvData, 0, bCRC, 0, bCRC.length) ;
					int nStart = bCRC.length ;
					
					CRC32 tCRC32 = new CRC32() ;
					// The checksum covers everything after the header, type byte included; a
					// mismatch drops the datagram without any callback.
					tCRC32.update(bRecvData, nStart, bRecvData.length - nStart) ;
					
					long nCRC = Utils.byteArraytoLong(bCRC) ;
					Log.d("KHY", "StunSocket nCRC: " + nCRC) ;
					if ( tCRC32.getValue() == nCRC )
					{
						byte[] bType = new byte[1] ;
						System.arraycopy(bRecvData, nStart, bType, 0, bType.length) ;
						nStart += bType.length ;
						
						int nType = (int)bType[0] ;
						// Converts the signed byte to 0..255 (byte -1 becomes 255) so it can match
						// the int flags.
						if ( nType < 0 )
						{
							nType += 0x100 ;
						}
						
						Log.d("KHY", TAG+"StunSocket nType: " + nType) ;
						switch(nType)
						{
							case FLAG_RESPONSE_STUN :
								// The payload needs at least 6 bytes: 4 for an IPv4 address and 2
								// for the port.
								if (!this.getIsReceived() && bRecvData.length - nStart >= 4 + 2)
								{
									Log.d("KHY", TAG+"FLAG_RESPONSE_STUN: getTargetAddr: " );
									byte[] bPubInfo = new byte[bRecvData.length - nStart] ;
									System.arraycopy(bRecvData, nStart, bPubInfo, 0, bPubInfo.length) ;
									nStart += bPubInfo.length ;
									
									final PublicEndPoint pep = parseResponseStun(bPubInfo) ;
									listener.onStunResponse(pep) ;
									
									setIsReceived(true);
								}
								break ;
							case FLAG_CONN_ACK :
								// Holding the StunClient's monitor serialises the onConn callback
								// and the state change with any other code that synchronises on
								// the same client.
								synchronized (client)
								{
									if (!isConnected)
									{
										final PublicEndPoint peer = new PublicEndPoint(recvPacket.getAddress(), recvPacket.getPort());
										listener.onConn(peer);
										isConnected = true;
										setIsReceived(false);
									}
								}
								break ;
							
						}
						
					}
					
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a connect frame to the target. With TAG "RUDPSocket" the frame is CRC + FLAG_CONN;
	 * otherwise it is CRC + FLAG_RESPONSE_STUN + FLAG_CONN, and the CRC covers the bytes after it.
	 * bEmptyData sends a single zero byte or a zero-length datagram instead.
	 */
	@Override
	public void sendConn(final boolean bEmptyData) throws IOException
	{
		DatagramPacket sendPacket = null ;
		
		if ("RUDPSocket".equals(TAG))
		{
			byte[] bType ={(byte)FLAG_CONN} ;
			
			CRC32 tCRC32 = new CRC32() ;
			tCRC32.update(bType, 0, bType.length) ;
			
			long nCRC = tCRC32.getValue() ;
			byte[] bCRC = Utils.longtoByteArray(nCRC) ;
			
			byte[] bPack = new byte[bCRC.length + bType.length ] ;
			
			int nStart = 0 ;
			System.arraycopy(bCRC, 0, bPack, nStart, bCRC.length) ;
			nStart += bCRC.length ;
			
			System.arraycopy(bType, 0, bPack, nStart, bType.length) ;
			nStart += bType.length ;
			
			if ( !bEmptyData )
			{
				sendPacket = new DatagramPacket(bPack, bPack.length, targetAddr, targetPort) ;
			}
			else 
			{
				byte[] noData = new byte[1];
				sendPacket = new DatagramPacket(noData, noData.length, targetAddr, targetPort) ;
			}
				
			this.send(sendPacket);
		}
		else
		{
			byte[] bType ={(byte)FLAG_CONN} ;
			byte[] bRSTUN ={(byte)FLAG_RESPONSE_STUN} ;
			
			CRC32 tCRC32 = new CRC32() ;
			tCRC32.update(bRSTUN, 0, bRSTUN.length) ;
			tCRC32.update(bType, 0, bType.length) ;
			
			long nCRC = tCRC32.getValue() ;
			byte[] bCRC = Utils.longtoByteArray(nCRC) ;
			
			byte[] bPack = new byte[bCRC.length + bRSTUN.length + bType.length ] ;
			
			int nStart = 0 ;
			System.arraycopy(bCRC, 0, bPack, nStart, bCRC.length) ;
			nStart += bCRC.length ;
			
			System.arraycopy(bRSTUN, 0, bPack, nStart, bRSTUN.length) ;
			nStart += bRSTUN.length ;
			
			System.arraycopy(bType, 0, bPack, nStart, bType.length) ;
			nStart += bType.length ;
			
			if ( !bEmptyData )
			{
				sendPacket = new DatagramPacket(bPack, bPack.length, targetAddr, targetPort) ;
			}
			else
			{
				sendPacket = new DatagramPacket(bPack, 0, targetAddr, targetPort) ;
			}
			
			this.send(sendPacket);
		}
	}
	
	/**
	 * Uses the same two layouts as sendConn with FLAG_CONN_ACK in place of FLAG_CONN; only the
	 * "RUDPSocket" layout puts FLAG_CONN_ACK in the type byte that the receive loop switches on.
	 */
	@Override
	public void sendConnACK() throws IOException
	{
		DatagramPacket sendPacket = null ;
		
		Log.d("KHY", TAG+"여기서 112를 쏘자~~~~~~!!!!") ;
		byte[] bType ={(byte)FLAG_CONN_ACK} ;
		
		if ("RUDPSocket".equals(TAG))
		{
			CRC32 tCRC32 = new CRC32() ;
			tCRC32.update(bType, 0, bType.length) ;
			
			long nCRC = tCRC32.getValue() ;
			byte[] bCRC = Utils.longtoByteArray(nCRC) ;
			
			byte[] bPack = new byte[bCRC.length + bType.length ] ;
			
			int nStart = 0 ;
			System.arraycopy(bCRC, 0, bPack, nStart, bCRC.length) ;
			nStart += bCRC.length ;
			
			System.arraycopy(bType, 0, bPack, nStart, bType.length) ;
			nStart += bType.length ;
			
			sendPacket = new DatagramPacket(bPack, bPack.length, targetAddr, targetPort);
			Log.d("KHY", TAG+"xxxxxxxxxxx RUDPSocket CRC: " + nCRC + " xxxxxxxxxxx") ;
		}
		else
		{
			byte[] bRSTUN ={(byte)FLAG_RESPONSE_STUN} ;
			
			CRC32 tCRC32 = new CRC32() ;
			tCRC32.update(bRSTUN, 0, bRSTUN.length) ;
			tCRC32.update(bType, 0, bType.length) ;
			
			long nCRC = tCRC32.getValue() ;
			byte[] bCRC = Utils.longtoByteArray(nCRC) ;
			
			byte[] bPack = new byte[bCRC.length + bRSTUN.length + bType.length ] ;
			
			int nStart = 0 ;
			System.arraycopy(bCRC, 0, bPack, nStart, bCRC.length) ;
			nStart += bCRC.length ;
			
			System.arraycopy(bRSTUN, 0, bPack, nStart, bRSTUN.length) ;
			nStart += bRSTUN.length ;
			
			System.arraycopy(bType, 0, bPack, nStart, bType.length) ;
			nStart += bType.length ;
			
			sendPacket = new DatagramPacket(bPack, bPack.length, targetAddr, targetPort) ;
			Log.d("KHY", TAG+"xxxxxxxxxxx CRC: " + nCRC + " xxxxxxxxxxx") ;
		}
		
		this.send(sendPacket);
	}
	
	/**
	 * Sends an empty datagram to the target; this class's receive loop drops it at the length
	 * check.
	 */
	@Override
	public void sendSYN() throws IOException
	{
		byte[] bSYN = new byte[0];
		DatagramPacket sendPacket = new DatagramPacket(bSYN, bSYN.length, targetAddr, targetPort);
		
		this.send(sendPacket);
	}
	
	/**
	 * Reads 4 IPv4 address bytes and then a 2-byte port; the port passes through
	 * Utils.byteArraytoChar, and since char is unsigned it stays in 0..65535. Returns null if the
	 * address cannot be built; input shorter than 6 bytes makes arraycopy throw.
	 */
	public PublicEndPoint parseResponseStun(byte[] bPubInfo) 
	{
		PublicEndPoint curPubEndPoint = null;
		
		byte[] bIP = new byte[4] ;
		byte[] bPort = new byte[2] ;
		System.arraycopy(bPubInfo, 0, bIP, 0, bIP.length) ;
		System.arraycopy(bPubInfo, 0+bIP.length, bPort, 0, bPort.length) ;
		
		int nPort = bPort.length ;
		try
		{
			InetAddress addr = InetAddress.getByAddress(bIP) ;
			char port = Utils.byteArraytoChar(bPort) ;
			curPubEndPoint = new PublicEndPoint(addr, port) ;
		}
		catch ( Exception e )
		{
			e.printStackTrace() ;
		}
		
		return curPubEndPoint ;
	}
}
