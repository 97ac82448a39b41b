/*
 * Decides, before an upload, download or delete, which path the file service should use, and
 * whether the call must be refused for reaching outside the current tenant and account. Each check
 * first lets whitelisted paths through and reads its switches from system properties, where a
 * tenant-prefixed key wins over the global one. It then normalises the path and compares it, by
 * whole segments, with the /tenant/account prefix that TAUtil gives for the current thread. A path
 * holding a '..' segment, or carrying a known data-center prefix other than the current one, is
 * reported as an event and rejected, while an unprefixed path gets the current prefix prepended.
 * Download and delete then probe the prefixed path with _existsNopm; when it is missing, they fall
 * back to the raw path and record it through IllegalPathStorage.
 */
package kd.bos.fileservice.permission;

import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.recycle.RecycleBin;
import kd.bos.fileservice.utils.FilePathCheckUtil;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.jetbrains.annotations.NotNull;

/**
 * 文件权限管理器
 * 负责处理文件上传、下载、删除操作时的权限校验，包括跨数据中心访问控制、
 * 文件上传路径合法性校验、白名单校验及非法路径记录等功能
 */
public class FilePermissionManager {
    /**
     * 删除操作文件服务器检查开关配置项key名称
     * 控制是否开启删除操作的权限检查
     */
    private static final String FILESERVER_CHECK_DELETE_ENABLE_KEY = "permission.check.delete.fileserver.enable";
    /**
     * 删除操作文件服务器严格检查开关配置项key名称
     * 控制删除操作检查不通过时是否抛出异常
     */
    private static final String FILESERVER_CHECK_DELETE_STRICT_ENABLE_KEY = "permission.check.delete.fileserver.strict.enable";

    /**
     * 文件服务器权限检查开关配置项key名称
     * 控制是否开启文件服务器相关操作的权限检查
     */
    private static final String FILESERVER_CHECK_ENABLE = "permission.check.fileserver.enable";

    /**
     * 是否公有云环境配置项key名称
     * 控制当前是否运行在公有云环境，权限校验逻辑在公有云和私有云环境中有所不同
     */
    private static final String FILESERVER_CHECK_IS_PUBLIC = "permission.check.isPublic";

    /**
     * 文件服务器严格检查开关配置项key名称
     * 控制权限检查不通过时是否抛出异常阻止操作
     */
    private static final String FILESERVER_CHECK_STRICT_ENABLE = "permission.check.fileserver.strict.enable";
    /**
     * 开关配置项为true时的字符串常量
     */
    public static final String TRUE_STR = "true";
    /**
     * 路径前缀常量
     * 用于标识文件路径的起始分隔符
     */
    public static final String PATH_PREFIX = "/";
    /**
     * 日志记录器
     */
    private static final Log logger = LogFactory.getLog(FilePermissionManager.class);

    /**
     * 文件服务SDK标识
     * 用于国际化资源文件中标识来源模块
     */
    public static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    /**
     * 校验上传的文件路径
     * <p>
     * 命中白名单规则的路径直接放行
     * 文件路径合法性校验规则：/租户ID/账套ID/日期/文件id.xx, eg:/120202/120202/2023/12/07/sdsfwyiuswef.jpg
     *
     * @param path 上传路径
     * @return path 校验后的路径
     */
    public static String checkUploadPath(String path) {
        // 校验上传路径是否是白名单路径，是则直接返回
        if (isWhite(path)) {
            // Whitelisted paths return unchanged before any other rule, so they skip both path
            // governance and the tenant-account check.
            return path;
        }

        // 校验上传路径是否是回收站路径，是则直接放行
        if (path.startsWith(RecycleBin.getRootPath()) && !containsParentSegment(path)) {
            // Recycle bin paths skip both path governance and TA prefixing, unless a ".." segment
            // could take them out of the recycle bin.
            return path;
        }

        // 校验上传文件路径的合法性
        fileUploadPathGovern(path);

        // 校验开关没有打开或者非公有云则直接放行
        if (!isEnable() || !isPublic()) {
            // fileUploadPathGovern has already run above this gate, so path governance applies
            // even when the permission switch is off or the environment is not public. The path
            // returned here is the raw one, not normalised.
            return path;
        }

        // 规范路径
        String finalPath = formatPath(path);

        // Both IDs come from the current thread. If either is empty, getCurrentTAPrefix throws, so
        // an upload with no request context fails before any path is built.
        String tenantId = TAUtil.getTenantId();
        String accountId = TAUtil.getAccountId();
        // 获取当前线程账套路径
        String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);

        // 以/ta/ccc开头，直接校验是否以当前ta路径开头，不是则直接异常
        if (containsParentSegment(finalPath) || isStartWithTAPrefix(finalPath)) {
            // '..' is tested again so that such a path is refused even when it starts with a known
            // prefix. With current prefix /t1/a1, '/t1/a1/x' passes, while '/t1/a10/x' and
            // '/t2/a1/x' are refused.
            if (containsParentSegment(finalPath) || !startsWithSegments(finalPath, currentTAPrefix)) {
                String msg = Resources.getString("禁止跨数据中心访问文件服务器（上传）！path=%1$s CurrentTA=%2$s",
                        "FilePermissionManager_1",
                        BOS_FILESERVICE_SDK,
                        path, currentTAPrefix);
                // 进行TA跨租户调用的事件上报
                EventDataReporter.report(new EventData(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance(), msg));
                throw new KDException(BosErrorCode.fileserviceException, msg);
            }
        } else {
            // 如果以/b/c或/c开头，前面拼/ta的前缀
            finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
        }
        // Example with tenant t1 and account a1: 'x.jpg' becomes '/x.jpg' in formatPath and
        // '/t1/a1/x.jpg' after prefixing, while '/t1/a1/x.jpg' comes back as it is.
        return finalPath;
    }

    /**
     * 校验下载的文件路径
     * <p>
     * 命中白名单规则的路径直接放行
     * 文件路径合法性校验规则：/租户ID/账套ID/日期/文件id.xx,
     * eg:/120202/120202/2023/12/07/sdsfwyiuswef.jpg
     *
     * @param path        下载路径
     * @param fileService 文件服务
     * @return path 校验后的路径
     */
    public static String checkDownloadPath(String path, FileService fileService) {
        // Unlike upload, download starts checking on the public-cloud switch alone. The enable
        // switch instead decides, in the catch below, whether a failure reaches the caller.
        try {
            // 校验下载路径是否是白名单路径，是则直接返回
            if (isWhite(path)) {
                return path;
            }

            // 非公有云则直接放行
            if (!isPublic()) {
                return path;
            }

            // 规范路径
            String finalPath = formatPath(path);

            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            // 获取当前线程账套路径
            String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);

            // 以/ta/ccc开头，直接校验是否以当前ta路径开头，不是则直接异常
            if (containsParentSegment(finalPath) || isStartWithTAPrefix(finalPath)) {
                if (containsParentSegment(finalPath) || !startsWithSegments(finalPath, currentTAPrefix)) {
                    String msg = Resources.getString("禁止跨数据中心访问文件服务器（下载）！path=%1$s CurrentTA=%2$s",
                            "FilePermissionManager_1", BOS_FILESERVICE_SDK, path, currentTAPrefix);
                    EventDataReporter.report(new EventData(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance(), msg));
                    throw new KDException(BosErrorCode.fileserviceException, msg);
                }
                // A path under the current prefix is returned in normalised form, without checking
                // that the file exists.
                return finalPath;
            } else {
                finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
                // The prefixed candidate wins when it exists. For example, '/2023/12/x.jpg'
                // resolves to '/t1/a1/2023/12/x.jpg' if that file is present.
                if (fileService._existsNopm(finalPath)) {
                    return finalPath;
                } else {
                    // From here on the raw path is used. It is returned even when neither form
                    // exists.
                    finalPath = path;
                    // The path is recorded as illegal only when the enable switch is on and the
                    // raw path actually exists. The storage receives the normalised form.
                    if (isEnable() && fileService._existsNopm(finalPath)) {
                        IllegalPathStorage storage = IllegalPathStorageFactory.getIllegalPathStorage();
                        storage.write(formatPath(finalPath), tenantId, accountId);
                        // Strict mode turns the recorded access into a rejection. Without it, the
                        // raw path is returned after recording.
                        if (isStrictCheck()) {
                            String msg = Resources.getString("禁止跨数据中心访问文件服务器（下载）！path=%1$s CurrentTA=%2$s",
                                    "FilePermissionManager_1", BOS_FILESERVICE_SDK, path, currentTAPrefix);
                            EventDataReporter.report(new EventData(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance(), msg));
                            throw new KDException(BosErrorCode.fileserviceException, msg);
                        }
                    }
                    return finalPath;
                }
            }
        } catch (Throwable t) {
            // 权限检查开关没有打开就直接按原路径返回
            if (!isEnable()) {
                // With the enable switch off, every failure above is swallowed and the raw path is
                // returned. This includes the cross-data-center rejections, whose event reports
                // have already been sent, so download never fails on permission grounds in that
                // state.
                return path;
            }

            // KDException直接抛出，其他异常封装后抛出
            if (t instanceof KDException) {
                throw t;
            }

            // Failures that are not KDException, such as an existence-check or storage error, are
            // wrapped, so callers only ever see KDException.
            throw new KDException(BosErrorCode.fileserviceException, t);
        }
    }

    /**
     * 校验删除的文件路径
     * 用于删除文件前的权限校验
     * <p>
     * 命中白名单规则的路径直接放行
     * 文件路径合法性校验规则：/租户ID/账套ID/日期/文件id.xx, eg:
     * /120202/120202/2023/12/07/sdsfwyiuswef.jpg
     *
     * @param path        删除路径
     * @param fileService 文件服务
     * @return path 校验后的路径
     */
    public static String checkDeletePath(String path, FileService fileService) {
        // Delete is gated by its own switch, which counts as on when unset, and has no
        // public-cloud condition. The check therefore applies in every environment unless it is
        // turned off.
        try {
            // 校验删除路径是否是白名单路径，是则直接返回
            if (isWhite(path)) {
                return path;
            }

            // 校验开关没有打开则直接放行
            // 默认值：true
            if (!deleteCheckEnable()) {
                return path;
            }

            // 规范路径
            String finalPath = formatPath(path);

            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            // 获取当前线程账套路径
            String currentTAPrefix = getCurrentTAPrefix(tenantId, accountId);

            // 以/ta/ccc开头，直接校验是否以当前ta路径开头，不是则直接异常
            if (containsParentSegment(finalPath) || isStartWithTAPrefix(finalPath)) {
                if (containsParentSegment(finalPath) || !startsWithSegments(finalPath, currentTAPrefix)) {
                    String msg = Resources.getString("禁止跨数据中心访问文件服务器（删除）！path=%1$s CurrentTA=%2$s",
                            "FilePermissionManager_1",
                            BOS_FILESERVICE_SDK,
                            path, currentTAPrefix);
                    // 进行TA跨租户调用的事件上报
                    EventDataReporter.report(new EventData(MultiTenantResourceEvent.FilePermissionErrorEvent.getInstance(), msg));
                    throw new KDException(BosErrorCode.fileserviceException, msg);
                }
                // The same segment rule applies as for upload and download: only the current
                // /tenant/account prefix passes, and a '..' segment never does.
                return finalPath;
            }
            // 如果以/b/c或/c开头，前面拼/ta的前缀
            finalPath = buildPathWithCurrentTAPrefix(finalPath, tenantId, accountId);
            if (fileService._existsNopm(finalPath)) {
                return finalPath;
            } else {
                // Unlike download, a missing prefixed path is recorded with the operation tag
                // "delete" whether or not the raw path exists. A storage that keeps the
                // interface's default four-argument write ignores this record.
                finalPath = path;
                IllegalPathStorage storage = IllegalPathStorageFactory.getIllegalPathStorage();
                storage.write(formatPath(finalPath), tenantId, accountId, "delete");
                // Strict delete checking also defaults to on. With both delete properties unset, a
                // legacy path whose prefixed form is missing is refused, and this branch throws
                // without sending an event report.
                if (deleteStrictCheckEnable()) {
                    String msg = Resources.getString("禁止跨数据中心访问文件服务器！path=%1$s CurrentTA=%2$s", "FilePermissionManager_1",
                            BOS_FILESERVICE_SDK, path, currentTAPrefix);
                    throw new KDException(BosErrorCode.fileserviceException, msg);
                }
                return finalPath;
            }
        } catch (Throwable t) {
            // KDException直接抛出，其他异常封装后抛出
            if (t instanceof KDException) {
                // Unlike download, the catch has no switch: every failure propagates, KDException
                // as it is and anything else wrapped.
                throw t;
            }

            throw new KDException(BosErrorCode.fileserviceException, t);
        }
    }

    /**
     * 构建带有当前租户和账套前缀的路径
     * 用于在上传、下载和删除文件时确保路径符合多租户系统的要求
     *
     * @param finalPath 原始文件路径
     * @param tenantId  租户ID
     * @param accountID 账套ID
     * @return 带有租户和账套前缀的最终路径
     */
    @NotNull
    private static String buildPathWithCurrentTAPrefix(String finalPath, String tenantId, String accountID) {
        // Example with tenant t1 and account a1: '/x.jpg' becomes '/a1/x.jpg' and then
        // '/t1/a1/x.jpg'. '/a1/x.jpg' only gains the tenant. '/a10/x.jpg' gains both, because
        // '/a1' is matched as a whole segment.
        String pathA = PATH_PREFIX + accountID;
        String pathT = PATH_PREFIX + tenantId;
        // 以a/b/c或/b/c或b/c或/c或c开头，前面拼/ta的前缀
        // Whole segments are compared, and the tenant is added unless the whole /t/a prefix is
        // there, so a tenant equal to the account, or a year folder such as /2023 under account
        // 20, still gets both segments.
        if (!startsWithSegments(finalPath, pathA)) {
            finalPath = pathA + finalPath;
        }
        if (!startsWithSegments(finalPath, pathT + pathA)) {
            finalPath = pathT + finalPath;
        }
        return finalPath;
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
                    Resources.getString("当前线程中无RequestContext信息，禁止访问文件服务器！", "FilePermissionManager_2", BOS_FILESERVICE_SDK));
        }
        // For tenant t1 and account a1 this returns '/t1/a1'. Every permission check compares
        // against this value.
        return PATH_PREFIX + tenantId + PATH_PREFIX + accountID;
    }

    /**
     * 判断路径中是否包含上级目录段（..）
     *
     * @param path 文件路径
     * @return 包含上级目录段返回true，否则返回false
     */
    private static boolean containsParentSegment(String path) {
        // The split is on both '/' and '\\', so '..' is found in 'a\\..\\b' as well as in
        // 'a/../b'. A name such as '..x' does not count as a parent segment.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断路径是否以当前环境任一数据中心的租户和账套前缀开头
     *
     * @param path 文件路径
     * @return 若路径以租户和账套前缀开头, 返回true; 否则返回false
     */
    private static boolean isStartWithTAPrefix(String path) {
        // The prefixes cover every data center TAUtil knows. An empty list is an error, so without
        // data-center information no path is classified and the call fails.
        List<String> taPrefixList = TAUtil.getAllTAPrefixList(PATH_PREFIX);
        if (taPrefixList.isEmpty()) {
            throw new KDException(BosErrorCode.fileserviceException,
                    Resources.getString("无法获取当前环境数据中心信息！",
                            "FilePermissionManager_3",
                            BOS_FILESERVICE_SDK));
        }
        for (String taPrefix : taPrefixList) {
            if (startsWithSegments(path, taPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断路径是否以整段前缀开头：与前缀相同，或前缀后紧跟"/"（/t1/a1 不匹配 /t1/a1x）
     */
    private static boolean startsWithSegments(String path, String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + PATH_PREFIX);
    }

    /**
     * 校验文件上传路径的合法性
     *
     * @param path 文件路径
     * @throws KDException 路径非法且路径校验开启时抛出
     */
    private static void fileUploadPathGovern(String path) {
        try {
            // The KDException thrown for an illegal path is caught by this same block. Whether an
            // illegal upload path is refused therefore depends only on
            // FilePathCheckUtil.isEnable(); when it is off, the problem is only logged and the
            // upload goes on.
            FilePathCheckUtil.FilePathCheckInfo filePathCheckInfo = FilePathCheckUtil.check(path);
            if (!filePathCheckInfo.isLegal()) {
                StringBuilder msg = new StringBuilder();
                String tip = Resources.getString(
                        "文件上传路径非法：path=%1$s, 合法文件路径规则：'/租户ID/账套ID/日期'作为前缀, 非法原因：%2$s",
                        "FilePermissionManager_4", BOS_FILESERVICE_SDK);
                msg.append(String.format(tip, path, filePathCheckInfo.getMsg()));
                throw new KDException(BosErrorCode.fileserviceException, msg.toString());
            }
        } catch (Throwable e) {
            logger.error(e);
            // 路径校验开启时才抛出异常，否则只记录日志
            if (FilePathCheckUtil.isEnable()) {
                if (e instanceof KDException) {
                    throw e;
                } else {
                    throw new KDException(BosErrorCode.fileserviceException, e);
                }
            }
        }
    }

    /**
     * 校验当前路径是否命中白名单规则而跳过校验
     *
     * @param path 文件路径
     * @return 如果路径命中白名单规则返回true，否则返回false
     */
    private static boolean isWhite(String path) {
        try {
            // Any failure in the whitelist lookup counts as not whitelisted, so the normal checks
            // still run.
            return FilePathCheckUtil.isMatchWhiteRule(path);
        } catch (Throwable e) {
            logger.error(e);
            // 文件路径合法性底座校验功能的异常日志，不能抛出异常影响正常业务
            return false;
        }
    }

    /**
     * 检查文件服务器权限检查功能是否启用
     *
     * @return 如果启用权限检查返回true，否则返回false
     */
    private static boolean isEnable() {
        // An unset property, or any value other than exactly "true", counts as off. isStrictCheck
        // and isPublic follow the same rule.
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_ENABLE));
    }

    /**
     * 检查删除操作文件服务器权限检查功能是否启用
     *
     * @return 如果启用删除权限检查返回true，否则返回false，默认为true
     */
    private static boolean deleteCheckEnable() {
        final boolean defaultValue = true;
        String value = getProperty(FILESERVER_CHECK_DELETE_ENABLE_KEY);
        if (value == null) {
            // Only an absent property takes the default of true. An empty string, or any value
            // other than "true", turns delete checking off.
            return defaultValue;
        }
        return TRUE_STR.equals(value);
    }

    /**
     * 检查删除操作文件服务器严格权限检查功能是否启用
     * 严格检查模式下，权限检查不通过会抛出异常
     *
     * @return 如果启用严格删除权限检查返回true，否则返回false，默认为true
     */
    private static boolean deleteStrictCheckEnable() {
        final boolean defaultValue = true;
        String value = getProperty(FILESERVER_CHECK_DELETE_STRICT_ENABLE_KEY);
        if (value == null) {
            return defaultValue;
        }
        return TRUE_STR.equals(value);
    }

    /**
     * 检查文件服务器严格权限检查功能是否启用
     * 严格检查模式下，权限检查不通过会抛出异常
     *
     * @return 如果启用严格权限检查返回true，否则返回false，默认为false
     */
    private static boolean isStrictCheck() {
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_STRICT_ENABLE));
    }

    /**
     * 检查当前环境是否为公有云环境
     * 权限校验逻辑在公有云和私有云环境中有所不同
     *
     * @return 如果是公有云环境返回true，否则返回false
     */
    private static boolean isPublic() {
        return TRUE_STR.equals(getProperty(FILESERVER_CHECK_IS_PUBLIC));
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
            // Only one leading slash is dropped: '//a/b' and 'a/b' both become '/a/b', while a
            // path with three leading slashes keeps two.
            path = path.substring(1);
        }
        // 确保路径以单个"/"开头
        if (!path.startsWith(PATH_PREFIX)) {
            path = PATH_PREFIX + path;
        }
        return path;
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
        // The tenant-specific key has the form '<tenantId>_<key>', for example
        // 't1_permission.check.isPublic'. An empty value there falls through to the global key.
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            // 如果没有配置，则从全局配置读取
            pValue = System.getProperty(key);
        }
        return pValue;
    }
}
