/*
 * Servlet filter that routes every matched request to a notification callback on an action class,
 * called by reflection. init loads the class, creates a single instance shared across requests and
 * resolves the method. doFilter invokes the method and never continues the filter chain. If the
 * call fails, writeErrorMessage sends a JSON error description instead.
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

public class WPSOnNotifyFilter implements Filter {
    private static final Log logger = LogFactory.getLog(WPSOnNotifyFilter.class);
    public static final String ACTION_CLASS = "kd.bos.web.actions.AttachmentAction";
    public static final String ACTION_METHOD = "onNotifyForWps";
    private Object actionObject;
    private Method actionMethod;


    /**
     * Resolving here means a missing class, a missing public no-arg constructor or a method
     * without (HttpServletRequest, HttpServletResponse) parameters fails initialization with a
     * RuntimeException.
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

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException{
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        // 反射调用通知回调
        try {
            // The same action instance serves concurrent requests, so the callback runs on many
            // threads at once.
            actionMethod.invoke(this.actionObject, httpRequest,httpResponse);
        } catch (IllegalAccessException e) {
            // Access errors are written to the body with the reflection message but are not
            // logged.
            writeErrorMessage(httpResponse,"reflect invoke kd.bos.web.actions.AttachmentAction#"+ACTION_METHOD+" error:"+e.getMessage());
        }catch (InvocationTargetException e){
            // Unwraps the action's exception for the response text; its stack trace is only
            // logged. The prefix is the same one used by the other filters.
            String msg = String.format("get file info failed: %s", e.getTargetException().getMessage());
            logger.error(msg, e.getTargetException());
            writeErrorMessage(httpResponse, msg);
        }

        // 反射调用结束

    }

    @Override
    public void destroy() {

    }
    /**
     * Serializes {"status":"error","description":message} with fastjson and writes it in UTF-8.
     * Headers set after the response is committed are ignored by the servlet API.
     */
    private void writeErrorMessage(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String,String> result = new HashMap<>();
        result.put("status","error");
        result.put("description",message);
        servletResponse.setContentType("text/html;charset=utf-8");
        servletResponse.setHeader("Cache-Control", "no-cache");
        // This setHeader replaces the no-cache value above, leaving only no-store.
        servletResponse.setHeader("Cache-Control", "no-store");
        servletResponse.setHeader("Pragma", "no-cache");
        // A date header of 0 is the epoch, so the response counts as already expired.
        servletResponse.setDateHeader("Expires",0);

        servletResponse.setHeader("X-XSS-Protection","1; mode=block");
        servletResponse.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'self' 'nonce-random123'; style-src 'self' 'nonce-random456'; img-src 'self' data:; connect-src 'self'; frame-ancestors 'none'; report-uri /csp-report");

        // additional security headers
        servletResponse.setHeader("X-Content-Type-Options", "nosniff");
        servletResponse.setHeader("X-Frame-Options", "DENY");
        servletResponse.setHeader("Strict-Transport-Security", "max-age=63072000; includeSubDomains");

        // The writer is buffered, so flush pushes the JSON out, and closing the writer also closes
        // the response stream.
        try(OutputStreamWriter writer = new OutputStreamWriter(
                new BufferedOutputStream(servletResponse.getOutputStream()), "utf-8")){
            writer.write(JSON.toJSONString(result));
            writer.flush();
        } catch (IOException e) {
            throw e;
        }
    }
}
