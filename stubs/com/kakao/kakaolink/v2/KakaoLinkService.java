/*
 * STAND-IN for KakaoLink's sender (com.kakao.kakaolink.v2.KakaoLinkService).
 * Not the real library: there is no KakaoTalk service here, so sending a link opens nothing
 * and always calls back onFailure.
 */
package com.kakao.kakaolink.v2;

import android.content.Context;

import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.TextTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public class KakaoLinkService {

	private static KakaoLinkService instance;

	private KakaoLinkService() {
	}

	public static synchronized KakaoLinkService getInstance() {
		if (instance == null)
			instance = new KakaoLinkService();
		return instance;
	}

	public void sendDefault(Context context, FeedTemplate template, ResponseCallback<KakaoLinkResponse> callback) {
		fail(callback);
	}

	public void sendDefault(Context context, TextTemplate template, ResponseCallback<KakaoLinkResponse> callback) {
		fail(callback);
	}

	private void fail(ResponseCallback<KakaoLinkResponse> callback) {
		if (callback != null)
			callback.onFailure(new ErrorResult("KakaoLink is not available (stand-in)"));
	}
}
