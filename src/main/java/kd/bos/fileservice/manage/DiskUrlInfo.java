/*
 * A mutable bean for one disk: its URL and, only when space figures are requested, its total and
 * free bytes.
 */
package kd.bos.fileservice.manage;

/**
 * A disk of the file server; the space figures are in bytes and only filled when asked for.
 */
public class DiskUrlInfo {
	private String diskUrl;
	/**
	 * Boxed, so null can mark figures that were not asked for.
	 */
	private Long totalSpace;
	private Long freeSpace;

	public String getDiskUrl() {
		return diskUrl;
	}

	public void setDiskUrl(String diskUrl) {
		this.diskUrl = diskUrl;
	}

	public Long getTotalSpace() {
		return totalSpace;
	}

	public void setTotalSpace(Long totalSpace) {
		this.totalSpace = totalSpace;
	}

	public Long getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
	}
}
