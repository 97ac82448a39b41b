/*
 * Reads the tenant and account from the current RequestContext, creating the context when it is
 * absent, and lists tenant and account prefixes for all data centres.
 */
package kd.bos.fileservice.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.DataCenters;

/**
 * The tenant and account (TA) of the current request, and those of the environment's data
 * centres.
 */
public class TAUtil {

	public static String getTenantId() {
		return RequestContext.getOrCreate().getTenantId();
	}

	public static String getAccountId() {
		return RequestContext.getOrCreate().getAccountId();
	}

	/**
	 * prefix + tenant + prefix + account for every data centre, e.g. "/t1/a1".
	 */
	public static List<String> getAllTAPrefixList(String prefix) {
		List<String> list = new ArrayList<>();
		for (String[] ta : DataCenters.getAll()) {
			// Each entry is read as tenant at index 0 and account at index 1, and the prefix goes
			// before both, so prefix "_" with t1 and a1 gives "_t1_a1".
			list.add(prefix + ta[0] + prefix + ta[1]);
		}
		return list;
	}
}
