/*
 * Static, level-filtered logger that writes timestamped lines to a file on external storage or,
 * when that is unavailable, to Android's Log. Each logging method checks logLevel, calls
 * initFileLog for one-time setup, then writes through the shared logWriter. A null result from
 * write turns file logging off for all later calls. dumpDebugLogs separately launches shell
 * commands that capture crash output to the same storage.
 */
package org.wellador.util;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;

import org.core.util.LogTime;
import org.core.util.LogWriter;

public final class SipLog
{	
	private static LogWriter logWriter = null;
	private static boolean fileLogEnabled = false;
	private static boolean fileLogInitialized = false;
	/**
	 * Thresholds used below: above 0 logs errors, 2 or more logs info, 3 or more logs debug, and 4
	 * or more logs verbose and hex dumps; at 1 only errors pass.
	 */
	private static int logLevel = 1;
	/**
	 * Multiplied by 1024 in initFileLog, so 2 * 1024 KB becomes 2097152 bytes.
	 */
	private static int maxLogSize = 2 * 1024;  // KBytes
	private static int rotationCount = 0;
	private static int fileCount = 2;
	private static int backupCount = 2;
	
	public static void dumpDebugLogs()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String sdcardPath = Environment.getExternalStorageDirectory().getPath();
		
			String errDumpLog = sdcardPath + "/poc_err.log";
			try
			{
				final String logcatCmd = "logcat -f " + errDumpLog + " -v time AndroidRuntime:E *:S"; 
				// exec returns without waiting, so logcat keeps appending AndroidRuntime error
				// lines to the file in the background while every other tag is silenced.
				Runtime.getRuntime().exec(logcatCmd);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			errDumpLog = sdcardPath + "/poc_trace.log";
			try
			{
				final String cmd = "cp /data/anr/traces.txt " + errDumpLog;
				Runtime.getRuntime().exec(cmd);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
		}
	}
		
	/**
	 * log detail/verbose
	 * @param tag
	 * @param str
	 */
	public static void verbose(String tag, String str)
	{
		if (logLevel >= 4)
		{
			initFileLog();
			if (fileLogEnabled)
			{
				String errMsg = logWriter.write(LogTime.now() + "[DETAIL]" + " " + tag + " " + str + "\r\n");
				// On a null result only the flag changes; unlike error and info, this message is
				// not passed to Log.
				if (errMsg == null)
					fileLogEnabled = false;
			}
			else
			{
				Log.v(tag, str);
			}
		}
	}
	
	/**
	 * log error.
	 * @param tag
	 * @param str
	 * @param t
	 */
	public static void error(String tag, String str, Throwable t)
	{
		if (logLevel>0)
		{	
			initFileLog();
			if (fileLogEnabled)
			{
				String errMsg = logWriter.write(LogTime.now() + "[ERROR]" + " " + tag + " " + str + "\r\n");
				if (errMsg == null)
				{
					fileLogEnabled = false;
					Log.e(tag, str, t);
				}
			}
			else
			{
				Log.e(tag, str, t);
			}
		}
	}
	
	public static void dumpHex(String ident, byte[] b, int size)
	{
		if (logLevel >= 4)
		{
			String buffStr = "0000 ";
			// size must not exceed b.length. Each byte is masked to 0-255 and zero-padded, so -1
			// prints "ff" and 10 prints "0a"; after every 16th byte a newline and another "0000 "
			// prefix begin the next row.
			for (int i = 0; i < size; i++)
			{
				String hexByte = Integer.toHexString(0xFF & b[i]);
				if (hexByte.length() == 1)
					hexByte = '0' + hexByte;
				buffStr += hexByte + " " + (((i + 1) % 16 == 0) ? "\n0000 " : "");
			}
			verbose(ident, buffStr);
		}
	}
	
	/**
	 * init Log Writer
	 */
	private static void initFileLog()
	{
		if (!fileLogInitialized)
		{
			// The flag is set before the storage check, so if storage is unmounted on the first
			// call, file logging stays off and setup is never retried.
			fileLogInitialized = true;
			fileLogEnabled = false;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				String sdcardPath = Environment.getExternalStorageDirectory().getPath();	
				String logFile = sdcardPath + "/poc_syslog.log";
				logWriter = new LogWriter(
						logFile,
						logLevel,
						maxLogSize * 1024,
						rotationCount,
						fileCount,
						backupCount,
						true);	
				fileLogEnabled = true;
			}
		}
	}
	
	/**
	 * log debug message
	 * @param tag
	 * @param str
	 */
	public static void debug(String tag, String str)
	{
		if (logLevel >= 3)
		{
			initFileLog();		
			if (fileLogEnabled)
			{
				String errMsg = logWriter.write(LogTime.now() + "[DEBUG]" + " " + tag + " " + str + "\r\n");
				if (errMsg == null )
					fileLogEnabled = false;		
			}
			else
			{
				Log.d(tag, str);					
			}
		}
	}
	
	/**
	 * log info
	 * @param tag
	 * @param str
	 */
	public static void info(String tag, String str)
	{
		if (logLevel >= 2)
		{
			initFileLog();
			if (fileLogEnabled)
			{
				String errMsg = logWriter.write(LogTime.now() + "[INFO]" + " " + tag + " " + str + "\r\n");
				if (errMsg == null)
				{
					fileLogEnabled = false;
					Log.i(tag, str);
				}
			}			
			else
			{
				Log.i(tag, str);
			}
		}
	}
	
	public static void errorNoThrowable(String tag, String str)
	{
		if (logLevel > 0)
		{	
			initFileLog();
			if (fileLogEnabled)
			{
				String errMsg = logWriter.write(LogTime.now() + "[ERROR]" + " " + tag + " " + str + "\r\n");
				if (errMsg == null)
				{
					fileLogEnabled = false;
					Log.e(tag, str);
				}
			}
			else
			{
				Log.e(tag, str);
			}
		}
	}
	
}
