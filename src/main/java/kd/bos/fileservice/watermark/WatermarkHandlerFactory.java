/*
 * Returns a new handler on every call, chosen by the lower-cased extension. A null type is treated
 * as empty and so ends in the exception.
 */
package kd.bos.fileservice.watermark;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The watermark handler for a file type (its extension).
 */
public class WatermarkHandlerFactory {

	/**
	 * pdfImpl "PDFBox" picks the PDFBox handler for pdf; any other value the OpenPDF one.
	 */
	public static IWatermarkHandler getHandler(String type, String pdfImpl) {
		switch (type == null ? "" : type.toLowerCase()) {
			case "pdf":
				// pdfImpl is compared ignoring case, so "pdfbox" also picks PdfWatermarkHandler2;
				// a null pdfImpl picks PdfWatermarkHandler.
				return "PDFBox".equalsIgnoreCase(pdfImpl) ? new PdfWatermarkHandler2() : new PdfWatermarkHandler();
			case "jpg":
			case "jpeg":
			case "png":
			case "bmp":
				return new ImageWatermarkHandler();
			case "gif":
				return new GifImageWatermarkHandler();
			case "txt":
				return new TxtWatermarkHandler();
			case "xls":
			case "xlsx":
				return new ExcelWatermarkHandler();
			default:
				throw new KDException(BosErrorCode.fileserviceException, "no watermark handler for file type " + type);
		}
	}
}
