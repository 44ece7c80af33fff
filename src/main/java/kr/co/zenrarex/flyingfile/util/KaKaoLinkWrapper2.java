/*
 * Builds KakaoTalk share messages with the Kakao Link v2 SDK and hands them to KakaoLinkService to
 * send. One method sends a feed card with a fixed image and a button that opens the given URL and
 * passes "invite=ok" to the app. The other sends a text message whose button passes "file_id="
 * plus the given ID to the app. Both use one lazily created shared instance. Both only log
 * failures through the SDK logger and do nothing on success.
 */
package kr.co.zenrarex.flyingfile.util;

import android.content.Context;

import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.TextTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.util.helper.log.Logger;

import kr.co.zenrarex.flyingfile.R;

public class KaKaoLinkWrapper2 {
    private static KaKaoLinkWrapper2 instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the class
     * holds no per-instance state.
     */
    public static KaKaoLinkWrapper2 getInstance() {
        if (instance == null)
            instance = new KaKaoLinkWrapper2();
        return instance;
    }

	/**
	 * The filename becomes the card title. The content's own link object has no URL, so only the
	 * button carries the target, as web, mobile web and app execution parameters.
	 */
	public void sendKakaoTalkLink(final Context context, final String filename, final String url){
        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(filename,
                        "https://images.example/gr_img_eng.jpg",
                        LinkObject.newBuilder().build())
                        .setImageWidth(1024)
                        .setImageHeight(500)
                        .build())
                .addButton(new ButtonObject(context.getString(R.string.Run_Btn_Caption), LinkObject.newBuilder().setWebUrl(url)
                        .setMobileWebUrl(url)
                        .setAndroidExecutionParams("invite=ok")
                        .setIosExecutionParams("invite=ok")
                        .build()))
                .build();
        // Sending is asynchronous, so this method returns before either callback runs.
        KakaoLinkService.getInstance().sendDefault(context, params, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {

            }
        });
	}


    /**
     * The title becomes the message text, and the message link and the button both point to the
     * store URL on the web.
     */
    public void sendKakaoTalkFileID(final Context context, final String title, final String urlStore, final String strFileID){
        TextTemplate params = TextTemplate
                .newBuilder(title, LinkObject.newBuilder()
                        .setWebUrl(urlStore)
                        .setMobileWebUrl(urlStore)
                        .build())
                .addButton(new ButtonObject(context.getString(R.string.Run_Btn_Caption),
                        LinkObject.newBuilder()
                                .setMobileWebUrl(urlStore)
                                .setAndroidExecutionParams("file_id=" + strFileID)
                                .setIosExecutionParams("file_id=" + strFileID)
                                .build()))
                .build();
        KakaoLinkService.getInstance().sendDefault(context, params, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {

            }
        });
    }

}
