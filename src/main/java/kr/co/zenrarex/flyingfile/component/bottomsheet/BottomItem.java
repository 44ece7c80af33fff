package kr.co.zenrarex.flyingfile.component.bottomsheet;

/**
 * A favourite device of the "send to a device" bottom sheet. SharedPreferenceUtil stores each one
 * as one line "deviceType|title|subTitle|deviceUUID|extra" (toString) and reads it back with the
 * constructor. deviceType also picks the row icon: DEVICE_TYPE_PC (1) for a PC agent, any other
 * value for a phone.
 */
public class BottomItem {

	public static final int DEVICE_TYPE_PC = 1;
	public static final int DEVICE_TYPE_ANDROID = 2;

	private int deviceType;
	private String title;
	private String subTitle;
	private String deviceUUID;
	private String extra;
	private boolean selected;

	public BottomItem(int deviceType, String title, String subTitle, String deviceUUID, String extra, boolean selected) {
		this.deviceType = deviceType;
		this.title = title;
		this.subTitle = subTitle;
		this.deviceUUID = deviceUUID;
		this.extra = extra;
		this.selected = selected;
	}

	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * The title is the device's name.
	 */
	public String getDeviceName() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The stored form. "|" and line breaks inside the fields are replaced by spaces so that the
	 * line still splits into five fields.
	 */
	@Override
	public String toString() {
		return deviceType + "|" + clean(title) + "|" + clean(subTitle) + "|" + clean(deviceUUID) + "|" + clean(extra);
	}

	private static String clean(String value) {
		if (value == null || value.isEmpty()) {
			// An empty field would vanish in split(), so a blank stands in for it.
			return " ";
		}
		return value.replace('|', ' ').replace('\n', ' ');
	}
}
