/*
 * Turns sign-up validation results and server outcomes into dialogs on the thread that owns this
 * Handler. Callers use a sendMsg method, which puts an int code under "flag" (plus "msg" or "id"
 * for two of them) into a Bundle and queues it. handleMessage reads the code back and opens the
 * matching one-button dialog, or shows or dismisses the progress dialog. The only state kept
 * between messages is the progress dialog reference. On success, the dialog's button ends the
 * Activity with the id as its result.
 */
package kr.co.zenrarex.flyingfile.component.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;

public class JoinActivityHandler extends Handler
{
	/**
	 * These codes travel under the "flag" key and are matched in handleMessage, so each value must
	 * stay distinct from the others.
	 */
	private static final int FLAG_EMAIL_IS_NULL = 1;
	private static final int FLAG_EMAIL_IS_OVER = 2;
	private static final int FLAG_EMAIL_IS_INVALID = 3;

	private static final int FLAG_PASSWORD_IS_NULL = 4;
	private static final int FLAG_PASSWORD_IS_OVER = 5;
	private static final int FLAG_PASSWORD_IS_NOT_MATCH = 6;
	private static final int FLAG_PASSWORD2_IS_NULL = 7;

	private static final int FLAG_NETWORK_ERROR = 9;
	private static final int FLAG_PASSWORD_IS_SAMEID = 10;
	
	private static final int FLAG_JOINING_SHOW = 11;
	private static final int FLAG_JOINING_DISMISS = 12;
	
	private static final int FLAG_JOIN_FAIL = 13;
	private static final int FLAG_JOIN_SUCCESS = 14;
	private static final int FLAG_JOIN_EXIST = 15;
	private static final int FLAG_NO_AGREE = 16;
	
	private static final int FLAG_NO_LICENSE_KEY = 17;
	private static final int FLAG_JOIN_FAIL_MESSAGE = 18;

	/**
	 * Used to build every dialog; on join success it is also cast to Activity, so it must be an
	 * Activity for that path.
	 */
	private Context context = null;
	/**
	 * Set by FLAG_JOINING_SHOW and cleared by FLAG_JOINING_DISMISS, so it is non-null only while a
	 * progress dialog may be on screen.
	 */
	private ProgressDialog pDlg_Joining = null;

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
	 * created on the thread that may show dialogs.
	 */
	public JoinActivityHandler(Context context)
	{
		this.context = context;
	}

	public void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		// getInt yields 0 when "flag" is missing; 0 matches no case, so such a message only
		// reaches super.handleMessage.
		int ival = data.getInt("flag");

		switch (ival) {
			case FLAG_EMAIL_IS_NULL:
				DialogOneButtonUtil.getInstance().showIDNull(context, null, null);
				break;
				
			case FLAG_EMAIL_IS_OVER:
				DialogOneButtonUtil.getInstance().showIDOver64Character(context, null, null);
				break;
				
			case FLAG_EMAIL_IS_INVALID:
				DialogOneButtonUtil.getInstance().showIDNotEmail(context, null, null);
				break;
				
			case FLAG_PASSWORD_IS_NULL: {
					String title = context.getString(R.string.dialog_title_join);
					DialogOneButtonUtil.getInstance().showPasswordNull(context, title, null, null);
				}
				break;
				
			case FLAG_PASSWORD_IS_OVER:
				DialogOneButtonUtil.getInstance().showPasswordOverCharacter(context, null, null);
				break;
				
			case FLAG_PASSWORD_IS_NOT_MATCH:
				DialogOneButtonUtil.getInstance().showPasswordRetypeNotMatch(context, null, null);
				break;
				
			case FLAG_PASSWORD2_IS_NULL:
				DialogOneButtonUtil.getInstance().showPasswordRetypeNull(context, null, null);
				break;

			case FLAG_NETWORK_ERROR:
				DialogOneButtonUtil.getInstance().showJoinNetworkError(context, null, null);
				break;

			case FLAG_PASSWORD_IS_SAMEID:
				DialogOneButtonUtil.getInstance().showJoinSameIDandPassword(context, null, null);
				break;

			case FLAG_JOINING_SHOW:
				// A dialog still showing from an earlier show message is closed first, so a
				// repeated show does not leave an unreferenced dialog on screen.
				if(pDlg_Joining != null && pDlg_Joining.isShowing()) {
					pDlg_Joining.dismiss();
					pDlg_Joining = null;
				}
				pDlg_Joining = ProgressDialog.show(context, null, context.getString(R.string.Join_ProgressDialog_Msg));
				break;
				
			case FLAG_JOINING_DISMISS:
				// The null and isShowing check makes a dismiss without a prior show, or a second
				// dismiss, do nothing.
				if(pDlg_Joining != null && pDlg_Joining.isShowing()) {
					pDlg_Joining.dismiss();
					pDlg_Joining = null;
				}
				break;
				
			case FLAG_JOIN_FAIL:
				DialogOneButtonUtil.getInstance().showJoinFailed(context, null, null);
				break;

			// Shows free text passed to sendMsgJoinFail(String) under the join title, unlike
			// FLAG_JOIN_FAIL, which uses a fixed dialog.
			case FLAG_JOIN_FAIL_MESSAGE: {
					String title = context.getString(R.string.dialog_title_join);
					String dialogMsg = data.getString("msg");

					DialogOneButtonUtil.getInstance().showDialog(context, title, dialogMsg, null, null);
				}
				break;
				
			case FLAG_JOIN_SUCCESS: {
					// Captured as final so the callback can return it later, when the user presses
					// the button rather than when the dialog opens.
					final String strEmail = data.getString("id");
					
					DialogOneButtonUtil.ButtonCallback btnCallback = new DialogOneButtonUtil.ButtonCallback() {
						@Override
						public void onButtonClick()
						{
							// The result carries the id under "id" with RESULT_OK, then the
							// Activity is finished.
							Intent intent = new Intent();
							intent.putExtra("id", strEmail);
							((Activity)context).setResult(Activity.RESULT_OK, intent);
							((Activity)context).finish();
						}
					};
				
					DialogOneButtonUtil.getInstance().showJoinSuccess(context, btnCallback, null);
				}
				break;
				
			case FLAG_JOIN_EXIST:
				DialogOneButtonUtil.getInstance().showJoinExistID(context, null, null);
				break;
			
			case FLAG_NO_AGREE:
				DialogOneButtonUtil.getInstance().showJoinNoAgreePolicy(context, null, null);
				break;

			case FLAG_NO_LICENSE_KEY:
				DialogOneButtonUtil.getInstance().showJoinNoLicenseKey(context, null, null);
				break;

		}

		// Reached for every code, known or not.
		super.handleMessage(msg);
	}

	/**
	 * Each sender builds a fresh Bundle and Message and only queues it, so the dialog appears
	 * later, when the Looper runs handleMessage; this lets any thread call these methods.
	 */
	public void sendMsgEmailIsNull()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_NULL);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgEmailIsOver()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_OVER);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	public void sendMsgEmailIsInvalid()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_INVALID);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsNull()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_NULL);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	public void sendMsgPasswordIsOver()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_OVER);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsNotMatch()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_NOT_MATCH);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgPassword2Null()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD2_IS_NULL);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgNoLicenseKey()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NO_LICENSE_KEY);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgNetworError()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NETWORK_ERROR);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	public void sendMsgPasswordIsSameID()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_SAMEID);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	/**
	 * Pair each call with sendMsgDismissProgress; only the latest progress dialog is tracked.
	 */
	public void sendMsgShowProgress()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOINING_SHOW);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgDismissProgress()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOINING_DISMISS);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	public void sendMsgJoinFail()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_FAIL);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	/**
	 * Overload of sendMsgJoinFail() that also stores str under "msg", selecting
	 * FLAG_JOIN_FAIL_MESSAGE instead of FLAG_JOIN_FAIL.
	 */
	public void sendMsgJoinFail(String str)
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_FAIL_MESSAGE);
		data.putString("msg", str);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	/**
	 * The id stored under "id" is read back by the FLAG_JOIN_SUCCESS case and returned to the
	 * caller of the Activity.
	 */
	public void sendMsgJoinSuccess(String id)
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_SUCCESS);
		data.putString("id", id);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}

	public void sendMsgExistID()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_EXIST);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	/**
	 * Queues FLAG_NO_AGREE, which opens the dialog for a sign-up attempted without accepting the
	 * policy.
	 */
	public void sendMsgNoAgree()
	{
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NO_AGREE);

		Message msg = new Message();
		msg.setData(data);

		sendMessage(msg);
	}
	
	

}
