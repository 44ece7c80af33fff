/*
 * Package-private holder of a target file, its sent and total byte counts, and a success flag, all
 * set at construction and changeable through setters.
 */
package kr.co.zenrarex.webserverfileshare.upload;

import java.io.File;

class Result {
	
	private File target;
	private long sentsize;
	private long totalsize;
	/**
	 * Independent of the counts; nothing here checks sentsize against totalsize.
	 */
	private boolean isSuccess;
	
	public Result(File target, long sentsize, long totalsize, boolean isSuccess)
	{
		this.target = target;
		this.sentsize = sentsize;
		this.totalsize = totalsize;
		this.isSuccess = isSuccess;
	}
	
	public File getTarget() {
		return target;
	}

	public void setTarget(File target) {
		this.target = target;
	}

	public long getSentsize() {
		return sentsize;
	}

	public void setSentsize(long sentsize) {
		this.sentsize = sentsize;
	}

	public long getTotalsize() {
		return totalsize;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}	
}
