/*
 * A mutable restore request: path and backupPath can be reset through their setters, but fileName
 * is final, fixed at construction and has no setter.
 */
package kd.bos.fileservice.recycle;

/**
 * A file to restore: its path, the backup that a delete returned, and its name.
 */
public class RestoreParam {
	private String path;
	private String backupPath;
	private final String fileName;

	public RestoreParam(String path, String backupPath, String fileName) {
		this.path = path;
		this.backupPath = backupPath;
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public String getFileName() {
		return fileName;
	}
}
