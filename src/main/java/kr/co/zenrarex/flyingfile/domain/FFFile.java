/*
 * Carries a file's name, path, optional Uri and size, and can travel between Android components as
 * a Parcelable. It is built either from an explicit name, path and size or from a Uri whose
 * details FileUtil fills in.
 */
package kr.co.zenrarex.flyingfile.domain;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.Normalizer;

import kr.co.zenrarex.util.FileUtil;

/**
 * Upload 시 File 정보를 담는 Domain Class
 */
public class FFFile implements Parcelable {

    private String name;
    private String path;
    private Uri uri;
    private long size;

    public FFFile(String file_name, String file_path, long file_size) {
        // A name that is entirely in decomposed form (NFD) is recomposed to NFC, e.g. "e" plus a
        // combining accent becomes one "é"; ASCII names are unaffected.
        this.name = Normalizer.isNormalized(file_name, Normalizer.Form.NFD) ? Normalizer.normalize(file_name, Normalizer.Form.NFC) : file_name;
        this.path = file_path;
        this.size = file_size;
    }

    /**
     * Path is the Uri's string form; name and size are not set here and stay null and 0 unless
     * getFileInfo assigns them.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public FFFile(Context context, Uri uri) {
        this.uri = uri;
        this.path = uri.toString();

        FileUtil.getInstance().getFileInfo(context, this);
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them (name, path, uri, size);
     * changing one order without the other corrupts the object.
     */
    private FFFile(Parcel in) {
        name = in.readString();
        path = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        size = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeParcelable(uri, flags);
        dest.writeLong(size);
    }

    public static final Creator<FFFile> CREATOR = new Creator<FFFile>() {
        @Override
        public FFFile createFromParcel(Parcel in) {
            return new FFFile(in);
        }

        @Override
        public FFFile[] newArray(int size) {
            return new FFFile[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public long getSize() {
        return size;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final long size) {
        this.size = size;
    }
}
