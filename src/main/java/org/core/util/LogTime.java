package org.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time stamp of log lines and of the talk log: "yyyy-MM-dd HH:mm:ss.SSS".
 */
public final class LogTime {
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
