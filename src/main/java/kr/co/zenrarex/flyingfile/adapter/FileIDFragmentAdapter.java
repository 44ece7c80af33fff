/*
 * Backs a two-page pager with the download fragment at position 0 and the upload fragment at
 * position 1. The fragments are not created here: the setters must supply them before the pager
 * asks for a page, otherwise getItem returns null.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kr.co.zenrarex.flyingfile.component.fragment.FileIDDownloadFragment;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDUploadFragment;

public class FileIDFragmentAdapter extends FragmentStatePagerAdapter{

	private FileIDDownloadFragment fragmentDownload;
	public FileIDDownloadFragment getFragmentDownload() {
		return fragmentDownload;
	}
	public void setFragmentDownload(FileIDDownloadFragment fragmentDownload) {
		this.fragmentDownload = fragmentDownload;
	}
	
	private FileIDUploadFragment fragmentUpload;
	public FileIDUploadFragment getFragmentUpload() {
		return fragmentUpload;
	}
	public void setFragmentUpload(FileIDUploadFragment fragmentUpload) {
		this.fragmentUpload = fragmentUpload;
	}
	
	public FileIDFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch(position){
			case 0:
				return getFragmentDownload();
			case 1:
				return getFragmentUpload();
		}
		// Only reached for positions other than 0 and 1, which getCount never allows.
		return null;
	}

	@Override
	public int getCount() {
		return 2;
	}

}
