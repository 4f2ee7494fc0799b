package org.core.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends log lines to a file; when the file grows past maxSize it is moved to "file.1" and started again.
 */
public final class LogWriter {
	private File file;
	private int maxSize;

	public LogWriter(String fileName, int level, int maxSize, int rotationCount, int fileCount, int backupCount, boolean append) {
		this.file = new File(fileName);
		this.maxSize = maxSize;
	}

	/** Writes the line; returns it, or null when the file cannot be written. */
	public synchronized String write(String line) {
		try {
			if (this.file.length() > this.maxSize) {
				this.file.renameTo(new File(this.file.getPath() + ".1"));
			}
			FileWriter writer = new FileWriter(this.file, true);
			try {
				writer.write(line);
			} finally {
				writer.close();
			}
			return line;
		} catch (IOException e) {
			return null;
		}
	}
}
