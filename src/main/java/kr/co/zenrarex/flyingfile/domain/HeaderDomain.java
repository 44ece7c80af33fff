package kr.co.zenrarex.flyingfile.domain;

/**
 * One section header of the sectioned file list: the number of rows under it, its check mark and
 * its label (a day such as "2017-3-5", or an app group caption).
 */
public class HeaderDomain {

	private int contentCnt;
	private boolean isCheck;
	private String day;

	public HeaderDomain(int contentCnt, boolean isCheck, String day) {
		this.contentCnt = contentCnt;
		this.isCheck = isCheck;
		this.day = day;
	}

	public int getContentCnt() {
		return contentCnt;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean check) {
		this.isCheck = check;
	}

	public String getDay() {
		return day;
	}
}
