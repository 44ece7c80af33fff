package kr.co.zenrarex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class KaKaoLinkWrapper {
	
	private static KaKaoLinkWrapper instance;
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static KaKaoLinkWrapper getInstance() {
        if (instance == null)
        	instance = new KaKaoLinkWrapper();
        return instance;
    }
	
	// encoding utf8
    private String encoding = "UTF-8";
    
    /**
     * 카카오링크로 메시지와 링크를 보낸다.
     * 카카오링크를 사용할 수 없는 경우에는 <code>false</code>를 반환한다.
     * 
     * @param appName 앱 이름
     * @param strSendMsg 공유할 메시지내용
     * @param strTypeLink 전달할 Url주소
     * 
     */
    public boolean sendUrlLink(Context context, String appName, String strSendMsg, String strTypeLink) throws PackageManager.NameNotFoundException {
        // Callers must pass an Activity, since the context is cast to one below. If the link
        // intent is unavailable, this returns false before reading package info.
        // NameNotFoundException from the version lookup propagates.
        KakaoLink kakaolink = KakaoLink.getLink(context.getApplicationContext());
        if (!kakaolink.isAvailableIntent()) {
            return false;
        }
        kakaolink.openKakaoLink((Activity)context,
        		strTypeLink,
        		strSendMsg,
                context.getPackageName(),
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                appName,
                encoding);
        return true;
    }

    /**
     * 카카오 앱링크를 보낸다. 카카오링크를 사용할 수 없는 경우에는 <code>false</code>를 반환한다.
     * @param appName 해당 데이터를 제공하는 앱의 이름
     * @param imageURL 메시지로 전달됨
     * @param appURL 사용하지 않음
     * @param storeURL 마켓 설치 주소에 붙일 패키지 이름
     */
    public boolean sendAppData(Context context, String appName, String imageURL, String appURL, String storeURL) throws PackageManager.NameNotFoundException {
        ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
        // Hashtable rejects null keys and values. Every value here is a literal or a string
        // concatenation, which is never null.
        Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
        metaInfoAndroid.put("os", "android");
        metaInfoAndroid.put("devicetype", "phone");
        metaInfoAndroid.put("installurl", "market://details?id=" + storeURL);
        metaInfoAndroid.put("executeurl", "kakaoLinkTest://starActivity");

        Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
        metaInfoIOS.put("os", "ios");
        metaInfoIOS.put("devicetype", "phone");
        metaInfoIOS.put("installurl", "your iOS app install url");
        metaInfoIOS.put("executeurl", "kakaoLinkTest://starActivity");
        metaInfoArray.add(metaInfoAndroid);
        metaInfoArray.add(metaInfoIOS);

        // As in sendUrlLink, context must be an Activity, and false is returned when the link
        // intent is unavailable.
        KakaoLink kakaolink = KakaoLink.getLink(context.getApplicationContext());
        if (!kakaolink.isAvailableIntent()) {
            return false;
        }
        kakaolink.openKakaoAppLink((Activity)context,
                "http://link.kakao.com/?test-android-app",
                imageURL,
                context.getPackageName(),
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                appName,
                encoding,
                metaInfoArray);

        return true;
    }
}
