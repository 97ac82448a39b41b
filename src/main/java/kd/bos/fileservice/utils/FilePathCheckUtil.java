/*
 * Checks an upload path against the current request context and reads the two switches. check only
 * reports legality with a reason; the caller decides from isEnable and isMatchWhiteRule whether to
 * refuse, log or skip. The checks run in order, and the first one that fails is returned.
 */
package kd.bos.fileservice.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.util.StringUtils;

/**
 * The upload path rule: a legal path starts with /tenantId/accountId/yyyy/MM/dd of the current
 * request, e.g. /120202/120202/2023/12/07/x.jpg. "fileservice.path.check.enable" (default off)
 * makes an illegal path refused instead of logged; paths starting with one of the comma-separated
 * prefixes of "fileservice.path.check.white.rules" skip every check.
 */
public class FilePathCheckUtil {
	private static final String ENABLE_KEY = "fileservice.path.check.enable";
	private static final String WHITE_RULES_KEY = "fileservice.path.check.white.rules";

	public static FilePathCheckInfo check(String path) {
		// Normalizing first makes backslashes and doubled slashes split like single slashes. Only
		// one leading slash is dropped before splitting.
		String[] segments = FilePathUtil.normalizePath(path).replaceFirst("^/", "").split("/");
		// Six segments are needed: tenant, account, year, month, day and at least one more. A bare
		// day folder with nothing after it fails.
		if (segments.length < 6) {
			return new FilePathCheckInfo(false, "the path has fewer segments than /tenantId/accountId/yyyy/MM/dd/file");
		}
		// An exact, case-sensitive comparison with the context's tenant; the account gets the same
		// comparison next.
		if (!segments[0].equals(TAUtil.getTenantId())) {
			return new FilePathCheckInfo(false, "the first segment is not the current tenant " + TAUtil.getTenantId());
		}
		if (!segments[1].equals(TAUtil.getAccountId())) {
			return new FilePathCheckInfo(false, "the second segment is not the current account " + TAUtil.getAccountId());
		}
		String date = segments[2] + "/" + segments[3] + "/" + segments[4];
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		// Non-lenient parsing refuses month 13, or a day past the end of its month, instead of
		// rolling it into the next one.
		format.setLenient(false);
		try {
			// Formatting back and comparing also refuses forms the parser accepts, such as an
			// unpadded month 1 that formats back as 01.
			if (!format.format(format.parse(date)).equals(date)) {
				throw new ParseException(date, 0);
			}
		} catch (ParseException e) {
			return new FilePathCheckInfo(false, "'" + date + "' is not a date yyyy/MM/dd");
		}
		return new FilePathCheckInfo(true, null);
	}

	public static boolean isEnable() {
		// Only the text "true", in any letter case, turns the check on; an unset property or any
		// other value leaves it off.
		return Boolean.parseBoolean(System.getProperty(ENABLE_KEY));
	}

	public static boolean isMatchWhiteRule(String path) {
		// The rules are reread from the system property on every call.
		for (String rule : StringUtils.split(System.getProperty(WHITE_RULES_KEY, ""), true, ',')) {
			// A plain prefix test, not a pattern, so a rule "/t1" also matches paths under "/t10".
			if (path.startsWith(rule)) {
				return true;
			}
		}
		return false;
	}

	public static class FilePathCheckInfo {
		private final boolean legal;
		private final String msg;

		public FilePathCheckInfo(boolean legal, String msg) {
			this.legal = legal;
			this.msg = msg;
		}

		public boolean isLegal() {
			return legal;
		}

		public String getMsg() {
			return msg;
		}
	}
}
