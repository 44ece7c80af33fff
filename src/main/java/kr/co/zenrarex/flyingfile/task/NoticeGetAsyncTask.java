/*
 * Fetches notices from the web server off the UI thread: either a list of notice subjects
 * (GET_ALL, optionally bounded by start and end indexes) or one notice's contents (GET_CHILD).
 * doInBackground builds form fields from NoticeGetAsyncTaskParams, posts them through
 * ServerConnectUtil.DownloadHtml and parses the JSON reply. It returns a result subclass, or null
 * when there is no network or any step throws. The listener's onGetStart and onGetFinish run on
 * the UI thread before and after, and every non-null result carries the request's groupPosition
 * unchanged.
 */
package kr.co.zenrarex.flyingfile.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.domain.NoticeDomain;
import kr.co.zenrarex.flyingfile.util.ServerConnectUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NoticeGetAsyncTask extends
		AsyncTask<NoticeGetAsyncTaskParams, NoticeGetAsyncTaskProgress, NoticeGetAsyncTaskResult> {

	public static final String MODE_LIMIT = "limit";
	public static final String MODE_NONE = "none";
	/**
	 * Function values sent in the function field; doInBackground builds a typed result only for
	 * these two.
	 */
	public static final String GET_ALL = "getall";
	/**
	 * Form field names that carry a GET_ALL index range.
	 */
	public static final String INDEX_START = "start";
	public static final String INDEX_END = "end";
	public static final String GET_CHILD = "getchild";

	private NoticeGetAsyncTaskListener listener = null;
	private Context context = null;

	public NoticeGetAsyncTask(Context context, NoticeGetAsyncTaskListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {

		if (listener != null) {
			listener.onGetStart();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(NoticeGetAsyncTaskResult result) {
		if (listener != null) {
			listener.onGetFinish(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected NoticeGetAsyncTaskResult doInBackground(NoticeGetAsyncTaskParams... params) {
		// params[0] and its function must be non-null, because a null here throws before the try
		// and is not turned into a null result.
		String function = params[0].function;
		NoticeGetAsyncTaskLimit limit = params[0].limit;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("function", function));
		// GET_CHILD sends the notice id, and GET_ALL sends start and end only when a limit is
		// given, so a limit of 0 to 10 adds start=0 and end=10. The language id is added last in
		// every case.
		if (function.equals(GET_CHILD)) {
			nameValuePairs.add(new BasicNameValuePair("notice_id", "" + params[0].notice_id));
		} else if (function.equals(GET_ALL)) {
			if (limit != null) {
				nameValuePairs.add(new BasicNameValuePair(INDEX_START, "" + limit.start));
				nameValuePairs.add(new BasicNameValuePair(INDEX_END, "" + limit.end));
			}
		}
		nameValuePairs.add(new BasicNameValuePair("lang", "" + params[0].lang));

		// 0: no network connection
		if (NetworkUtil.getInstance().getNetworkMode(context) == 0) {
			// The listener gets null here, the same value as for an exception below, so the two
			// cases look alike to it.
			return null;
		}
		try {

			String result = ServerConnectUtil.getInstance().DownloadHtml(
					FlyingFileApplication.STRING_WEBSERVER_ADDRESS
							+ FlyingFileApplication.STRING_WEBSERVER_ADDRESS_GET_NOTICE,
					nameValuePairs);

			JSONParser parser = new JSONParser();
			JSONObject responseData = (JSONObject) parser.parse(result);
			// Only the exact string Success counts, and a reply without a Result field throws on
			// equals and ends in the catch with null.
			String succOrFail = (String) responseData.get("Result"); // success
																			// or
																			// fail

			if (succOrFail.equals("Success")) {
				if (function.equals(GET_ALL)) {
					String mode = (String) responseData.get("Mode");
					JSONArray jArray = (JSONArray) responseData.get("Data");
					List<NoticeDomain> itemList = new ArrayList<NoticeDomain>();
					for (int i = 0; i < jArray.size(); i++) {
						JSONObject jsonObject = (JSONObject) jArray.get(i);
						NoticeDomain notice = new NoticeDomain();
						// JSON numbers parse as Long, so the id is unboxed and then narrowed to
						// int; a missing or non-numeric notice_id throws, and the whole call
						// returns null.
						notice.notice_id = (int) (long) (Long) jsonObject.get("notice_id");
						notice.notice_subject = (String) jsonObject.get("notice_subject");
						notice.notice_date = (String) jsonObject.get("notice_date");
						itemList.add(notice);
					}
					NoticeGetAsyncTaskResultGetAll resultDomain = new NoticeGetAsyncTaskResultGetAll();
					resultDomain.isSuccess = true;
					resultDomain.function = function;
					resultDomain.itemlist = itemList;
					resultDomain.mode = mode;
					// The requested limit and the reply's Mode are returned along with the items.
					resultDomain.limit = limit;
					resultDomain.groupPosition = params[0].groupPosition;
					return resultDomain;
				} else if (function.equals(GET_CHILD)) {
					String notice_contents = (String) responseData.get("notice_contents");
					NoticeGetAsyncTaskResultGetChild resultDomain = new NoticeGetAsyncTaskResultGetChild();
					resultDomain.isSuccess = true;
					resultDomain.function = function;
					resultDomain.notice_id = params[0].notice_id;
					resultDomain.notice_contents = notice_contents;
					resultDomain.groupPosition = params[0].groupPosition;
					return resultDomain;
				} else {
					NoticeGetAsyncTaskResult resultDomain = new NoticeGetAsyncTaskResult();
					resultDomain.isSuccess = false;
					resultDomain.groupPosition = params[0].groupPosition;
					resultDomain.msg = "not defined function";
					return resultDomain;
				}
			} else {
				// A failure reported by the server keeps the server's Message text in msg.
				NoticeGetAsyncTaskResult resultDomain = new NoticeGetAsyncTaskResult();
				resultDomain.isSuccess = false;
				resultDomain.groupPosition = params[0].groupPosition;
				resultDomain.msg = (String) responseData.get("Message");
				return resultDomain;
			}
		} catch (Exception e) {
			return null;
		}
	};
}
