/*
 * Stands in for the user's PC agent program, which can't be had here (part of the agent
 * replacement, see Agent). The folder it serves, seen from the phone as a Windows drive "C:":
 * the app splits PC paths on '\' (FileInfoItem_PC.getFileName/getParent, "C:" -> parent "root"),
 * so "C:" is the folder itself and "C:\a\b.txt" a file in it. Paths never leave the folder.
 */
package stubagent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class PcFolder {
	static final String DRIVE = "C:";
	/** The drive's line in the root list; the app shows it and takes the path inside "( )". */
	static final String DRIVE_LABEL = "Agent folder (" + DRIVE + ")";

	final File root;

	PcFolder(File root) {
		this.root = root.getAbsoluteFile();
	}

	/** The file a PC path names ("C:\a\b", "C:/a/b", "a\b"), or the folder itself for "C:" and "root". */
	File resolve(String pcPath) {
		String p = pcPath == null ? "" : pcPath.replace('/', '\\').trim();
		if (p.regionMatches(true, 0, DRIVE, 0, 2)) p = p.substring(2);
		File f = root;
		for (String part : p.split("\\\\")) {
			if (part.isEmpty() || part.equals(".") || part.equals("..") || part.equalsIgnoreCase("root")) continue;
			f = new File(f, part);
		}
		return f;
	}

	/** "C:" for the folder itself, "C:\a\b" inside it. */
	String pcPath(File f) {
		String rel = relative(root, f);
		return rel.isEmpty() ? DRIVE : DRIVE + "\\" + rel;
	}

	/** f's path below base with '\' between the parts. */
	static String relative(File base, File f) {
		String b = base.getAbsolutePath(), p = f.getAbsolutePath();
		if (p.equals(b)) return "";
		if (p.startsWith(b + File.separator)) p = p.substring(b.length() + 1);
		return p.replace(File.separatorChar, '\\');
	}

	/** The type names PCFilelistAdapter knows: Folder, Document, Movie, Music, Picture, etc. */
	static String type(File f) {
		if (f.isDirectory()) return "Folder";
		String n = f.getName().toLowerCase(Locale.ROOT);
		String ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
		if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext)) return "Picture";
		if (Arrays.asList("mp4", "avi", "mkv", "mov", "wmv", "3gp", "flv", "mpg", "mpeg").contains(ext)) return "Movie";
		if (Arrays.asList("mp3", "wav", "ogg", "flac", "m4a", "aac", "wma").contains(ext)) return "Music";
		if (Arrays.asList("txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "hwp", "rtf").contains(ext)) return "Document";
		return "etc";
	}

	static String date(File f) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(f.lastModified()));
	}

	/** The lines of a PC file list (FileListGetAsyncTask): "path|size|type|date". */
	List<String> listLines(String pcPath) {
		List<String> lines = new ArrayList<>();
		if (pcPath == null || pcPath.isEmpty() || pcPath.equals("root")) {
			lines.add(DRIVE_LABEL + "|0|Folder|" + date(root));
			return lines;
		}
		File[] children = resolve(pcPath).listFiles();
		if (children == null) return lines;
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File c : children) {
			if (c.isHidden()) continue;
			lines.add(pcPath(c) + "|" + (c.isDirectory() ? 0 : c.length()) + "|" + type(c) + "|" + date(c));
		}
		return lines;
	}

	/** A folder and everything below it, folders before what they hold. */
	static void walk(File f, List<File> out) {
		out.add(f);
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children == null) return;
		Arrays.sort(children, Comparator.comparing(File::getName));
		for (File c : children) walk(c, out);
	}

	/** A file name not yet taken in dir: "a.txt", then "a (1).txt", "a (2).txt" ... */
	static File unique(File target) {
		if (!target.exists()) return target;
		String name = target.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			File f = new File(target.getParentFile(), base + " (" + i + ")" + ext);
			if (!f.exists()) return f;
		}
	}

	/** A path the phone sent ('/' or '\' between parts) as a file below dir; ".." parts are dropped. */
	static File below(File dir, String rel) {
		File f = dir;
		for (String part : rel.replace('\\', '/').split("/")) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
			f = new File(f, part);
		}
		return f;
	}
}
