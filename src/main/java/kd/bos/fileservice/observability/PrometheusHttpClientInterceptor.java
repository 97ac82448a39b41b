/*
 * Tracks in-flight HTTP calls and counts finished ones per client name, using the shared gauge and
 * counter in FileServicePrometheusMetrics. The request-side process raises this client's gauge.
 * The response-side process counts the call by method and status code, then lowers the gauge
 * again, so both interceptors must be registered on the same client. Both methods catch every
 * exception and only log it, so a failure to collect metrics never interrupts the HTTP call.
 */
package kd.bos.fileservice.observability;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * HTTP客户端Prometheus指标拦截器
 * 该拦截器负责在HTTP请求和响应过程中采集相关的Prometheus监控指标，
 * 包括请求计数和活动连接数等指标。实现了HttpRequestInterceptor和HttpResponseInterceptor接口，
 * 可以添加到Apache HttpClient的请求和响应处理链中。
 *
 */
public class PrometheusHttpClientInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {
        private static Log logger = LogFactory.getLog(PrometheusHttpClientInterceptor.class);
        /**
         * 客户端名称标识
         * 用于标识不同的HTTP客户端实例,如fileserver等
         */
        private final String clientName;

        /**
         * 构造函数
         * @param clientName 客户端名称标识
         */
        public PrometheusHttpClientInterceptor(String clientName) {
            // The name fills the "type" label of both metrics, so each distinct client name gets
            // its own gauge series and its own counter series.
            this.clientName = clientName;
        }

        /**
         * HTTP请求处理方法，在发送HTTP请求前被调用
         * 该方法主要用于采集请求开始时的相关指标，如增加活动连接数等
         * @param request HTTP请求对象
         * @param context HTTP上下文信息
         * @throws HttpException HTTP异常
         * @throws IOException IO异常
         */
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            try {
                // 当请求发送时，增加活动连接数
                FileServicePrometheusMetrics.activeConnections.labels(clientName).inc();
            } catch (Exception e) {
                logger.warn("fileserver http client metrics collect failed", e);
            }
        }

        /**
         * HTTP响应处理方法，在接收HTTP响应后被调用
         * 该方法主要用于采集请求完成后的相关指标，如请求计数和活动连接数等
         * @param response HTTP响应对象
         * @param context HTTP上下文信息
         */
        @Override
        public void process(HttpResponse response, HttpContext context) {
            try {
                // The request is read from the context, not passed in. If the attribute is
                // missing, the resulting NullPointerException lands in the catch below, and the
                // gauge is not lowered for this call.
                HttpRequest request = (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
                String method = request.getRequestLine().getMethod();
                int statusCode = response.getStatusLine().getStatusCode();

                // 增加总请求计数
                FileServicePrometheusMetrics.requestCounter.labels(method, String.valueOf(statusCode), this.clientName).inc();

                // 处理活动连接数的防负处理
                double active = FileServicePrometheusMetrics.activeConnections.labels(this.clientName).get();
                // A gauge below 1 is set to 0 instead of being decremented, so a response with no
                // matching request-side increment cannot push the count negative. For example, a
                // value of 0 stays 0 instead of becoming -1.
                if (active < 1) {
                    // 防负处理：如果当前活动连接数小于1，则重置为0
                    FileServicePrometheusMetrics.activeConnections.labels(this.clientName).set(0);
                } else {
                    // 当前请求已完成，减少活动连接数
                    FileServicePrometheusMetrics.activeConnections.labels(this.clientName).dec();
                }
            } catch (Exception e) {
                logger.warn("fileserver http client metrics collect failed", e);
            }
        }
}
