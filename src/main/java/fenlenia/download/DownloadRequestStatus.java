/*
 * States a DownloadRequest's status can hold; new requests start as PENDING.
 */
package fenlenia.download;

public enum DownloadRequestStatus {
	CANCELLED,
	PENDING,
	RUNNING,
	FAILED,
	SUCCESS,
	UNKONWN_HOST_EXCEPTION,
}
