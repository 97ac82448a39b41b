/*
 * A mutable bean for one entry on a disk as FileServerManage answers it: name, path, directory
 * flag, size and last-modified time, each set through a plain setter without checks.
 */
package kd.bos.fileservice.manage;

/**
 * A file or directory on a file server disk; the path is relative to the disk.
 */
public class FileMsgInfo {
	private String fileName;
	private String filePath;
	private boolean directory;
	/**
	 * A primitive, so an unset size reads 0, as does lastModified.
	 */
	private long fileSize;
	private long lastModified;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
