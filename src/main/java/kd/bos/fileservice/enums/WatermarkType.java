package kd.bos.fileservice.enums;

/**
 * Layout options for a watermark. Each constant carries a fixed English description, returned by
 * getDesc, that does not depend on the constant's name.
 */
public enum WatermarkType {
	/**
	 * not show watermark
	 */
	NO_WATER("not show watermark"),
	/**
	 * watermark with only text
	 */
	TEXT("watermark with only text"),
	
	/**
	 * watermark with img
	 */
	IMG("watermark with img"),
	
	/**
	 * watermark with up img and under text
	 */
	UP_IMG_UNDER_TEXT("watermark with up img and under text"),
	
	/**
	 * watermark with left img and right text
	 */
	LEFT_IMG_RIGHT_TEXT("watermark with left img and right text"),
	
	/**
	 * watermark with right img and left text
	 */
	RIGHT_IMG_LEFT_TEXT("watermark with right img and left text"),
	
	;
	private String desc;

	private WatermarkType(String desc) {
		this.desc = desc;
	}

	public String getDesc()
	{
		return this.desc;
	}
}
