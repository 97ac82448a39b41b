/*
 * Builds the maps that a failed preview answers: a single entry under the
 * PreviewParams.DESCRIPTION name holding the message.
 */
package kd.bos.fileservice.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.util.resource.Resources;

/**
 * The result maps of a failed preview.
 */
public class ExceptionUtil {

	public static Map<String, Object> setErrorInfo(String msg) {
		Map<String, Object> info = new HashMap<>();
		info.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
		return info;
	}

	/**
	 * The file is over the preview limit, given in bytes and shown in MB.
	 */
	public static Map<String, Object> setExceedInfo(long limit) {
		// Divides to two decimals, rounding up, so the shown figure is never below the real limit:
		// 10485761 bytes shows as 10.01.
		BigDecimal mb = BigDecimal.valueOf(limit).divide(BigDecimal.valueOf(1048576L), 2, RoundingMode.UP);
		// The localized template has one %s, which gets the MB figure.
		return setErrorInfo(String.format(Resources.getString("文件超过预览大小限制（%sM），请下载后查看", "ExceptionUtil_0",
				"bos-fileservice-sdk", new Object[0]), mb));
	}
}
