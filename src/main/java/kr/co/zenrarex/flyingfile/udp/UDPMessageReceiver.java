/*
 * Receives datagrams from a UDP socket in a blocking loop, passes each one to the shared header
 * parser with this object as its callback, and turns the parsed message types and bodies into
 * typed handler calls. receive reuses one packet, resets its buffer before every read, and exits
 * only when an exception escapes its inner handlers, such as a failing receive. onMessage switches
 * on the numeric type and reads length-prefixed UTF-8 strings, ports and ids from the body in a
 * fixed order. For several types it picks the layout from the domain's relay mode. Decoded values
 * go to the registered UDPMessageReceiverCallback when one is set, otherwise to the matching
 * abstract method a subclass implements.
 */
package kr.co.zenrarex.flyingfile.udp;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import kr.co.zenrarex.flyingfile.component.service.backgroundservice.LogWrapper;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.LogOuter;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.util.WakeLockUtil;

/**
 * Abstract, so a subclass supplies every handler declared at the bottom. Implementing
 * UDPMessageHeaderParserCallback is what lets receive pass this object to the parser, which then
 * calls onMessage. The UDP.M_SERVER_RELAY and UDP.M_SERVER_STUN constants that select body layouts
 * come through the UDP superclass.
 */
public abstract class UDPMessageReceiver extends UDP implements UDPMessageHeaderParserCallback
{
	/**
	 * When non-null, onMessage routes decoded messages here instead of to this object's abstract
	 * methods. It is read on every message, so replacing it changes where the next message goes.
	 */
	private UDPMessageReceiverCallback callback;
	
	/**
	 * Starts with no callback, so until setMessageReceiverCallback is called every routed message
	 * reaches the subclass's own handler methods.
	 */
	public UDPMessageReceiver()
	{
		callback = null;
	}

	/**
	 * Setting null switches routing back to the subclass handlers. A non-null callback takes over
	 * every dispatching case except 132, which never checks the field.
	 */
	public void setMessageReceiverCallback(UDPMessageReceiverCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Blocks on the socket in an endless loop and hands each datagram to the header parser. The
	 * same dp object is reused for every datagram, and workerFlag is passed through unchanged to
	 * every parse call.
	 */
	public void receive(Context context, DatagramSocket ds, DatagramPacket dp, int workerFlag)
	{
		while(true)
		{
			try
			{
				try
				{
					// Requested before each blocking receive. Any failure here is printed and
					// ignored, so a wake-lock problem never stops the receive loop.
					WakeLockUtil.getInstance().changeToWakeMode(context);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// setData also resets the packet's offset to 0 and its length to 60000. Without
				// it, the length left over from a previous, shorter datagram would cap the next
				// receive. Datagrams longer than 60000 bytes are cut to fit, and each datagram
				// gets its own array.
				byte data[] = new byte[60000];
				dp.setData(data);
				// Blocks until a datagram arrives. An exception from here bypasses the inner catch
				// and reaches the outer one, which ends the loop.
				ds.receive(dp);
				// The 29- and 15-byte checks only log; those datagrams still go on to the parser
				// below.
				if (dp.getLength() == 29 ){
					LogWrapper.getInstance().print("29바이트");
				}
				
				if (dp.getLength() == 15 ){
					Log.d("KHY","15바이트 ip: "+ dp.getAddress().getHostAddress() );
					Log.d("KHY","15바이트 ip: "+ dp.getPort() );
				}
				
				try
				{
					if(dp.getLength() == 9)
					{
						// 수신한 데이터의 길이가 9인 경우 파서를 거치지 않고 skip.
						continue;
					}
					// The parser receives this object as its callback, so parsed messages come
					// back through onMessage. Exceptions from parsing are printed and the loop
					// continues, so one malformed datagram does not stop reception.
					UDPMessageHeaderParser.getInstance().parse(workerFlag, dp, this);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Exception e)
			{
				// Reached only for failures outside the inner try blocks, mainly the blocking
				// receive. Breaking here is the only way out of the loop.
				e.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * Guards the 4-byte length prefixes read in onMessage before an array of that size is
	 * allocated. Without it, a decoded length of -1 would reach new byte[-1] and throw
	 * NegativeArraySizeException. A length of 100000 with 20 bytes left would allocate the whole
	 * array before get fails. Both now throw BufferUnderflowException, the same exception a short
	 * buffer gives, and a length equal to remaining() passes and consumes the rest of the body.
	 */
	private static void checkLength(ByteBuffer buffer, int length)
	{
		if(length < 0 || length > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}
	}
	
	@Override
	public void onSequenceTimeout(int type, char sequence)
	{
		
	}

	/**
	 * Fields are read strictly in wire order from the current buffer position, so reordering any
	 * read shifts every later field. A body shorter than its layout makes ByteBuffer.get throw
	 * BufferUnderflowException, and the handler is then not called. A null body throws
	 * NullPointerException in the cases that read it, while cases with no body fields never touch
	 * it.
	 */
	@Override
	public void onMessage(int type, char sequence, UDPMessageDomain domain, byte[] body)
	{
		ByteBuffer buffer;
		String email;
		byte data;
		byte[] temp;
		int nFileListYN;
		
		// Logs every type before dispatch, including types the switch ignores.
		Log.net("UDP", type);
		
		switch(type)
		{
		// Types 10 and 12 carry no body fields and differ only in the isWifi flag: 10 passes false
		// and 12 passes true.
		case 10:
			if(this.callback != null)
			this.callback.onConnect(domain, sequence, false);
			else
			onConnect(domain, sequence, false);
			break;
		case 12:
			Log.net("UDP", 12);
			if(this.callback != null)
			this.callback.onConnect(domain, sequence, true);
			else
			onConnect(domain, sequence, true);
			break;
		case 13:
			Log.net("UDP", 13);
			// Copies the body into a fresh heap buffer and rewinds to position 0, so reads start
			// at the first body byte. The body-reading cases below repeat this same setup.
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			// The first body byte is the email's byte length.
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			// Declared inside case 13, but a switch body is one scope, so every later case reuses
			// i. It must stay declared above its first use, and each case assigns it before
			// reading it.
			int i;
			// Java bytes are signed, so lengths above 127 arrive negative: 0xC8 reads as -56 and
			// becomes 200. The email is therefore 0 to 255 bytes long, and a length of 0 yields an
			// empty string.
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			// If the length byte claims more bytes than remain, this get throws
			// BufferUnderflowException and no handler runs.
			buffer.get(temp, 0, temp.length);
			try
			{
				// Decoded as UTF-8; the catch falls back to the platform default charset.
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			// A registered callback takes precedence; the subclass method runs only when no
			// callback is set.
			if(this.callback != null)
			this.callback.onAgentShutdown(domain, sequence, email);
			else
			onAgentShutdown(domain, sequence, email);
			break;
		// Types 15, 17, 19 and 39 share type 13's layout, a single one-byte-length email, and
		// differ only in which handler receives it.
		case 15:
			Log.net("UDP", 15);
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onAgentLogout(domain, sequence, email);
			
			else
			onAgentLogout(domain, sequence, email);
			break;
		case 17:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			// The string decoded in the email layout is handed over as onPasswordChange's third
			// argument.
			if(this.callback != null)
			this.callback.onPasswordChange(domain, sequence, email);
			else
			onPasswordChange(domain, sequence, email);;
			break;
		case 19:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onEmailChange(domain, sequence, email);
			else
			onEmailChange(domain, sequence, email);
			break;
		case 21:
			if(this.callback != null)
			this.callback.onDropAccount(domain, sequence);
			else
			onDropAccount(domain, sequence);
			break;
		case 24:
			Log.net("UDP", 24);
			if(this.callback != null)
			this.callback.onResponseHeartbeat(domain, sequence);
			else
			onResponseHeartbeat(domain, sequence);
			break;
		// Layout: a one-byte-length email, then a 4-byte length decoded by
		// UnitTransfer.byteArrayToInt, then that many bytes of path.
		case 25:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			// filePath is declared here but also reused by case 141 through the shared switch
			// scope.
			String filePath;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			i = UnitTransfer.getInstance().byteArrayToInt(temp);
			checkLength(buffer, i);
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				filePath = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				filePath = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onRequestMobileFolderCreate(domain, sequence, email, filePath);
			else
			onRequestMobileFolderCreate(domain, sequence, email, filePath);
			break;
		// Two 4-byte-length strings follow the email, old path first. Each length is checked
		// against what remains before its array is allocated.
		case 27:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			String oldFilePath;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			i = UnitTransfer.getInstance().byteArrayToInt(temp);
			checkLength(buffer, i);
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				oldFilePath = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				oldFilePath = new String(temp);
			}
			
			String newFilePath;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			i = UnitTransfer.getInstance().byteArrayToInt(temp);
			checkLength(buffer, i);
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				newFilePath = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				newFilePath = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onRequestMobileFileRename(domain, sequence, email, oldFilePath, newFilePath);
			else
			onRequestMobileFileRename(domain, sequence, email, oldFilePath, newFilePath);
			break;
		// Types 30, 32, 61, 42, 36, 109, 110 and 44 read no body fields; only domain and sequence
		// are forwarded.
		case 30:
			if(this.callback != null)
			this.callback.onResponseMountEvent(domain, sequence);
			else
			onResponseMountEvent(domain, sequence);
			break;
		case 32:
			if(this.callback != null)
			this.callback.onResponseUnmountEvent(domain, sequence);
			else
			onResponseUnmountEvent(domain, sequence);
			break;
		case 61:
			Log.net("UDP", 60);
			if(this.callback != null)
			this.callback.onResponseMobileLogout(domain, sequence);
			else
			onResponseMobileLogout(domain, sequence);
			break;
		case 42:
			if(this.callback != null)
			this.callback.onResponsePCShutdown(domain, sequence);
			else
			onResponsePCShutdown(domain, sequence);
			break;
		// Same layout as type 25: the email, then a 4-byte-length path that is passed on as the
		// received path.
		case 33:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			String pcReceivedFilePath;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			i = UnitTransfer.getInstance().byteArrayToInt(temp);
			checkLength(buffer, i);
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				pcReceivedFilePath = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				pcReceivedFilePath = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onEventPCReceivedPathChange(domain, sequence, email, pcReceivedFilePath);
			else
			onEventPCReceivedPathChange(domain, sequence, email, pcReceivedFilePath);
			break;
		case 36:
			if(this.callback != null)
			this.callback.onResponseMobileReceivedPathChange(domain, sequence);
			else
			onResponseMobileReceivedPathChange(domain, sequence);
			break;
		// Layout: a one-byte-length email, a 2-byte length plus string, a 4-byte length plus
		// string, and one type byte. When the type is 2 or more, two extra bytes follow.
		case 38:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			// pcID, pcPort and name are declared in this case and reused by later cases through
			// the shared switch scope.
			String pcID;
			temp = new byte[2];
			buffer.get(temp, 0, temp.length);
			// Here the 2-byte value serves as the byte length of the following string. Because
			// char is unsigned, it ranges from 0 to 65535 and needs no sign fix, but it is not
			// passed through checkLength.
			char pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);
			LogWrapper.getInstance().print("아이피 길이 : " +(int)pcPort );
			temp = new byte[pcPort];
			buffer.get(temp, 0, temp.length);
			try
			{
				pcID = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				pcID = new String(temp);
			}
			LogWrapper.getInstance().print("아이피 : " +pcID );
			
			String name;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			i = UnitTransfer.getInstance().byteArrayToInt(temp);
			checkLength(buffer, i);
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				name = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				name = new String(temp);
			}
			
			byte nType;
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nType = temp[0];
			
			byte nCnt = 0;
			byte nOption = 0;
			// nType is a signed byte. A value of 3 reads nCnt and nOption from the next two bytes.
			// A value of 1, or any byte from 0x80 up (these read as negative), reads nothing more
			// and leaves both at 0. Each byte is sign-extended when passed as an int, so 0xFF
			// arrives as -1.
			if(nType >= 2)
			{
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nCnt = temp[0];
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nOption = temp[0];
			}

			if(this.callback != null)
				this.callback.onPCInformation(domain, sequence, email, pcID, name, nType, nCnt, nOption);

			else
				onPCInformation(domain, sequence, email, pcID, name, nType, nCnt, nOption);
			break;
		case 131:
			Log.d("KHY","131 M_PC_CANCLE");
			if(this.callback != null)
				this.callback.onResponseReceivePCCancleBtn(domain, sequence);
			else
				onResponseReceivePCCancleBtn(domain, sequence);
			break;
		case 132: // the agent's answer to the phone's cancel (131)
			// Unlike the other cases, this always calls the subclass method and ignores any
			// registered callback.
			onResponseMobileSendCancle(domain, sequence);
			break;
		case 133:

			Log.d("KHY","133 M_SEND_LIST_CANCLE");
			if(this.callback != null)
				this.callback.onRequestMobileSendListCancle(domain, sequence);
			else
				onRequestMobileSendListCancle(domain, sequence);
			break;
		case 39:
			buffer = ByteBuffer.allocate(body.length);
			buffer.put(body);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];
			
			if(data < 0)
			{
				i = data + 256;
			}
			else
			{
				i = data;
			}
			
			temp = new byte[i];
			buffer.get(temp, 0, temp.length);
			try
			{
				email = new String(temp, "utf-8");
			}
			catch(Exception e)
			{
				email = new String(temp);
			}
			
			if(this.callback != null)
			this.callback.onRequestStorageinfo(domain, sequence, email);
			else
			onRequestStorageinfo(domain, sequence, email);
			break;
		case 103:
			// The layout depends on domain.isServerrelay(). In M_SERVER_RELAY mode the email is
			// followed by 16 raw bytes, turned into a string by byteArrayToHex, and a status byte.
			// In M_SERVER_STUN mode only the status byte follows and pcID is null. In any other
			// mode a 2-byte port and one ignored byte follow, and the flag is 0.
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);

				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];
				String status = "";

				// The status byte is cast to char and compared with "T". 0x54 gives "T" and a flag
				// of 1. Any other byte gives 0, including negative ones that become chars such as
				// 0xFFFF.
				char tmp = (char) data;
				status = tmp + "";

				if(status.equals("T") == true)
					nFileListYN = 1;
				else
					nFileListYN = 0;

				buffer.clear();
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;
				pcID = null;

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];
				String status;
				char tmp = (char) data;
				status = tmp + "";

				if(status.equals("T") == true)
					nFileListYN = 1;
				else
					nFileListYN = 0;

				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);

				buffer.clear();
				nFileListYN = 0;
			}
			
			// Upload and download take email before sequence, unlike the other handlers.
			if(this.callback != null)
			this.callback.onRequestMobileFileUpload(domain, email, sequence, pcPort, pcID, nFileListYN!=0?true:false);
			else
			onRequestMobileFileUpload(domain, email, sequence, pcPort, pcID, nFileListYN!=0?true:false);
			break;
		// Same three layouts as type 103, but the trailing byte is read and dropped in every mode,
		// so only email, port and pcID reach the handler.
		case 101:
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);

				buffer.clear();
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;
				pcID = null;

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);

				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);

				buffer.clear();
			}
			
			if(this.callback != null)
			this.callback.onRequestMobileFileDownload(domain, email, sequence, pcPort, pcID);
			else
			onRequestMobileFileDownload(domain, email, sequence, pcPort, pcID);
			break;
		// Like type 101 without the trailing byte. Relay mode reads the 16-byte id, STUN mode
		// reads nothing after the email, and the remaining mode reads a 2-byte port.
		case 151:
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				buffer.clear();
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;
				pcID = null;

				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];
				
				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}
				
				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}
				
				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				buffer.clear();
			}
			
			if(this.callback != null)
			this.callback.onRequestMobileFileDelete(domain, sequence, email, pcPort, pcID);
			else
			onRequestMobileFileDelete(domain, sequence, email, pcPort, pcID);
			break;
		case 121:

			// The buffer is allocated once here and filled in each branch, because a common tail
			// after the branches reads the list fields from it.
			buffer = ByteBuffer.allocate(body.length);
			LogOuter.getInstance().outputFileList("FilelistLog","udp type : 121");
			LogOuter.getInstance().outputFileList("FilelistLog","udp sequence : "+((int) sequence));

			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if (data < 0) {
					i = data + 256;
				} else {
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try {
					email = new String(temp, "utf-8");
				} catch (Exception e) {
					email = new String(temp);
				}

				LogOuter.getInstance().outputFileList("FilelistLog", "udp email : " + email);

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				LogOuter.getInstance().outputFileList("FilelistLog", "udp sessionName : " + pcID);

				pcPort = (char)0;

			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN)// 중계서버로 L부분
			{
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				LogOuter.getInstance().outputFileList("FilelistLog","udp email : "+email);

				pcPort = (char)0;
				pcID = null;
			}
			else
			{

				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				LogOuter.getInstance().outputFileList("FilelistLog", "udp email : " + email);

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);
				LogOuter.getInstance().outputFileList("FilelistLog", "udp port : " + ((int) pcPort));
			}

			// Every branch must leave the position just past its mode-specific prefix, because
			// this tag byte is read from the shared position. It is converted to unsigned, like
			// the email length.
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			data = temp[0];

			if(data < 0)
			{
				nFileListYN = data + 256;
			}
			else
			{
				nFileListYN = data;
			}
			LogOuter.getInstance().outputFileList("FilelistLog", "udp listtype : " + nFileListYN);

			// listType stays null and detail stays false unless the tag is 70.
			String listType = null;
			int detail = 0;

			if(nFileListYN == 70)//('F'))
			{
				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				i = UnitTransfer.getInstance().byteArrayToInt(temp);
				checkLength(buffer, i);

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					listType = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					listType = new String(temp);
				}

				// The detail byte is optional: if the body ends right after the string, get throws
				// and the catch leaves detail at 0. A byte from 1 to 127 sets detail. A byte of 0,
				// or any byte from 0x80 up (these read as negative), does not.
				try{

					temp = new byte[1];
					buffer.get(temp, 0, temp.length);
					data = temp[0];
					if(data > 0){
						detail = 1;
					}else{
						detail = 0;
					}

				}catch(Exception e){

				}

			}

			buffer.clear();

			// The numeric tag goes to the int parameter, and the decoded string goes to the String
			// parameter after it.
			if(this.callback != null)
			this.callback.onRequestMobileFilelist(domain, sequence, email, pcPort, pcID, nFileListYN, listType, (detail!=0)?true:false);
			else
			onRequestMobileFilelist(domain, sequence, email, pcPort, pcID, nFileListYN, listType, (detail!=0)?true:false);
			break;
		case 109:
			if(this.callback != null)
			this.callback.onResponseFileDownloadRequestIsAlready(domain, sequence);
			else
			onResponseFileDownloadRequestIsAlready(domain, sequence);
			break;
		case 110:
			if(this.callback != null)
			this.callback.onResponseFileUploadRequestIsAlready(domain, sequence);
			else
			onResponseFileUploadRequestIsAlready(domain, sequence);
			break;
		case 106:

			// Type 106 has no email. Relay mode starts with the 16-byte id, STUN mode with the tag
			// byte, and the remaining mode with a 2-byte port. Each mode reads the tag byte, but
			// only port and pcID are forwarded.
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				buffer.clear();
				pcPort = 0;
			}

			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				pcID = null;

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				buffer.clear();
				pcPort = 0;
			}

			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				buffer.clear();
			}

			if(this.callback != null)
			this.callback.onResponsePCFileDownload(domain, sequence, pcPort, pcID);
			else
			onResponsePCFileDownload(domain, sequence, pcPort, pcID);
			break;
		case 108:
			// Like type 106, plus a 4-byte-length message after the tag byte. The decoded text is
			// forwarded through name as the handler's message argument.
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				i = UnitTransfer.getInstance().byteArrayToInt(temp);
				checkLength(buffer, i);

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);

				String text = null;

				try {
					text = new String(temp, "utf-8");
				} catch (Exception e) {
					text = new String(temp);
				}
				pcPort = 0;
				name = text;

				buffer.clear();
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				pcID = null;

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				i = UnitTransfer.getInstance().byteArrayToInt(temp);
				checkLength(buffer, i);

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);

				String text = null;

				try {
					text = new String(temp, "utf-8");
				} catch (Exception e) {
					text = new String(temp);
				}
				pcPort = 0;
				name = text;

				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nFileListYN = temp[0];

				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				i = UnitTransfer.getInstance().byteArrayToInt(temp);
				checkLength(buffer, i);

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);

				String text = null;

				try {
					text = new String(temp, "utf-8");
				} catch (Exception e) {
					text = new String(temp);
				}

				name = text;

				buffer.clear();
			}
			
			if(this.callback != null)
			this.callback.onResponsePCFileUpload(domain, sequence, pcPort, pcID, name);
			else
			onResponsePCFileUpload(domain, sequence, pcPort, pcID, name);
			break;
		case 141:
			// Relay mode reads the email, then the 16-byte id, and sends key 0 with an empty path.
			// The remaining non-STUN mode reads the email, then a 2-byte port, also with key 0 and
			// an empty path.
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);

				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;
				filePath = "";
				nFileListYN = 0;

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);

				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				buffer.clear();
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcPort = (char)0;
				pcID = null;
				filePath = "";

				// Only STUN mode carries a tag byte here, converted to unsigned. A tag of 70 adds
				// a 4-byte-length path; any other tag leaves the path empty. The tag itself is
				// forwarded as nKey.
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					nFileListYN = data + 256;
				}
				else
				{
					nFileListYN = data;
				}

				if(nFileListYN == 70)//('F'))
				{
					temp = new byte[4];
					buffer.get(temp, 0, temp.length);
					i = UnitTransfer.getInstance().byteArrayToInt(temp);
					checkLength(buffer, i);

					temp = new byte[i];
					buffer.get(temp, 0, temp.length);
					try
					{
						filePath = new String(temp, "utf-8");
					}
					catch(Exception e)
					{
						filePath = new String(temp);
					}
				}

				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				data = temp[0];

				if(data < 0)
				{
					i = data + 256;
				}
				else
				{
					i = data;
				}

				temp = new byte[i];
				buffer.get(temp, 0, temp.length);
				try
				{
					email = new String(temp, "utf-8");
				}
				catch(Exception e)
				{
					email = new String(temp);
				}

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				buffer.clear();
				filePath = "";
				nFileListYN = 0;
			}
			
			if(this.callback != null)
			this.callback.onRequestMobileThumbnail(domain, sequence, email, nFileListYN, filePath, pcPort, pcID);
			else
			onRequestMobileThumbnail(domain, sequence, email, nFileListYN, filePath, pcPort, pcID);
			break;
		case 124:
			// In STUN mode nothing is read from the body, so an empty body is accepted. The other
			// modes need 16 or 2 bytes.
			if(domain.isServerrelay() == UDP.M_SERVER_RELAY) // 중계서버로 W부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				pcID = UnitTransfer.getInstance().byteArrayToHex(temp);

				buffer.clear();
				pcPort = 0;
			}
			else if(domain.isServerrelay() == UDP.M_SERVER_STUN) // 중계서버로 L부분
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				pcID = null;
				buffer.clear();
				pcPort = 0;
			}
			else
			{
				buffer = ByteBuffer.allocate(body.length);
				buffer.put(body);
				buffer.position(0);

				pcID = null;

				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				pcPort = UnitTransfer.getInstance().byteArraytoChar(temp);

				buffer.clear();
			}
			
			if(this.callback != null)
			this.callback.onResponsePCFilelist(domain, sequence, pcPort, pcID);
			else
			onResponsePCFilelist(domain, sequence, pcPort, pcID);
			break;
		case 44:
			if(this.callback != null)
			this.callback.onResponseWifiTransfer(domain, sequence);
			else
			onResponseWifiTransfer(domain, sequence);
			break;
		// Unknown types produce no handler call.
		default:
			break;
		}
	}
	
	/**
	 * One handler per dispatched type. Each runs only when no callback is registered, apart from
	 * onResponseMobileSendCancle, which type 132 always calls.
	 */
	public abstract void onConnect(UDPMessageDomain domain, char sequence, boolean isWifi);
	public abstract void onAgentShutdown(UDPMessageDomain domain, char sequence, String email);
	public abstract void onAgentLogout(UDPMessageDomain domain, char sequence, String email);
	public abstract void onPasswordChange(UDPMessageDomain domain, char sequence, String password);
	public abstract void onEmailChange(UDPMessageDomain domain, char sequence, String email);
	public abstract void onDropAccount(UDPMessageDomain domain, char sequence);
	public abstract void onResponseHeartbeat(UDPMessageDomain domain, char sequence);
	public abstract void onRequestMobileFolderCreate(UDPMessageDomain domain, char sequence, String email, String filePath);
	public abstract void onRequestMobileFileRename(UDPMessageDomain domain, char sequence, String email, String oldFilePath, String newFilePath);
	public abstract void onResponseMobileLogout(UDPMessageDomain domain, char sequence);
	public abstract void onResponsePCShutdown(UDPMessageDomain domain, char sequence);
	public abstract void onResponseMountEvent(UDPMessageDomain domain, char sequence);
	public abstract void onResponseMobileReceivedPathChange(UDPMessageDomain domain, char sequence);
	public abstract void onResponseUnmountEvent(UDPMessageDomain domain, char sequence);
	public abstract void onEventPCReceivedPathChange(UDPMessageDomain domain, char sequence, String email, String pcReceivedFilePath);
	/**
	 * From type 38, ip receives the 2-byte-length string and id receives the 4-byte-length one.
	 * type, count and option are the sign-extended bytes.
	 */
	public abstract void onPCInformation(UDPMessageDomain domain, char sequence, String email, String ip, String id, int type, int count, int option);
	public abstract void onRequestMobileSendCancle(UDPMessageDomain domain, char sequence);
	public abstract void onResponseMobileSendCancle(UDPMessageDomain domain, char sequence);
	public abstract void onRequestStorageinfo(UDPMessageDomain domain, char sequence, String email);
	/**
	 * isDetailName receives the 'T' status from type 103. It is false in the mode that has no
	 * status byte.
	 */
	public abstract void onRequestMobileFileUpload(UDPMessageDomain domain, String email, char sequence, char port, String ip, boolean isDetailName);
	public abstract void onRequestMobileFileDownload(UDPMessageDomain domain, String email, char sequence, char port, String ip);
	public abstract void onRequestMobileFileDelete(UDPMessageDomain domain, char sequence, String email, char port, String ip);
	/**
	 * listType receives the unsigned tag byte, and listYN receives the string read only when that
	 * tag is 70. detail comes from the optional trailing byte.
	 */
	public abstract void onRequestMobileFilelist(UDPMessageDomain domain, char sequence, String email, char port, String ip, int listType, String listYN, boolean detail);
	public abstract void onResponseFileDownloadRequestIsAlready(UDPMessageDomain domain, char sequence);
	public abstract void onResponseFileUploadRequestIsAlready(UDPMessageDomain domain, char sequence);
	public abstract void onResponsePCFileDownload(UDPMessageDomain domain, char sequence, char port, String ip);
	public abstract void onResponsePCFileUpload(UDPMessageDomain domain, char sequence, char port, String ip, String message);
	/**
	 * nKey is 0 in relay and direct modes, and the unsigned tag byte in STUN mode.
	 */
	public abstract void onRequestMobileThumbnail(UDPMessageDomain domain, char sequence, String email, int nKey, String filePath, char port, String ip);
	public abstract void onResponsePCFilelist(UDPMessageDomain domain, char sequence, char port, String ip);
	public abstract void onResponseWifiTransfer(UDPMessageDomain domain, char sequence);
	public abstract void onResponseReceivePCCancleBtn(UDPMessageDomain domain, char sequence);
	public abstract void onRequestMobileSendListCancle(UDPMessageDomain domain, char sequence);
}
