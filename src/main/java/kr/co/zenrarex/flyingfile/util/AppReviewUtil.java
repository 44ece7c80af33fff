/*
 * Keeps a review-done flag and a count of successful transfers through SharedPreferenceUtil. The
 * instance itself holds no state, so every caller reads and writes the same stored values.
 */
package kr.co.zenrarex.flyingfile.util;

import android.content.Context;

import kr.co.zenrarex.util.SharedPreferenceUtil;

public class AppReviewUtil {

    private static AppReviewUtil instance;

    public static AppReviewUtil getInstance(){
        if(instance == null) instance = new AppReviewUtil();

        return instance;
    }

    public boolean isHaveReview(Context context){
        return SharedPreferenceUtil.getInstance().getHaveReview(context);
    }

    public void setUpSuccessTransfer(Context context){
        int count = SharedPreferenceUtil.getInstance().getSuccessCount(context);
        // This reads the stored count and writes it back plus one, so 3 becomes 4.
        SharedPreferenceUtil.getInstance().setSuccessCount(context, ++count);
    }

    public void clearSuccessTransfer(Context context){
        SharedPreferenceUtil.getInstance().setSuccessCount(context, 0);
    }

    public int getSuccessTransfer(Context context){
        return SharedPreferenceUtil.getInstance().getSuccessCount(context);
    }

    /**
     * Only sets the stored review flag to true.
     */
    public void haveReview(Context context , String package_name){
        SharedPreferenceUtil.getInstance().setHaveReview(context, true);
    }
}
