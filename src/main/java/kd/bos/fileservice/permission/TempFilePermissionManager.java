/*
 * Refuses a temporary-file download whose path names a tenant and account other than those of the
 * current thread, when the tempfile switch is on. checkDownloadPath normalises the path, reads the
 * tenant and account from fixed positions in it, and compares them with the /tenant/account prefix
 * built from TAUtil. A mismatch or a '..' segment is reported as an event and thrown as
 * KDException. Unlike the file permission checks, nothing is prefixed or returned: the method
 * either returns quietly or throws.
 */
package kd.bos.fileservice.permission;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.jetbrains.annotations.NotNull;

/**
 * 临时文件权限管理器
 * 负责处理临时文件下载时的权限校验，确保用户只能访问自己账套下的临时文件
 */
public class TempFilePermissionManager {
    /**
     * 临时文件权限校验开关配置项key名称
     * 控制是否开启临时文件下载的权限校验功能
     */
    private static final String TEMP_FILE_PERMISSION_ENABLE = "tempfile.permission.check.enable";
    /**
     * 路径前缀常量
     * 用于标识文件路径的起始分隔符
     */
    private static final String PATH_PREFIX = "/";
    /**
     * 文件服务SDK标识
     * 用于国际化资源文件中标识来源模块
     */
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    /**
     * 检查临时文件下载权限
     * 该方法验证用户是否有权限下载指定路径的临时文件，确保用户只能访问自己所属租户和账套下的临时文件
     *
     * @param path 临时文件路径，包含租户ID和账套ID信息
     */
    public static void checkDownloadPath(String path) {
        // 校验开关没有打开则直接放行
        if (!isEnable()) {
            // With the switch off, not even the shape of the path is checked.
            return;
        }
        // The current prefix is built before the path is parsed, so a thread with no tenant or
        // account fails here even for a malformed path.
        String tenantId = TAUtil.getTenantId();
        String accountId = TAUtil.getAccountId();
        // 获取当前线程账套路径
        String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);
        // 规范路径
        String finalPath = formatPath(path);
        // After formatPath the path starts with '/', so element 0 is empty, and elements 3 and 4
        // are the third and fourth named segments. For '/p/q/t1/a1/f.txt' they are 't1' and 'a1'.
        // A path with fewer than five elements, such as '/p/q/t1', is rejected as illegal.
        String[] paths = finalPath.split(PATH_PREFIX);
        if (paths.length < 5) {
            throw new KDException(BosErrorCode.fileserviceException,
                    Resources.getString("临时文件路径非法 path=%1$s", "TempFilePermissionManager_1",
                    BOS_FILESERVICE_SDK, path, currentTAPrefix));
        }
        // 路径的第4、5段分别为租户ID和账套ID
        String taPrefix = PATH_PREFIX + paths[3] + PATH_PREFIX + paths[4];
        // The comparison is exact, so account 'a10' does not match 'a1'. A '..' anywhere is
        // refused even when the tenant and account match.
        if (containsParentSegment(finalPath) || !taPrefix.equals(currentTAPrefix)) {
            String msg = Resources.getString("禁止跨数据中心访问临时文件 path=%1$s CurrentTA=%2$s",
                    "TempFilePermissionManager_2",
                    BOS_FILESERVICE_SDK,
                    path, currentTAPrefix);
            // 进行TA跨租户调用的事件上报
            EventDataReporter.report(new EventData(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance(), msg));
            throw new KDException(BosErrorCode.fileserviceException, msg);
        }
    }

    /**
     * 判断路径中是否包含上级目录段（..）
     *
     * @param path 文件路径
     * @return 包含上级目录段返回true，否则返回false
     */
    private static boolean containsParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查临时文件权限校验开关是否启用
     *
     * @return 如果启用权限校验返回true，否则返回false
     */
    private static boolean isEnable() {
        // The tenant-specific key '<tenantId>_tempfile.permission.check.enable' wins over the
        // global key. Any value other than "true" leaves the check off.
        return "true".equals(getProperty(TEMP_FILE_PERMISSION_ENABLE));
    }

    /**
     * 获取系统属性或配置项
     * 支持从租户特定配置和全局配置中获取属性值
     *
     * @param key 配置项key名称
     * @return 配置项值
     */
    private static String getProperty(String key) {
        // 先从租户配置读取
        String tenantId = TAUtil.getTenantId();
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            // 如果没有配置，则从全局配置读取
            pValue = System.getProperty(key);
        }
        // Falls back to the global key only when the tenant-specific value is null or empty. An
        // empty global value is returned as it is and counts as off.
        return pValue;
    }

    /**
     * 格式化文件路径
     * 统一处理路径格式，确保路径以单个"/"开头
     *
     * @param path 原始文件路径
     * @return 格式化后的文件路径
     */
    @NotNull
    private static String formatPath(String path) {
        // 去除重复的路径分隔符
        if (path.startsWith(PATH_PREFIX + PATH_PREFIX)) {
            path = path.substring(1);
        }
        // 确保路径以单个"/"开头
        if (!path.startsWith(PATH_PREFIX)) {
            // Only one extra leading slash is removed: '//p/q' becomes '/p/q', and 'p/q' gains a
            // leading slash, which keeps element 0 of the split empty.
            path = PATH_PREFIX + path;
        }
        return path;
    }

    /**
     * 获取当前租户和账套的路径前缀
     *
     * @param tenantId  租户ID
     * @param accountID 账套ID
     * @return 路径前缀
     */
    private static String getCurrentTAPrefix(String tenantId, String accountID) {
        // 若是获取上下文的租户或者账套ID异常，则抛出异常
        if (StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountID)) {
            throw new KDException(BosErrorCode.fileserviceException,
                    Resources.getString("当前线程中无RequestContext信息，禁止访问文件服务器！", "FilePermissionManager_2",
                            BOS_FILESERVICE_SDK));
        }
        // For tenant t1 and account a1 this returns '/t1/a1', the value the path's tenant and
        // account segments must equal.
        return PATH_PREFIX + tenantId + PATH_PREFIX + accountID;
    }
}
