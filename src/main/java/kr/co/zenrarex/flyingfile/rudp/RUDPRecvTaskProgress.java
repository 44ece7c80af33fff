package kr.co.zenrarex.flyingfile.rudp;

/**
 * One message decoded by RUDPRecvJob: its type byte (0x01 text, 0x02 data, 0x03 no payload,
 * 0x04 8-byte time) with the text for type 0x01 or the bytes for types 0x02 and 0x04.
 */
public class RUDPRecvTaskProgress
{
	private byte type;
	private String path;
	private byte[] data;

	public RUDPRecvTaskProgress(byte type, String path, byte[] data)
	{
		this.type = type;
		this.path = path;
		this.data = data;
	}

	public byte getType()
	{
		return type;
	}

	public String getPath()
	{
		return path;
	}

	public byte[] getData()
	{
		return data;
	}
}
