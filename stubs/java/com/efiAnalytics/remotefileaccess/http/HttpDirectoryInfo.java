package com.efiAnalytics.remotefileaccess.http;

/**
 * Stand-in bean of the outside remote file access library: file count and space of a directory.
 */
public class HttpDirectoryInfo {
	private long usedBytes;
	private int fileCount;
	private long totalBytes;

	public void setUsedBytes(long usedBytes) {
		this.usedBytes = usedBytes;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
}
