package kr.co.zenrarex.flyingfile.tethering.task;

/**
 * One event of TetheringClientTask: a message type (TYPE_TOAST) or an event flag, and its text.
 */
public class TetheringClientTaskProgress
{
	private int flag = 0;
	private String msg = null;

	public int getFlag()
	{
		return flag;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}

	public String getMsg()
	{
		return msg;
	}

	public void setMsg(String msg)
	{
		this.msg = msg;
	}
}
