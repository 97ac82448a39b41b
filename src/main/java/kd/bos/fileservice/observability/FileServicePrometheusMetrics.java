package kd.bos.fileservice.observability;

import kd.bos.monitor.sdk.KDCounter;
import kd.bos.monitor.sdk.KDGauge;
import kd.bos.monitor.sdk.KDHistogram;

/**
 * 文件服务客户端Prometheus指标采集定义类
 * 该类负责定义和管理文件服务相关的Prometheus监控指标，包括计数器、仪表和直方图等类型的指标
 *
 */
public class FileServicePrometheusMetrics {
    /**
     * HTTP请求总数计数器
     * 按方法、状态码和业务类型维度统计HTTP请求总数
     */
    public static final KDCounter requestCounter = KDCounter.build("fileserver_http_client_requests_total",
            "Total HTTP requests", new String[] { "method", "status", "type" });
    /**
     * HTTP活动连接数仪表
     * 按业务类型维度统计HTTP活动连接数
     */
    public static final KDGauge activeConnections = KDGauge.build("fileserver_http_client_active_connections",
            "Active HTTP connections", new String[] { "type" });
    /**
     * 文件上传延迟直方图
     * 按业务类型维度统计文件上传延迟分布
     */
    public static final KDHistogram uploadLatency = KDHistogram.build("fileserver_upload_latency_seconds",
            "Upload file latency", new double[] { 1.0, 3.0, 10.0, 30.0, 60.0, 120.0 }, new String[] { "type" });
    /**
     * 文件下载延迟直方图
     * 按方法和业务类型维度统计文件下载延迟分布
     */
    public static final KDHistogram downloadLatency = KDHistogram.build("fileserver_download_latency_seconds",
            "Download file latency", new double[] { 1.0, 3.0, 10.0, 30.0, 60.0, 120.0 }, new String[] { "method", "type" });

}
