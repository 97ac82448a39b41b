/*
 * Describes a tree of zip entries: the request and each Dir keep arrays of File leaves and of
 * nested Dirs, so directories nest to any depth. The constructors keep the arrays as passed,
 * without copying, so later changes to them show through the getters.
 */
package kd.bos.fileservice;

/**
 * What a batch download puts in the zip: files at the top level, and directories that hold files
 * and further directories.
 */
public class BatchDownloadRequest {
	private final File[] files;
	private final Dir[] dirs;

	public BatchDownloadRequest(File[] files, Dir[] dirs) {
		this.files = files;
		this.dirs = dirs;
	}

	public File[] getFiles() {
		return files;
	}

	public Dir[] getDirs() {
		return dirs;
	}

	/**
	 * A stored file: its entry name in the zip and its path on the file service.
	 */
	public static class File {
		private final String name;
		private final String url;

		public File(String name, String url) {
			this.name = name;
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * A folder in the zip, named by name, holding its own files and further Dirs.
	 */
	public static class Dir {
		private final String name;
		private final File[] files;
		private final Dir[] dirs;

		public Dir(String name, File[] files, Dir[] dirs) {
			this.name = name;
			this.files = files;
			this.dirs = dirs;
		}

		public String getName() {
			return name;
		}

		public File[] getFiles() {
			return files;
		}

		public Dir[] getDirs() {
			return dirs;
		}
	}
}
