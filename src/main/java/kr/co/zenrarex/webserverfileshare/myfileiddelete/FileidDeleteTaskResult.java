/*
 * Carries the outcome of a file-id delete as two mutable fields; until the setters run, isSuccess
 * is false and msg is null.
 */
package kr.co.zenrarex.webserverfileshare.myfileiddelete;

/**
 * Reply of FileidDeleteTask: success, or the server's message.
 */
public class FileidDeleteTaskResult
{
	private boolean isSuccess;
	private String msg;

	public boolean isSuccess()
	{
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess)
	{
		this.isSuccess = isSuccess;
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
