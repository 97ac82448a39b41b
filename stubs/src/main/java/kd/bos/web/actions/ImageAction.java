package kd.bos.web.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Stand-in for the host platform's web action that serves images: downloadImage sends the image
 * named by the "path" parameter through the image file service.
 */
public class ImageAction {

    public void downloadImage(HttpServletRequest request, HttpServletResponse response) {
        String path = AttachmentAction.required(request.getParameter("path"), "path");
        FileService images = FileServiceFactory.getImageFileService();
        if (!images.exists(path)) {
            throw new IllegalArgumentException("image not found: " + path);
        }
        images.download(path, response, request.getHeader("User-Agent"));
    }
}
