package kr.co.zenrarex.flyingfile.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;

/**
 * Static logging facade over android.util.Log. Every call also hands the tagged text to write().
 */
public class Log {
	private static String TAG = "APPG_LOG"; 
	/**
	 * Read once when the class loads. intent() and Toast() follow this copy, while write() rereads
	 * FlyingFileApplication.DebugEnable on every call.
	 */
	private static boolean ENABLE = FlyingFileApplication.DebugEnable;		// 로그 출력 여부
	private static boolean ENABLE_FILE = ENABLE;	// 파일 로그 출력 여부
	
	/**
	 * 로그레벨 : ERROR
	 * @param tag 로그 구분 태그
	 * @param msg 출력 메지시
	 * @return void
	 **/
	public static void e(String tag, String msg) {
		// The Logcat call is not gated by ENABLE, so it prints whether or not debugging is on.
		android.util.Log.e(tag, msg);
		write(tag + "\t" + msg);
	}

	/**
	 * 로그레벨 : ERROR
	 * @param tag 로그 구분 태그
	 * @param value 출력 숫자
	 * @return void
	 **/
	public static void e(String tag, int value) {
		android.util.Log.e(tag, "" + value);
		write(tag + "\t" + value);
	}

	/**
	 * 로그레벨 : ERROR
	 * @param tag 로그 구분 태그
	 * @param value 출력 논리값
	 * @return void
	 **/
	public static void e(String tag, boolean value) {
		android.util.Log.e(tag, "" + value);
		write(tag + "\t" + value);
	}

	/**
	 * 로그레벨 : ERROR
	 * @param msg 출력 메시지
	 * @return void
	 **/
	public static void e(String msg) {
		// Concatenating with "" turns a null message into the text "null" before android.util.Log
		// receives it.
		e(TAG, "" + msg);
		write(TAG + "\t" + msg);
	}

	/**
	 * 로그레벨 : ERROR
	 * @param value 출력 숫자
	 * @return void
	 **/
	public static void e(int value) {
		// The number is converted to text and logged under the default TAG through e(String).
		e("" + value);
		write(TAG + "\t" + value);
	}

	/**
	 * 로그레벨 : ERROR
	 * @param value 출력 논리값
	 * @return void
	 **/
	public static void e(boolean value) {
		e("" + value);
		write(TAG + "\t" + value);
	}

	
	
	/**
	 * 로그레벨 : DEBUG
	 * @param tag 로그 구분 태그
	 * @param msg 출력 메시지
	 * @return void
	 **/
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		write(tag + "\t" + msg);
	}
	
	/**
	 * 로그레벨 : DEBUG
	 * @param tag 로그 구분 태그
	 * @param value 출력 숫자
	 * @return void
	 **/
	public static void d(String tag, int value) {
		android.util.Log.d(tag, "" + value);
		write(tag + "\t" + value);
	}
	
	/**
	 * 로그레벨 : DEBUG
	 * @param tag 로그 구분 태그
	 * @param value 출력 논리값
	 * @return void
	 **/
	public static void d(String tag, boolean value) {
		android.util.Log.d(tag, "" + value);

		write(tag + "\t" + value);
	}

	/**
	 * 로그레벨 : DEBUG (네트워크 로그)
	 * @param tag 로그 구분 태그
	 * @param msg 출력 객체
	 */
	public static void net(String tag, Object msg) {
		android.util.Log.d(tag, "" + msg);
		write(tag + "\t" + msg);
	}
	
	/**
	 * 로그레벨 : DEBUG
	 * @param msg 출력 메시지
	 * @return void
	 **/
	public static void d(String msg) {
		d(TAG, "" + msg);
		write(TAG + "\t" + msg);
	}
	
	/**
	 * 로그레벨 : DEBUG
	 * @param value 출력 숫자
	 * @return void
	 **/
	public static void d(int value) {
		d("" + value);
		write(TAG + "\t" + value);
	}
	
	/**
	 * 로그레벨 : DEBUG
	 * @param value 출력 논리값
	 * @return void
	 **/
	public static void d(boolean value) {
		d("" + value);
		write(TAG + "\t" + value);
	}

	/**
	 * 로그레벨 : INFO
	 * @param tag 로그 구분 태그
	 * @param msg 출력 메시지
	 * @return void
	 **/
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		write(tag + "\t" + msg);
	}
	
	/**
	 * 로그레벨 : INFO
	 * @param msg 출력 메시지
	 * @return void
	 **/
	public static void i(String msg) {
		i(TAG, "" + msg);
		write(TAG + "\t" + msg);
	}

	/**
	 * 로그레벨 : INFO
	 * @param value 출력 숫자
	 * @return void
	 **/
	public static void i(int value) {
		i("" + value);
		write(TAG + "\t" + value);
	}

	/**
	 * 로그레벨 : INFO
	 * @param value 출력 논리값
	 * @return void
	 **/
	public static void i(boolean value) {
		i("" + value);
		write(TAG + "\t" + value);
	}

	/**
	 * 에러 반환
	 * @param e Exception
	 * @return void
	 **/
	public static void w(Exception e) {
		// The stack trace goes to standard error, not a tagged Logcat call. Only toString()
		// reaches write().
		e.printStackTrace();
		write(TAG + "\t" + e.toString());
	}

	/**
	 * 로그레벨 : ERROR로 StackTrace 로그 출력
	 * @param tag String 단어
	 * @param code int 숫자. 호출 위치를 구분 하기 위해서 유니크해야 한다.
	 * @param e Exception 오브젝트
	 * @return void
	 **/
	public static void errorTrace(String tag, int code, Exception e) {
		// As in w(), only the exception's toString() reaches write(). The full trace goes to
		// standard error.
		e.printStackTrace();
		write(tag + "\t" + e.toString());
	}
	
	/**
	 * 파일 로그 쓰기 (현재 아무 동작도 하지 않음)
	 * @param msg String 출력 문자열
	 * @return void
	 **/
	public static void write(String msg) {
		if(!FlyingFileApplication.DebugEnable)
			return;
		
	}
	
	
	/**
	 * Intent 로그
	 * @param tag String
	 * @param intent Intent
	 * @return void
	 **/
	public static void intent(String tag, Intent intent) {
		// Nothing is printed if ENABLE was false when the class loaded.
		if(!ENABLE) return;
		i(tag, "=============================================================================================================================");
		
		if(intent == null) {	
			i(tag, "intent is null"); 
		} else {
			try {
				Bundle bundle = intent.getExtras(); 
				i(tag, "Bundle action : " + intent.getAction());
				
				if(bundle == null) { 
					i(tag, "Bundle is null"); 
				} else {
			        Object tempObject = null;
			        
					// Only String, Integer and Boolean values are printed. Every other type,
					// including a null value, logs as "Unknown Type..".
					for (String key : bundle.keySet()) {
						tempObject = bundle.get(key);   
						
						if(tempObject instanceof String) {  
							i(tag, key + " : " + (String)tempObject); 
						} else if(tempObject instanceof Integer){  
							i(tag, key + " : " + (Integer)tempObject);
						} else if(tempObject instanceof Boolean){
							i(tag, key + " : " + (Boolean)tempObject);
						} else {
							i(tag, key + " : Unknown Type..");
						}
					} 
				}   
			} catch(Exception e) {
				// If reading the extras throws, the trace is printed and the closing separator is
				// still logged.
				e.printStackTrace();
			}
		}
		i(tag, "=============================================================================================================================");
	}  
	
	
	/**
	 * Intent 로그
	 * @param intent Intent
	 * @return void
	 **/
	public static void intent(Intent intent) {
		intent(TAG, intent);
	}
	
	/**
	 * 안드로이드 토스트메시지를 표시한다.
	 * @param context Context
	 * @param msg msg
	 * @return void
	 */
	public static void Toast(Context context, String msg) {
		// Shown only when ENABLE is true. Toast needs a thread with a Looper, so call this from
		// the main thread.
		if(ENABLE)
			android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
	}
	
}
