/*
 * Stands in for the user's PC agent program, which can't be had here (part of the agent
 * replacement, see Agent). The TCP side of each job, on the connection the phone opens to the
 * port the UDP message carried; each conversation mirrors the app's class named at its method.
 */
package stubagent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TcpJobs {
	private final Agent agent;

	TcpJobs(Agent agent) {
		this.agent = agent;
	}

	private static InputStream in(Socket s) throws IOException {
		return new BufferedInputStream(s.getInputStream(), Wire.BLOCK);
	}

	private static OutputStream out(Socket s) throws IOException {
		return new BufferedOutputStream(s.getOutputStream(), Wire.BLOCK + 16);
	}

	/** Where a received file goes: a new name when one is there and the rule says rename. */
	private File target(File f) {
		f.getParentFile().mkdirs();
		return f.exists() && agent.duplicateRule == Agent.DUP_RENAME ? PcFolder.unique(f) : f;
	}

	private static String lines(List<String> lines, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) sb.append(lines.get(i)).append('\n');
		return sb.toString();
	}

	// ---- phone-started ----

	/** 123 -> 124: the PC file list (FileListGetAsyncTask): [153][len le32][text] ..., then [154]. */
	void servePcList(Socket s, String pcPath) throws IOException {
		OutputStream out = out(s);
		String folder = pcPath == null || pcPath.isEmpty() || pcPath.equals("root") ? "root" : pcPath;
		List<String> lines = agent.folder.listLines(folder);
		int start = 0;
		do {
			int end = Math.min(start + 100, lines.size());
			byte[] text = Wire.utf8(start + "|" + end + "|" + folder + "\n" + lines(lines, start, end));
			out.write(153);
			out.write(Wire.le32(text.length));
			out.write(text);
			start = end;
		} while (start < lines.size());
		out.write(154);
		out.flush();
	}

	/**
	 * 105 -> 106: download from the PC (FileReceiveJobRequestMobile). [crypt]; then the phone asks
	 * [143][len be32][folder] for each folder and [200][status][offset be64][len be32][path] for
	 * each file, which is answered with frames from offset.
	 */
	void serveDownload(Socket s) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		boolean crypt = agent.crypt;
		out.write(crypt ? 1 : 0);
		out.flush();
		while (true) {
			int type;
			try {
				type = Wire.u8(in);
			} catch (IOException e) {
				return;
			}
			if (type == 143) {
				answerFolderList(out, agent.folder.resolve(Wire.str(Wire.read(in, Wire.readBe32(in)))));
			} else if (type == 200) {
				if (Wire.u8(in) != 1) continue; // the phone can't store it and drops the connection
				long offset = Wire.readBe64(in);
				String path = Wire.str(Wire.read(in, Wire.readBe32(in)));
				File f = agent.folder.resolve(path);
				agent.log("download " + path + " from " + offset);
				if (!f.isFile()) {
					out.write(Wire.READ_ERROR);
					out.flush();
					continue;
				}
				try (FileInputStream fis = new FileInputStream(f)) {
					long skip = Math.min(offset, f.length());
					while (skip > 0) skip -= fis.skip(skip);
					long cut = agent.cutAfter;
					if (cut >= 0 && offset + cut < f.length()) { // the connection drops midway
						agent.cutAfter = -1;
						for (long sent = 0; sent < cut; sent += Wire.BLOCK) {
							byte[] block = Wire.read(fis, Wire.BLOCK);
							out.write(Wire.DATA);
							out.write(crypt ? new ir.Crypt().encrypt(block) : block);
						}
						out.flush();
						s.close();
						return;
					}
					Wire.sendFrames(out, fis, f.length() - Math.min(offset, f.length()), crypt);
				}
			} else {
				return;
			}
		}
	}

	/** [0x90][file count be32][total size be64], then ceil(count/100) (at least 1) chunks [len be32][text]. */
	private static void answerFolderList(OutputStream out, File dir) throws IOException {
		File parent = dir.getParentFile();
		List<File> all = new ArrayList<>();
		PcFolder.walk(dir, all);
		List<String> folders = new ArrayList<>(), files = new ArrayList<>();
		long size = 0;
		for (File f : all) {
			String rel = PcFolder.relative(parent, f);
			if (f.isDirectory()) {
				folders.add(rel);
			} else {
				files.add(rel + "|" + f.length());
				size += f.length();
			}
		}
		out.write(0x90);
		out.write(Wire.be32(files.size()));
		out.write(Wire.be64(size));
		int chunks = Math.max(1, (files.size() + 99) / 100);
		for (int k = 0; k < chunks; k++) {
			String text = (k == 0 ? lines(folders, 0, folders.size()) : "")
					+ lines(files, k * 100, Math.min(files.size(), k * 100 + 100));
			byte[] b = Wire.utf8(text);
			out.write(Wire.be32(b.length));
			out.write(b);
		}
		out.flush();
	}

	/**
	 * 107 -> 108: files sent to the PC (FileSendJobRequestMobile). [crypt] [auto-send] -> [resume
	 * index be32]; [count be32]; each item [0xbe|0x98][len be32][name]([size be64]); folders get
	 * [0xbf][1]; files [0x99][size held be64][duplicate rule] <- [0x9a][offset be64] -> [0x9b][1],
	 * then the phone's frames.
	 */
	void serveUpload(Socket s) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		boolean crypt = Wire.u8(in) == 1;
		if (agent.version >= 2) {
			Wire.u8(in);
			out.write(Wire.be32(0));
			out.flush();
		}
		int count = Wire.readBe32(in);
		File dir = agent.receiveDir;
		for (int i = 0; i < count; i++) {
			int type;
			try {
				type = Wire.u8(in);
			} catch (IOException e) {
				return;
			}
			String name = Wire.str(Wire.read(in, Wire.readBe32(in)));
			File f = PcFolder.below(dir, name);
			if (type == 0xbe) {
				f.mkdirs();
				out.write(new byte[]{(byte) 0xbf, 1});
				out.flush();
				continue;
			}
			if (type != 0x98) throw new IOException("unexpected item type " + type);
			long size = Wire.readBe64(in);
			agent.log("receive " + name + " (" + size + " bytes)");
			if (size == 0) { // the phone sends no data for an empty file and waits for no reply
				File t = target(f);
				new FileOutputStream(t).close();
				agent.received.add(t);
				continue;
			}
			long held = f.isFile() ? f.length() : 0;
			out.write(0x99);
			out.write(Wire.be64(held));
			out.write(agent.duplicateRule);
			out.flush();
			if (Wire.u8(in) != 0x9a) throw new IOException("no offset request");
			long offset = Wire.readBe64(in);
			boolean append = offset > 0 && f.isFile() && offset <= f.length();
			File t = append ? f : target(f);
			if (append) {
				try (RandomAccessFile raf = new RandomAccessFile(t, "rw")) {
					raf.setLength(offset);
				}
			}
			out.write(new byte[]{(byte) 0x9b, 1});
			out.flush();
			long n;
			try (FileOutputStream fos = new FileOutputStream(t, append)) {
				n = Wire.receiveFrames(in, fos, crypt);
			}
			if (n < 0 && !append) t.delete();
			if (n >= 0) agent.received.add(t);
		}
	}

	// ---- PC-started (the phone serves them) ----

	/** 121: the phone's list (FileListJobRenew): [100][type be32][len be32][text] ... [103]; 101 = no such path; "\n" between frames. */
	List<String> phoneList(Socket s) throws IOException {
		InputStream in = in(s);
		List<String> entries = new ArrayList<>();
		while (true) {
			int type;
			try {
				type = Wire.u8(in);
			} catch (IOException e) {
				break;
			}
			if (type == 100) {
				Wire.readBe32(in);
				String[] lines = Wire.str(Wire.read(in, Wire.readBe32(in))).split("\n");
				for (int i = 1; i < lines.length; i++) {
					if (!lines[i].isEmpty() && !lines[i].equals("||||")) entries.add(lines[i]);
				}
			} else if (type == 103) {
				break;
			} else if (type != 101 && type != '\n' && type != '\r') { // the phone probes the socket with "\n" while it searches
				throw new IOException("unexpected list type " + type);
			}
		}
		return entries;
	}

	/**
	 * 101: files pulled from the phone (FileSendJobRequestPC). ['x'][T/F][crypt]; [143][len be32]
	 * [path] -> the tree below it; then [150][1][len le32][path][offset be64] per file -> frames.
	 */
	List<File> pull(Socket s, String phonePath) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		List<File> stored = new ArrayList<>();
		Wire.u8(in);
		boolean fileIdBusy = Wire.u8(in) == 'T';
		boolean crypt = Wire.u8(in) == 1;
		if (fileIdBusy) return stored;
		byte[] p = Wire.utf8(phonePath);
		out.write(143);
		out.write(Wire.be32(p.length));
		out.write(p);
		out.flush();
		Wire.u8(in);
		int count = Wire.readBe32(in);
		Wire.readBe64(in);
		StringBuilder text = new StringBuilder();
		for (int k = Math.max(1, (count + 99) / 100); k > 0; k--) text.append(Wire.str(Wire.read(in, Wire.readBe32(in))));
		String trimmed = phonePath.endsWith("/") ? phonePath.substring(0, phonePath.length() - 1) : phonePath;
		String base = trimmed.substring(0, Math.max(0, trimmed.lastIndexOf('/')));
		File dir = agent.receiveDir;
		for (String line : text.toString().split("\n")) {
			if (line.isEmpty()) continue;
			int bar = line.lastIndexOf('|');
			if (bar < 0) {
				PcFolder.below(dir, line).mkdirs();
				continue;
			}
			String rel = line.substring(0, bar).replace('\\', '/');
			long size = Long.parseLong(line.substring(bar + 1).trim());
			File t = target(PcFolder.below(dir, rel));
			if (size == 0) { // the phone answers an empty file with its read error
				new FileOutputStream(t).close();
				stored.add(t);
				continue;
			}
			byte[] path = Wire.utf8(base + "/" + rel);
			out.write(150);
			out.write(1);
			out.write(Wire.le32(path.length));
			out.write(path);
			out.write(Wire.be64(0));
			out.flush();
			long n;
			try (FileOutputStream fos = new FileOutputStream(t)) {
				n = Wire.receiveFrames(in, fos, crypt);
			}
			if (n < 0) {
				t.delete();
			} else {
				stored.add(t);
			}
		}
		agent.received.addAll(stored);
		return stored;
	}

	/**
	 * 103: files pushed to the phone (FileReceiveJobRequestPC). <- [0x78][T/F]; [crypt][auto-send
	 * 0] <- [index be32]; [file count be32]; folders [190][len be32][phone path] <- [0xbf][status];
	 * files [101][len le32][path below the received folder][size be64], then [0x69][held be64] ->
	 * [110][offset be64] (skipped when the phone renames), <- [0x73][status]([len be32][info]), frames.
	 */
	int push(Socket s, File source) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		Wire.u8(in);
		boolean fileIdBusy = Wire.u8(in) == 'T';
		boolean crypt = agent.crypt;
		out.write(crypt ? 1 : 0);
		out.flush();
		if (fileIdBusy) return 0;
		if (agent.version >= 2) {
			out.write(0);
			out.flush();
			Wire.readBe32(in);
		}
		List<File> items = new ArrayList<>();
		PcFolder.walk(source, items);
		int files = 0;
		for (File f : items) if (f.isFile()) files++;
		out.write(Wire.be32(files));
		out.flush();
		String phoneDir = agent.phoneReceivedPath;
		int sent = 0;
		for (File f : items) {
			String rel = PcFolder.relative(source.getParentFile(), f).replace('\\', '/');
			if (f.isDirectory()) {
				byte[] path = Wire.utf8(phoneDir + "/" + rel);
				out.write(190);
				out.write(Wire.be32(path.length));
				out.write(path);
				out.flush();
				Wire.u8(in);
				Wire.u8(in);
				continue;
			}
			byte[] name = Wire.utf8(rel);
			long size = f.length();
			out.write(101);
			out.write(Wire.le32(name.length));
			out.write(name);
			out.write(Wire.be64(size));
			out.flush();
			int type = Wire.u8(in);
			long offset = 0;
			if (type == 0x69) {
				long held = Wire.readBe64(in);
				offset = held <= size ? held : 0;
				out.write(110);
				out.write(Wire.be64(offset));
				out.flush();
				type = Wire.u8(in);
			}
			if (type != 0x73) throw new IOException("unexpected reply " + type);
			int status = Wire.u8(in);
			if (status != 1) {
				agent.log("phone refused " + rel + " (status " + status + ")");
				continue;
			}
			agent.log("push " + rel + " -> " + Wire.str(Wire.read(in, Wire.readBe32(in))));
			try (FileInputStream fis = new FileInputStream(f)) {
				long skip = offset;
				while (skip > 0) skip -= fis.skip(skip);
				Wire.sendFrames(out, fis, size - offset, crypt);
			}
			sent++;
		}
		return sent;
	}

	/**
	 * 141: thumbnails (ThumbnailSendJob). Each request is [count][len le32][path]...; the phone
	 * answers each picture or video [161][len be32][path][jpeg len be32][jpeg] and skips other
	 * files, then waits for the next request; [0] ends it.
	 */
	Map<String, byte[]> thumbnails(Socket s, List<List<String>> requests) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		Map<String, byte[]> images = new LinkedHashMap<>();
		try {
			for (List<String> paths : requests) {
				int n = Math.min(paths.size(), 255);
				out.write(n);
				for (String p : paths.subList(0, n)) {
					byte[] b = Wire.utf8(p);
					out.write(Wire.le32(b.length));
					out.write(b);
				}
				out.flush();
				s.setSoTimeout(10000);
				try {
					for (int answered = 0; answered < n && Wire.u8(in) == 161; answered++) {
						String path = Wire.str(Wire.read(in, Wire.readBe32(in)));
						images.put(path, Wire.read(in, Wire.readBe32(in)));
						s.setSoTimeout(3000);
					}
				} catch (SocketTimeoutException e) {
					// the phone skipped some files
				}
			}
			out.write(0);
			out.flush();
		} catch (java.io.EOFException | java.net.SocketException e) {
			// the phone has stopped
		}
		return images;
	}

	/** 151: delete on the phone (DeleteJob). [len le32][paths, one a line] <- [1] or [flag][len be32][failed indexes]. */
	Agent.DeleteResult delete(Socket s, List<String> paths) throws IOException {
		InputStream in = in(s);
		OutputStream out = out(s);
		byte[] text = Wire.utf8(String.join("\n", paths));
		out.write(Wire.le32(text.length));
		out.write(text);
		out.flush();
		Agent.DeleteResult r = new Agent.DeleteResult();
		r.flag = Wire.u8(in);
		if (r.flag != 1) {
			for (String idx : Wire.str(Wire.read(in, Wire.readBe32(in))).split("\n")) {
				if (!idx.trim().isEmpty()) r.failed.add(Integer.parseInt(idx.trim()));
			}
		}
		return r;
	}
}
