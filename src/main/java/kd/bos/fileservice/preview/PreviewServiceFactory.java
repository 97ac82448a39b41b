/*
 * Builds a new DefaultPreviewServiceImpl on every call and binds it to the given file service
 * through init before handing it out, so callers never share an instance.
 */
package kd.bos.fileservice.preview;

import kd.bos.fileservice.FileService;

public class PreviewServiceFactory {

	public static PreviewService getPreviewService(FileService fileService) {
		PreviewService previewService = new DefaultPreviewServiceImpl();
		previewService.init(fileService);
		return previewService;
	}
}
