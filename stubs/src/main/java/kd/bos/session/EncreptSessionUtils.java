package kd.bos.session;

import java.util.UUID;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's session helper: adds a session token parameter for the
 * current request's tenant and account to the URL.
 */
public class EncreptSessionUtils {

    public String encryptSession(String url) {
        RequestContext context = RequestContext.getOrCreate();
        String token = context.getTenantId() + "-" + context.getAccountId() + "-"
                + UUID.randomUUID().toString().replace("-", "");
        return url + (url.contains("?") ? "&" : "?") + "kdsession=" + token;
    }
}
