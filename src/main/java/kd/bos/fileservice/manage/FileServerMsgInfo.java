/*
 * A mutable bean reporting on a file server: whether it is available, with a message, the protocol
 * version it speaks and a maximum directory scan depth.
 */
package kd.bos.fileservice.manage;

import kd.bos.fileservice.impl.FileServiceVersion;

public class FileServerMsgInfo {
	private boolean available;
	private String availableMsg;
	/**
	 * Compare with myCompareTo, which orders versions by their numbers; null until set.
	 */
	private FileServiceVersion fileServiceVersion;
	private int maxDirectoryScanDepth;

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String getAvailableMsg() {
		return availableMsg;
	}

	public void setAvailableMsg(String availableMsg) {
		this.availableMsg = availableMsg;
	}

	public FileServiceVersion getFileServiceVersion() {
		return fileServiceVersion;
	}

	public void setFileServiceVersion(FileServiceVersion fileServiceVersion) {
		this.fileServiceVersion = fileServiceVersion;
	}

	public int getMaxDirectoryScanDepth() {
		return maxDirectoryScanDepth;
	}

	public void setMaxDirectoryScanDepth(int maxDirectoryScanDepth) {
		this.maxDirectoryScanDepth = maxDirectoryScanDepth;
	}
}
