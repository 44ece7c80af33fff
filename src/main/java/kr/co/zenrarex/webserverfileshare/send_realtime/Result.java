package kr.co.zenrarex.webserverfileshare.send_realtime;

import org.json.simple.JSONObject;

/**
 * Reply of the relay upload (POST /send/{fileid}), kept as the parsed JSON object.
 */
public class Result {

	private JSONObject json;

	public Result(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return json;
	}

	public boolean isSuccess() {
		return json != null && "Success".equals(json.get("Result"));
	}

	public String getMsg() {
		if (json == null || json.get("Message") == null) {
			return null;
		}
		return String.valueOf(json.get("Message"));
	}
}
