/*
 * Serves image downloads by passing every filtered request to the
 * downloadImage(HttpServletRequest, HttpServletResponse) method of a class loaded by name, and
 * never passes the request on down the filter chain. init resolves that class and method once and
 * keeps a single instance, which all later requests share. For each request, the part of the
 * servlet path after the pattern becomes the "path" parameter that the target sees, and a one-hour
 * cache header is set. Any reflection failure becomes a JSON error body written by
 * writeErrorMessage.
 */
package kd.bos.fileservice.image;

import com.alibaba.fastjson.JSON;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片下载相关的filter
 *
 */
public class ImageDownLoadFilter implements Filter {
    private static final Log logger = LogFactory.getLog(ImageDownLoadFilter.class);

    public static final String IMAGE_ACTION_CLASS = "kd.bos.web.actions.ImageAction";
    public static final String IMAGE_DOWNLOAD = "downloadImage";
    public static final String PATTERN = "/attachment/downloadImage";

    /**
     * Created once in init and reused for every request, so the target method runs on this one
     * instance from all request threads.
     */
    private Object imageActionObj;
    /**
     * Resolved with getMethod, so only a public method with exactly these two parameter types
     * matches.
     */
    private Method downloadImageMethod;

    public ImageDownLoadFilter() {
        //Default
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A missing class, a missing accessible no-arg constructor or a missing method each abort
        // init with a RuntimeException that carries the cause.
        try{
            Class<?> clazz = Class.forName(IMAGE_ACTION_CLASS);
            imageActionObj = clazz.newInstance();
            downloadImageMethod = clazz.getMethod(IMAGE_DOWNLOAD, HttpServletRequest.class, HttpServletResponse.class);
        } catch (Exception e){
            throw new RuntimeException("Init " + IMAGE_ACTION_CLASS + " fail", e);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // filterChain is never called, so this filter produces the whole response for each request
        // it matches.
        downloadImage(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
        // Default
    }

    /**
     * 通过反射调用类kd.bos.web.actions.ImageAction的downloadImage方法。<br /><br />
     * @param servletRequest 请求。
     * @param servletResponse 相应。
     * @throws IOException 调用downloadImage时抛出的异常。
     */
    public void downloadImage(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException {
        final HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        String servletPath = httpRequest.getServletPath();
        // Only the pattern's length is used and the prefix itself is not checked, so the servlet
        // path is expected to start with the pattern. Example: "/attachment/downloadImage/a/b.png"
        // gives "/a/b.png".
        final String path = servletPath.substring(PATTERN.length());

        // Set before the call so a successful image response may be cached for an hour; an error
        // response replaces this value, because setHeader overwrites it.
        httpResponse.setHeader("Cache-Control", "max-age=3600");
        try{
            // The wrapper overrides only getParameter, so getParameterMap and getParameterValues
            // still show the original query string rather than the derived path.
            downloadImageMethod.invoke(imageActionObj, new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getParameter(String name) {
                    if ("path".equals(name)) {
                        return path;
                    }
                    return super.getParameter(name);
                }
            }, httpResponse);
        } catch (IllegalAccessException e){
            // In this branch the reflection message goes to the client and nothing is logged.
            writeErrorMessage(httpResponse, "reflect invoke " + IMAGE_ACTION_CLASS + "#" + IMAGE_DOWNLOAD + " error:" + e.getMessage());
        } catch (InvocationTargetException e){
            // The target exception is what downloadImage itself threw. A null message shows as
            // "null". Its stack trace is logged, not sent to the client.
            String msg = String.format("downloadImage fail:%s", e.getTargetException().getMessage());
            logger.error(msg, e.getTargetException());
            writeErrorMessage(httpResponse, msg);
        }
    }

    private void writeErrorMessage(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String, String> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", message);
        servletResponse.setContentType("text/html;charset=utf-8");
        // 添加安全相关的HTTP头
        servletResponse.setHeader("Cache-Control", "no-cache");
        servletResponse.setHeader("Cache-Control", "no-store"); // 关闭客户端缓存
        servletResponse.setHeader("Pragma", "no-cache"); // 建议客户端不要缓存
        servletResponse.setDateHeader("Expires", 0); // 防止代理服务器缓存
        servletResponse.setHeader("X-XSS-Protection", "1; mode=block");
        // 设置内容安全策略
        servletResponse.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'nonce-random123'; style-src 'self' 'nonce-random456'; img-src 'self' data:; connect-src 'self'; frame-ancestors 'none'; report-uri /csp-report");

        servletResponse.setHeader("X-Content-Type-Options", "nosniff");
        servletResponse.setHeader("X-Frame-Options", "DENY");
        servletResponse.setHeader("Strict-Transport-Security", "max-age=63072000; includeSubDomains");
        // Closing the writer at the end of the block also closes the response output stream, so
        // nothing more can be written to this response.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")) {
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw e;
        }
    }
}
