/*
 * Stores and reads the app's settings and small cached values as key–value pairs through Android
 * SharedPreferences, using one shared instance obtained from getInstance. Most accessors pass the
 * caller's Context to get(), read one key with a fixed default, and write one key through a typed
 * setter that commits immediately. The per-device sync keys are built from the stored account, so
 * setAccount must run before them for each account's values to stay apart. Tab and sort values are
 * routed by a category code to per-category keys. The favorite list is the exception: static
 * methods keep it as newline-separated text in the default SharedPreferences, not in the
 * FLYINGFILE file.
 */
package kr.co.zenrarex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.zenrarex.flyingfile.common.util.Config;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.bottomsheet.BottomItem;

public class SharedPreferenceUtil {

    /**
     * Name of the file that get() opens. Renaming it makes every instance accessor read a new
     * empty file, so all stored settings would come back as their defaults; the favorite methods
     * do not use it.
     */
    public final static String PREFERENCE_NAME = "FLYINGFILE";

    private static SharedPreferenceUtil instance;

    /**
     * Creates the object lazily on first call and returns the same one afterwards. The object
     * carries no data of its own, so every result depends only on the Context passed to each
     * method.
     */
    public static SharedPreferenceUtil getInstance() {
        if (instance == null) {
            instance = new SharedPreferenceUtil();
        }

        return instance;
    }

    /**
     * Every instance accessor goes through here and opens the app-private file on each call rather
     * than keeping a reference. The Context must not be null, since calling getSharedPreferences
     * on null throws NullPointerException; only the tutorial accessors check for that first.
     */
    private SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
    /**
     * The four typed setters and remove all follow the same steps: open an editor, change one key,
     * then commit, which writes synchronously on the calling thread. The boolean result of commit
     * is discarded, so a failed write is not reported to callers.
     */
    private void setBoolean(SharedPreferences preferences, String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void setString(SharedPreferences preferences, String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void setInt(SharedPreferences preferences, String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    private void setLong(SharedPreferences preferences, String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void remove(SharedPreferences preferences, String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Kept under the key UserId, separate from the value that setAccount stores under id. The two
     * are read and written independently, and both return null when unset.
     */
    public String getUserId(Context context) {
        return get(context).getString("UserId", null);
    }

    public void setUserId(Context context, String value) {
        setString(get(context), "UserId", value);
    }

    /**
     * The value under id is also the prefix of the per-device sync keys built further down.
     * Changing it makes those lookups read a different set of entries.
     */
    public String getAccount(Context context) {
        return get(context).getString("id", null);
    }

    public void setAccount(Context context, String value) {
        setString(get(context), "id", value);
    }

    public String getPassword(Context context) {
        return get(context).getString("password", null);
    }

    public void setPassword(Context context, String value) {
        setString(get(context), "password", value);
    }

    //마이 페이지에서 현재 용량 현황 정보를 나태내는 값
    public long getMaxStorage(Context context) {
        return get(context).getLong("nmaxstorage", 0);
    }

    public void setMaxStorage(Context context, long value) {
        setLong(get(context), "nmaxstorage", value);
    }

    //마이페이지 - 수신 파일 암호화 적용 여부
    public boolean getFileReceivePassword(Context context) {
        return get(context).getBoolean("filereceive", false);
    }

    public void setFileReceivePassword(Context context, boolean value) {
        setBoolean(get(context), "filereceive", value);
    }

    //에이전트 내에 fileid 보안 모드 설정값
    public int getFileidSecureOption(Context context) {
        return get(context).getInt("cloudsecure", 0);
    }

    public void setFileidSecureOption(Context context, int value) {
        setInt(get(context), "cloudsecure", value);
    }

    // GCM 사용에 필요한 RegId 값
    public String getGCMKey(Context context) {
        return get(context).getString("gcm_reg_id", null);
    }

    public void setGCMKey(Context context, String value) {
        setString(get(context), "gcm_reg_id", value);
    }

    //마이페이지 - 파일 전송 완료 대화 상자 자동 닫기 여부
    public boolean getFileTransferDialogAutoClose(Context context) {
        return get(context).getBoolean("filetransfer_dialog", false);
    }

    public void setFileTransferDialogAutoClose(Context context, boolean value) {
        setBoolean(get(context), "filetransfer_dialog", value);
    }

    public boolean getDefaultPathChange(Context context) {
        return get(context).getBoolean("defaultpathchange", false);
    }

    public void setDefaultPathChange(Context context, boolean value) {
        setBoolean(get(context), "defaultpathchange", value);
    }

    //ShouldShowMTOMVoltesRetryAlert : wifi direct 준비중 자동 연결 끊기 안내창 - 자동 다시 접속 박스에 체크 여부
    public boolean getWifiDirectHelpRetry(Context context) {
        return get(context).getBoolean("ismtomalertretry", false);
    }

    public void setWifiDirectHelpRetry(Context context, boolean value) {
        setBoolean(get(context), "ismtomalertretry", value);
    }

    //투토리얼 뷰 3개
    public boolean getTutorialView1(Context context) {
        // Only the three tutorial accessors accept a null Context. The getter returns false and
        // the setter does nothing, so a missing Context reads the same as a flag that was never
        // stored.
        if (context == null) {
            return false;
        }

        return get(context).getBoolean("tutorial1", false);
    }

    public void setTutorialView1(Context context, boolean value) {
        if (context == null) return;

        setBoolean(get(context), "tutorial1", value);
    }

    public boolean getTutorialView2(Context context) {
        if (context == null) {
            return false;
        }

        return get(context).getBoolean("tutorial2", false);
    }

    public void setTutorialView2(Context context, boolean value) {
        if (context == null) return;

        setBoolean(get(context), "tutorial2", value);
    }

    public boolean getTutorialView3(Context context) {
        if (context == null) {
            return false;
        }

        return get(context).getBoolean("tutorial3", false);
    }

    public void setTutorialView3(Context context, boolean value) {
        if (context == null)
            return;

        setBoolean(get(context), "tutorial3", value);
    }

    public String getDeviceName(Context context) {
        return get(context).getString("deviceName", null);
    }

    public void setDeviceName(Context context, String value) {
        setString(get(context), "deviceName", value);
    }

    //부팅 시 앱 자동 실행 여부를 결정하는 값
    public boolean getStartWhenDeviceBoot(Context context) {
        return get(context).getBoolean("bootstate", false);
    }

    public void setStartWhenDeviceBoot(Context context, boolean value) {
        setBoolean(get(context), "bootstate", value);
    }

    public boolean getWithPCSync(Context context) {
        // Defaults to true, unlike most boolean flags here, so this returns true until false has
        // been stored.
        return get(context).getBoolean("getWithPCSync", true);
    }

    public void setWithPCSync(Context context, boolean value) {
        setBoolean(get(context), "getWithPCSync", value);
    }

    public long getWithPCSyncro(Context context, String deviceid) {
        // The key joins the account from getAccount, the device id and a suffix. For example,
        // account user1 with device D7 reads user1D7withPCSyncro. With no account stored, string
        // concatenation turns the null into the text null, giving nullD7withPCSyncro.
        return get(context).getLong(getAccount(context) + deviceid + "withPCSyncro", 0);
    }

    public void setWithPCSyncro(Context context, String deviceid, long value) {
        setLong(get(context), getAccount(context) + deviceid + "withPCSyncro", value);
    }

    public long getWithPCSyncroTitle(Context context, String deviceid) {
        return get(context).getLong(getAccount(context) + deviceid + "withPCSyncroTitle", 0);
    }

    public void setWithPCSyncroTitle(Context context, String deviceid, long value) {
        setLong(get(context), getAccount(context) + deviceid + "withPCSyncroTitle", value);
    }

    public List<String> getWithPCSyncroList(Context context, String deviceid) {
        // Expects one pipe-separated string: a|b|c yields a mutable list [a, b, c], and a trailing
        // pipe adds no empty entry because split drops trailing empty strings. A stored value with
        // no pipe, such as a single name a, returns null just like an unset key.
        String value = get(context).getString(getAccount(context) + deviceid + "withPCSyncroList", null);

        if (value == null) {
            return null;
        }

        if (value.contains("|")) {
            String[] split = value.split("\\|");
            return new ArrayList<>(Arrays.asList(split));
        }

        return null;
    }

    /**
     * Stores the string as given; the caller must build the pipe-separated form that
     * getWithPCSyncroList splits.
     */
    public void setWithPCSyncroList(Context context, String deviceid, String value) {
        setString(get(context), getAccount(context) + deviceid + "withPCSyncroList", value);
    }

    //자동 로그인
    public boolean getAutoLogin(Context context) {
        // Defaults to true, so this returns true until false has been stored.
        return get(context).getBoolean("auto_login", true);
    }

    public void setAutoLogin(Context context, boolean value) {
        setBoolean(get(context), "auto_login", value);
    }

    public boolean getFileTransferHelpDialog(Context context) {
        return get(context).getBoolean("no_description_filesync", false);
    }

    public void setFileTransferHelpDialog(Context context, boolean value) {
        setBoolean(get(context), "no_description_filesync", value);
    }

    //최근 접속 계정
    public String getAccountHistory(Context context) {
        return get(context).getString("history", null);
    }

    public void setAccountHistory(Context context, String value) {
        setString(get(context), "history", value);
    }

    //업데이트 정보
    public int getStoredVersionInfo(Context context) {
        return get(context).getInt("versionfornotice", 0);
    }

    public void setStoredVersionInfo(Context context, int value) {
        setInt(get(context), "versionfornotice", value);
    }

    //MTOM 전송 기본 경로 (모바일 내)
    public String getMobileDefaultPath(Context context) {
        return get(context).getString("defaultpath", null);
    }

    public void setMobileDefaultPath(Context context, String value) {
        setString(get(context), "defaultpath", value);
    }

    public String getMobileDefaultUri(Context context) {
        SharedPreferences pref = get(context);

        // Returns null before Lollipop whatever is stored. On newer versions it also returns null
        // whenever SDMemoryChecker.getExternalStorages returns null, and only otherwise returns
        // the stored defaultUri. setMobileDefaultUri does neither check, so a stored value can
        // still read back as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SDMemoryChecker.getExternalStorages(context) == null){
                return null;
            }

            return pref.getString("defaultUri", null);
        }

        return null;
    }

    public void setMobileDefaultUri(Context context, String value) {
        setString(get(context), "defaultUri", value);
    }

    public String getInternalPath(Context context) {
        return get(context).getString("internalPath", null);
    }

    public void setInternalPath(Context context, String value) {
        setString(get(context), "internalPath", value);
    }

    public String getExternalPath(Context context) {
        return get(context).getString("externalPath", null);
    }

    public void setExternalPath(Context context, String value) {
        setString(get(context), "externalPath", value);
    }

    //GCM 정보 보관 여부
    public boolean getStoredGCM(Context context) {
        return get(context).getBoolean("isstoregcm1", false);
    }

    public void setStoredGCM(Context context, boolean value) {
        setBoolean(get(context), "isstoregcm1", value);
    }

    //최초 접속 상태
    public boolean getFirstAlert(Context context) {
        return get(context).getBoolean("first_alert", false);
    }

    public void setFirstAlert(Context context, boolean value) {
        setBoolean(get(context), "first_alert", value);
    }

    //앱 업데이트 정보
    public int getVersionCode(Context context) {
        return get(context).getInt("versioncode", 0);
    }

    public void setVersionCode(Context context, int value) {
        setInt(get(context), "versioncode", value);
    }

    public String getVersionCodeID(Context context) {
        return get(context).getString("versioncodeid", null);
    }

    public void setVersionCodeID(Context context, String value) {
        setString(get(context), "versioncodeid", value);
    }

    //리뷰 참여 여부
    public boolean getHaveReview(Context context) {
        return get(context).getBoolean("ishavereview", false);
    }

    public void setHaveReview(Context context, boolean value) {
        setBoolean(get(context), "ishavereview", value);
    }

    //한 번이라도 리뷰 조사에 성공했는지
    public int getSuccessCount(Context context) {
        return get(context).getInt("reviewSuccess", 0);
    }

    public void setSuccessCount(Context context, int value) {
        setInt(get(context), "reviewSuccess", value);
    }

    //리뷰 참여 횟수
    public int getReviewCount(Context context) {
        return get(context).getInt("reviewcount", 0);
    }

    public void setReviewCount(Context context, int value) {
        setInt(get(context), "reviewcount", value);
    }

    public boolean isFirstLogin(Context context) {
        // Returns true until false has been stored, so a fresh install reads as a first login.
        return get(context).getBoolean("firstLogin", true);
    }

    public void setFirstLogin(Context context, boolean value) {
        setBoolean(get(context), "firstLogin", value);
    }

    public boolean getShowReview(Context context) {
        return get(context).getBoolean("isShowReview", false);
    }

    public void setShowReview(Context context, boolean value) {
        setBoolean(get(context), "isShowReview", value);
    }

    //global 캐시 값
    public String getCache(Context context, String key) {
        // Cache entries share the settings file and are kept apart only by the cache_ prefix; for
        // example, key token is stored as cache_token.
        return get(context).getString("cache_" + key, null);
    }

    public void setCache(Context context, String key, String value) {
        setString(get(context), "cache_" + key, value);
    }

    public void removeCache(Context context, String key) {
        // Deletes the entry rather than storing null, so getCache returns its null default again
        // afterwards.
        remove(get(context), "cache_" + key);
    }

    //파일 전송시 와이파이 사용만 체크
    public boolean getFileTransferInWifi(Context context) {
        return get(context).getBoolean("justwififiletransfer", false);
    }

    /**
     * The value is committed first, and only then is the callback, when given, called on the same
     * thread with that same value.
     */
    public void setFileTransferInWifi(Context context, boolean value, OnFileTransferInWifiConfiguration configuration) {
        // Stored with or without a callback (the PC pull and the file-id download pass none).
        setBoolean(get(context), "justwififiletransfer", value);

        if (configuration != null)
            configuration.onOption(value);
    }

    public boolean getInitSideMenu(Context context) {
        return get(context).getBoolean("initsidemenu", true);
    }

    public void setInitSideMenu(Context context, boolean value) {
        setBoolean(get(context), "initsidemenu", value);
    }

    public boolean isAPKGuild(Context context) {
        return get(context).getBoolean("apk_guildline", false);
    }

    public void setApkGuild(Context context, boolean value) {
        setBoolean(get(context), "apk_guildline", value);
    }

    //duplication 정책
    public int getDuplication(Context context) {
        // The policy is stored as an enum ordinal, and RENAME's ordinal is the default when
        // nothing is stored. Reordering Config.EDuplication would therefore change what previously
        // saved numbers mean.
        return get(context).getInt("Duplication", Config.EDuplication.RENAME.ordinal());
    }

    public void setDuplication(Context context, int value) {
        setInt(get(context), "Duplication", value);
    }

    //duplication 공지
    public String[] getDuplicationNotice(Context context) {
        // A stored value like N12_30_450 splits into [N12, 30, 450]. When the value is unset or
        // has no underscore, the result is a three-element array of nulls. An id that itself
        // contains underscores would yield more than three parts.
        String value = get(context).getString("duplicationNotice", null);
        String[] empty = new String[3];

        if (value != null && value.contains("_")) {
            return value.split("_");
        }

        return empty;
    }

    public void setDuplicationNotice(Context context, String noticeId, int subjectLength, int contentsLength) {
        // Joins the three parts with underscores; for example, N12, 30 and 450 become N12_30_450,
        // the form getDuplicationNotice splits.
        setString(get(context), "duplicationNotice", noticeId + "_" + subjectLength + "_" + contentsLength);
    }

    public boolean isRemainDay14(Context context) {
        return get(context).getBoolean("remainday14", false);
    }

    public void setRemainDay14(Context context, boolean value) {
        setBoolean(get(context), "remainday14", value);
    }

    public String getRemainDay7(Context context) {
        return get(context).getString("remainday7", null);
    }

    public void setRemainDay7(Context context, String value) {
        setString(get(context), "remainday7", value);
    }

    //폴더 탭
    public void setTab(Context context, int category, int value) {
        // Only the explorer, picture, music, movie and document codes store a value.
        // FLAG_CATEGORYMODE_APK and any other code fall through without writing anything.
        switch (category) {
            case FLAG_CATEGORYMODE_EXPLORER:
                setExplorerTab(context, value);
                break;
            case FLAG_CATEGORYMODE_PICTURE:
                setPictureTab(context, value);
                break;
            case FLAG_CATEGORYMODE_MUSIC:
                setMusicTab(context, value);
                break;
            case FLAG_CATEGORYMODE_MOVIE:
                setMovieTab(context, value);
                break;
            case FLAG_CATEGORYMODE_DOCUMENT:
                setDocumentTab(context, value);
                break;
        }
    }

    /**
     * APK and unknown codes return 0. Unset picture and movie tabs return 2, and the other three
     * return 0.
     */
    public int getTab(Context context, int category) {
        switch (category) {
            case FLAG_CATEGORYMODE_EXPLORER:
                return getExplorerTab(context);
            case FLAG_CATEGORYMODE_PICTURE:
                return getPictureTab(context);
            case FLAG_CATEGORYMODE_MUSIC:
                return getMusicTab(context);
            case FLAG_CATEGORYMODE_MOVIE:
                return getMovieTab(context);
            case FLAG_CATEGORYMODE_DOCUMENT:
                return getDocumentTab(context);
            default:
                return 0;
        }
    }

    /**
     * Category codes taken by the tab and sort dispatchers. Only the sort pair has a case for
     * FLAG_CATEGORYMODE_APK.
     */
    public static final int FLAG_CATEGORYMODE_EXPLORER = 0;
    public static final int FLAG_CATEGORYMODE_PICTURE = 1;
    public static final int FLAG_CATEGORYMODE_MUSIC = 2;
    public static final int FLAG_CATEGORYMODE_MOVIE = 3;
    public static final int FLAG_CATEGORYMODE_DOCUMENT = 4;
    public static final int FLAG_CATEGORYMODE_APK = 5;

    public int getExplorerTab(Context context) {
        return get(context).getInt("ExplorerTab", 0);
    }

    public void setExplorerTab(Context context, int value) {
        setInt(get(context), "ExplorerTab", value);
    }

    public int getPictureTab(Context context) {
        return get(context).getInt("PictureTab", 2);
    }

    public void setPictureTab(Context context, int value) {
        setInt(get(context), "PictureTab", value);
    }

    public int getMusicTab(Context context) {
        return get(context).getInt("MusicTab", 0);
    }

    public void setMusicTab(Context context, int value) {
        setInt(get(context), "MusicTab", value);
    }

    public int getMovieTab(Context context) {
        return get(context).getInt("MovieTab", 2);
    }

    public void setMovieTab(Context context, int value) {
        setInt(get(context), "MovieTab", value);
    }

    public int getDocumentTab(Context context) {
        return get(context).getInt("DocumentTab", 0);
    }

    public void setDocumentTab(Context context, int value) {
        setInt(get(context), "DocumentTab", value);
    }

    //정렬 기준 설정
    public void setSort(Context context, int category, int sort) {
        switch (category) {
            case FLAG_CATEGORYMODE_EXPLORER:
                setExplorerSort(context, sort);
                break;
            case FLAG_CATEGORYMODE_PICTURE:
                setPictureSort(context, sort);
                break;
            case FLAG_CATEGORYMODE_MUSIC:
                setMusicSort(context, sort);
                break;
            case FLAG_CATEGORYMODE_MOVIE:
                setMovieSort(context, sort);
                break;
            case FLAG_CATEGORYMODE_DOCUMENT:
                setDocumentSort(context, sort);
                break;
            case FLAG_CATEGORYMODE_APK:
                setAPKSort(context, sort);
                break;
        }
    }

    /**
     * Every stored sort defaults to 40 when unset, but an unhandled category returns 0 instead.
     */
    public int getSort(Context context, int category) {
        switch (category) {
            case FLAG_CATEGORYMODE_EXPLORER:
                return getExplorerSort(context);
            case FLAG_CATEGORYMODE_PICTURE:
                return getPictureSort(context);
            case FLAG_CATEGORYMODE_MUSIC:
                return getMusicSort(context);
            case FLAG_CATEGORYMODE_MOVIE:
                return getMovieSort(context);
            case FLAG_CATEGORYMODE_DOCUMENT:
                return getDocumentSort(context);
            case FLAG_CATEGORYMODE_APK:
                return getAPKSort(context);
            default:
                return 0;
        }
    }

    public int getExplorerSort(Context context) {
        return get(context).getInt("ExplorerSort", 40);
    }

    public void setExplorerSort(Context context, int value) {
        setInt(get(context), "ExplorerSort", value);
    }

    public int getPictureSort(Context context) {
        return get(context).getInt("PictureSort", 40);
    }

    public void setPictureSort(Context context, int value) {
        setInt(get(context), "PictureSort", value);
    }

    public int getMusicSort(Context context) {
        return get(context).getInt("MusicSort", 40);
    }

    public void setMusicSort(Context context, int value) {
        setInt(get(context), "MusicSort", value);
    }

    public int getMovieSort(Context context) {
        return get(context).getInt("MovieSort", 40);
    }

    public void setMovieSort(Context context, int value) {
        setInt(get(context), "MovieSort", value);
    }

    public int getDocumentSort(Context context) {
        return get(context).getInt("DocumentSort", 40);
    }

    public void setDocumentSort(Context context, int value) {
        setInt(get(context), "DocumentSort", value);
    }

    public int getAPKSort(Context context) {
        return get(context).getInt("APKSort", 40);
    }

    public void setAPKSort(Context context, int value) {
        setInt(get(context), "APKSort", value);
    }

    //Tab
    public int getTabFileId(Context context) {
        // The three tab positions each default to 1 when unset.
        return get(context).getInt("TabFileId1", 1);
    }

    public void setTabFileId(Context context, int value) {
        setInt(get(context), "TabFileId1", value);
    }

    public int getTabWithAgent(Context context) {
        return get(context).getInt("TabWithAgent1", 1);
    }

    public void setTabWithAgent(Context context, int value) {
        setInt(get(context), "TabWithAgent1", value);
    }

    public int getTabWiFiDirect(Context context) {
        return get(context).getInt("TabWiFiDirect1", 1);
    }

    public void setTabWiFiDirect(Context context, int value) {
        setInt(get(context), "TabWiFiDirect1", value);
    }

    public boolean getCrypt(Context context) {
        return get(context).getBoolean("Crypt", false);
    }

    public void setCrypt(Context context, boolean value) {
        setBoolean(get(context), "Crypt", value);
    }

    public boolean getWiFiDirectDisConnect(Context context) {
        // Defaults to true, so this returns true until false has been stored.
        return get(context).getBoolean("wifi_direct", true);
    }

    public void setWiFiDirectDisConnect(Context context, boolean value) {
        setBoolean(get(context), "wifi_direct", value);
    }

    public String getAlbumPicture(Context context) {
        return get(context).getString("AlbumPicture", null);
    }

    public void setAlbumPicture(Context context, String value) {
        setString(get(context), "AlbumPicture", value);
    }

    public String getAlbumMusic(Context context) {
        return get(context).getString("AlbumMusic", null);
    }

    public void setAlbumMusic(Context context, String value) {
        setString(get(context), "AlbumMusic", value);
    }

    public String getAlbumMovie(Context context) {
        return get(context).getString("AlbumMovie", null);
    }

    public void setAlbumMovie(Context context, String value) {
        setString(get(context), "AlbumMovie", value);
    }

    public Boolean getClearPCList(Context context) {
        // Wraps the primitive result of getBoolean, so the returned Boolean is never null.
        return get(context).getBoolean("clearPcList", false);
    }

    public void setClearPCList(Context context, boolean value) {
        setBoolean(get(context), "clearPcList", value);
    }

    public String getTerminateDate(Context context) {
        return get(context).getString("TerminateDate", null);
    }

    public void setTerminateDate(Context context, String value) {
        setString(get(context), "TerminateDate", value);
    }

    /**
     * Moves the given item to the front of the stored favorites. It reads the current list through
     * getFavorite, drops one entry with the same device UUID, inserts the new item at index 0, and
     * writes the whole list back to the default SharedPreferences.
     */
    public static void addFavorite(Context context, BottomItem add) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        List<BottomItem> bottomItemList = getFavorite(context);

        if (bottomItemList == null)
            bottomItemList = new ArrayList<>();

        try {
            // Scans from the end and stops at the first match, so at most one earlier entry with
            // the same UUID is removed. For example, with [A, B, A′] and a new A, only A′ is
            // dropped.
            for (int i = bottomItemList.size() - 1; i >= 0; i--) {
                if (bottomItemList.get(i).getDeviceUUID().equals(add.getDeviceUUID())) {
                    bottomItemList.remove(i);
                    break;
                }
            }
        }
        catch (Exception e) {
            // If comparing fails, for instance because a stored item has a null UUID, the whole
            // list is discarded and the new item is the only one kept.
            bottomItemList.clear();
        }

        bottomItemList.add(0, add);

        StringBuilder value = new StringBuilder();

        // Each item becomes one line built from its toString(). getFavorite can only rebuild the
        // list if that text is the pipe-separated icon, title, subtitle, UUID and extra layout it
        // parses.
        for (int i = 0; i < bottomItemList.size(); i++) {
            value.append(bottomItemList.get(i).toString()).append("\n");
        }

        editor.putString("favorite", value.toString());
        editor.commit();
    }

    /**
     * Rebuilds the stored text line by line and leaves out every line whose fourth field equals
     * deviceUUID. Unlike addFavorite, it removes all matches, not just one.
     */
    public static void removeFavorite(Context context, String deviceUUID) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String oldItem = preference.getString("favorite", null);
        List<BottomItem> temp = new ArrayList<>();
        StringBuilder value = new StringBuilder();

        if (oldItem != null) {
            String[] array = oldItem.split("\n");

            for (int i = 0; i < array.length; i++) {
                try {
                    // Kept lines get an extra trailing pipe. split drops trailing empty strings,
                    // so a|b|c|d|e| still parses into the same five fields.
                    if (!array[i].split("\\|")[3].equals(deviceUUID)) {
                        value.append(array[i]).append("|");;
                    }
                }
                catch (Exception e) {
                    // A line with fewer than four fields throws here and is dropped, but it still
                    // gets the newline below.
                    e.printStackTrace();
                }

                // A newline is added for every line, kept or not. Removed lines therefore become
                // blank lines, which getFavorite skips.
                value.append("\n");
            }
        }

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("favorite", value.toString());
        editor.commit();
    }

    /**
     * Returns null for a null Context or when reading the preference throws. When nothing is
     * stored, it returns an empty list.
     */
    public static List<BottomItem> getFavorite(Context context) {
        SharedPreferences preference = null;
        String oldItem = null;
        List<BottomItem> temp = null;

        if (context == null)
            return null;

        try {
            preference = PreferenceManager.getDefaultSharedPreferences(context);
            oldItem = preference.getString("favorite", null);
            temp = new ArrayList<>();
        }
        catch (Exception e) {
            return null;
        }

        if (oldItem != null) {
            try {
                String[] array = oldItem.split("\n");

                for (int i = 0; i < array.length; i++) {
                    // Skips blank lines and lines without a pipe, such as the ones left behind by
                    // removeFavorite.
                    if (!array[i].trim().isEmpty() && array[i].contains("|")) {
                        String[] tempNodeArray = array[i].split("\\|");
                        // Fields are positional: index 0 must parse as an int icon, and 1 to 4 are
                        // title, subtitle, device UUID and extra. A line with fewer than five
                        // fields, or a non-numeric icon, throws.
                        temp.add(new BottomItem(Integer.parseInt(tempNodeArray[0]),//icon
                                tempNodeArray[1],//title
                                tempNodeArray[2],//subTitle
                                tempNodeArray[3],//deviceUUID
                                tempNodeArray[4],//extra
                                false
                        ));
                    }
                }
            }
            catch (Exception e) {
                // The catch sits outside the loop, so the first bad line ends parsing. Items read
                // before it are returned and later lines are lost.
                e.printStackTrace();
            }
        }
        return temp;
    }

    /**
     * The getters for boot start, auto login, receive password and Wi-Fi-only transfer use literal
     * defaults with these same values. Changing a constant here alone does not change what those
     * getters return.
     */
    private static final boolean DEFAULT_OPTION_VALUE_AUTORUN = false;
    private static final boolean DEFAULT_OPTION_VALUE_AUTOLOGIN = true;
    private static final boolean DEFAULT_OPTION_VALUE_FILERECEIVEPASSWORD = false;
    private static final boolean DEFAULT_OPTION_VALUE_WIFI_FILETRANSFER = false;

    /**
     * Passed to setFileTransferInWifi, which calls onOption with the new value after committing
     * it.
     */
    public interface OnFileTransferInWifiConfiguration {
        void onOption(boolean value);
    }
}
