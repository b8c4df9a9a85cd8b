/*
 * Static helpers for the message center API: widening a list of Long ids to List<Object>, and
 * splitting ids into invalid and valid ones.
 */
package kd.bos.workflow.message.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgCenterAPIUtils {

	public static List<Object> castLongToObj(List<Long> ids) {
		// Copies the list, so later changes to ids do not show in the result; a null list throws
		// NullPointerException.
		return new ArrayList<Object>(ids);
	}

	/**
	 * Splits message ids into "errorIds" (null or not positive) and "rightIds".
	 */
	public static Map<String, List<Long>> checkAndFilterMessageIds(List<Long> messageIds) {
		List<Long> errorIds = new ArrayList<Long>();
		List<Long> rightIds = new ArrayList<Long>();
		// Order is kept within each list and duplicates stay; for example [5, null, 0, 7] gives
		// errorIds [null, 0] and rightIds [5, 7].
		for (Long messageId : messageIds) {
			if (messageId == null || messageId <= 0L) {
				errorIds.add(messageId);
			} else {
				rightIds.add(messageId);
			}
		}
		Map<String, List<Long>> result = new HashMap<String, List<Long>>();
		result.put("errorIds", errorIds);
		result.put("rightIds", rightIds);
		return result;
	}
}
