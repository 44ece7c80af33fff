package kr.co.zenrarex.thumbnail;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.lang.ref.WeakReference;

public class MediaScanner extends MediaScannerConnection {

	//미디어 파일 Path
	private WeakReference<String> ref_Path = null;
	private String str_Path = null;

	public MediaScanner(Context context, String path, MediaScannerConnectionClient cl) {
		super(context, cl);
		str_Path = path;
		ref_Path = new WeakReference<String>(path);
	}
	
	//Scann 중인 Path값 return
	public String getPath() {
		// Returns the path string, which this scanner keeps strongly referenced for its lifetime.
		return ref_Path.get();
	}

}
