/*
 * A mutable holder of one path to delete: the constructor sets it and setPath may replace it
 * later.
 */
package kd.bos.fileservice.recycle;

/**
 * A file to delete.
 */
public class FileDeleteItem {
	private String path;

	public FileDeleteItem(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
