/*
 * Servlet filter that answers requests by reflectively calling one action method and never passes
 * them down the filter chain. init resolves the class, one shared instance and the method.
 * doFilter invokes it with the request and response. Access and invocation failures are turned
 * into a JSON error body by writeErrorMessage.
 */
package kd.bos.fileservice.filter;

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
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WPSFileInfoFilter implements Filter {
    private static final Log logger = LogFactory.getLog(WPSFileInfoFilter.class);
    public static final String ACTION_CLASS = "kd.bos.web.actions.AttachmentAction";
    public static final String ACTION_METHOD = "fileInfoForWps";
    private Object actionObject;
    private Method actionMethod;


    /**
     * Runs once, so any lookup or instantiation failure surfaces at startup as a RuntimeException
     * rather than per request.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(ACTION_CLASS);
            this.actionObject = clazz.newInstance();
            this.actionMethod = clazz.getMethod(ACTION_METHOD, HttpServletRequest.class, HttpServletResponse.class);
        } catch (Exception e) {
            throw new RuntimeException("Init kd.bos.web.actions.AttachmentAction failed",e);
        }
    }

    /**
     * filterChain is never used, so the action alone produces the response.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        try {
            actionMethod.invoke(this.actionObject, httpRequest,httpResponse);
        } catch (IllegalAccessException e) {
            // An access failure is not logged, only reported in the body with the reflective
            // message.
            writeErrorMessage(httpResponse,"reflect invoke kd.bos.web.actions.AttachmentAction#"+ACTION_METHOD+" error:"+e.getMessage());
        }catch (InvocationTargetException e){
            // Carries the cause's message into the JSON description; its stack trace is only
            // logged.
            String msg = String.format("get file info failed: %s", e.getTargetException().getMessage());
            logger.error(msg, e.getTargetException());
            writeErrorMessage(httpResponse, msg);
        }
    }

    @Override
    public void destroy() {

    }
    /**
     * Writes {"status":"error","description":message} as UTF-8 after setting no-cache, XSS and CSP
     * headers. It sets fewer security headers than the other two filters.
     */
    private void writeErrorMessage(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String,String> result = new HashMap<>();
        result.put("status","error");
        result.put("description",message);
        servletResponse.setContentType("text/html;charset=utf-8");
        servletResponse.setHeader("Cache-Control", "no-cache");
        // setHeader overwrites the previous Cache-Control, so no-store is the value sent.
        servletResponse.setHeader("Cache-Control", "no-store");
        servletResponse.setHeader("Pragma", "no-cache");
        // Expires at epoch 0 marks the response as already stale.
        servletResponse.setDateHeader("Expires",0);

        servletResponse.setHeader("X-XSS-Protection","1; mode=block");
        servletResponse.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'nonce-random123'; style-src 'self' 'nonce-random456'; img-src 'self' data:; connect-src 'self'; frame-ancestors 'none'; report-uri /csp-report");
        
        // Closing the writer closes the response output stream too, ending the response.
        try(OutputStreamWriter writer = new OutputStreamWriter(
                new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")){
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw e;
        }

    }
}
