/*
 * A single supported width in pixels, 1920 for FULL_HD, read through getWidth.
 */
package kd.bos.fileservice.enums;

/**
 * Screen width a watermark is scaled for.
 */
public enum ScreenResolution {
	/**
	 * 1920×1080
	 */
	FULL_HD(1920);

	private final int width;

	ScreenResolution(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}
}
