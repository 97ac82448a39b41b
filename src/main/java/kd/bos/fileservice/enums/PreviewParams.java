/*
 * Each constant carries the exact string used as a key or status value in preview result maps;
 * read it with getEnumName, since name() gives the constant's own spelling.
 */
package kd.bos.fileservice.enums;

/**
 * Keys and status values of a preview result map.
 */
public enum PreviewParams {
	CHARSET("charset"),
	DESCRIPTION("description"),
	ERROR("error"),
	NOT_NEED_CHANGE("notNeedChange"),
	PDF_SUCCESS("pdfSuccess"),
	RESULT("result"),
	STATUS("status"),
	XLSX_SUCCESS("xlsxSuccess");

	private final String enumName;

	PreviewParams(String enumName) {
		this.enumName = enumName;
	}

	public String getEnumName() {
		return enumName;
	}
}
