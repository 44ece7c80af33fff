package kr.co.zenrarex.flyingfile.domain;

import java.io.File;

/**
 * One file (or folder) received from the PC: where it is saved on the phone, its size, the
 * resume pointer and, for a new download, a save path that does not overwrite an existing file.
 */
public class DomainFileInfo {

	private String strFileSavePath = null;
	private long nFileSize = 0;
	private long nFilePointer = 0;
	private boolean isDirectory = false;
	private File file = null;
	/** Chosen on first request and kept, so every caller of one transfer sees the same path. */
	private String renameFileSavePath = null;

	public DomainFileInfo() {
	}

	public String getStrFileSavePath() {
		return strFileSavePath;
	}

	public void setStrFileSavePath(String strFileSavePath) {
		this.strFileSavePath = strFileSavePath;
		this.renameFileSavePath = null;
	}

	public long getnFileSize() {
		return nFileSize;
	}

	public void setnFileSize(long nFileSize) {
		this.nFileSize = nFileSize;
	}

	public long getnFilePointer() {
		return nFilePointer;
	}

	public void setnFilePointer(long nFilePointer) {
		this.nFilePointer = nFilePointer;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * The save path itself when nothing is there yet, otherwise "name (n).ext" with the smallest
	 * n that is free. The answer is computed once and then kept until the save path changes.
	 */
	public String getRenameFileSavePath() {
		if (renameFileSavePath == null && strFileSavePath != null) {
			renameFileSavePath = makeRenamePath(strFileSavePath);
		}
		return renameFileSavePath;
	}

	private static String makeRenamePath(String path) {
		File f = new File(path);
		if (!f.exists()) {
			return path;
		}

		String parent = f.getParent();
		String name = f.getName();
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			ext = name.substring(dot);
		}

		for (int i = 1; ; i++) {
			File candidate = new File(parent, base + " (" + i + ")" + ext);
			if (!candidate.exists()) {
				return candidate.getAbsolutePath();
			}
		}
	}
}
