/*
 * Holds one download's source URL, target file, final file name and hash file name, which
 * HttpDownloader uses as the key for state kept by DownloadHelper. Progress, priority and status
 * live in ValueObject wrappers built with the caller's owner, and the getters return the wrappers
 * rather than their values. Status starts as PENDING and progress at 0.
 */
package fenlenia.download;

import java.io.File;
import java.net.URL;

import fenlenia.data.ValueObject;

public class DownloadRequest {

	private int _id;
	private URL _url;
	private File _file;
	private String _fileName;
	private String _hashFileName;
	private ValueObject<Float> _progress;
	private ValueObject<Integer> _priority;
	private ValueObject<DownloadRequestStatus> _status;
	/**
	 * Null until setHttpDownloader is called.
	 */
	private HttpDownloader httpDownloader;

	/**
	 * Bytes already downloaded; HttpDownloader sends a stored request's value as the start of its
	 * Range header and counts from it.
	 */
	private long _lenght;
	private long _totalLenght;
	private long _lastModified;

	/**
	 * owner is handed to each of the three ValueObject wrappers.
	 */
	public DownloadRequest(int id, URL url, File file, String fileName, String hashFileName, int priority, Object owner) {
		_id = id;
		_url = url;
		_file = file;
		_fileName = fileName;
		_hashFileName = hashFileName;
		_progress = new ValueObject<Float>(0.0f, owner);
		_priority = new ValueObject<Integer>(priority, owner);
		_status = new ValueObject<DownloadRequestStatus>(DownloadRequestStatus.PENDING, owner);
		_lenght = 0;
		_totalLenght = 0;
		_lastModified = 0;
	}

	public int getId() {
		return _id;
	}

	public URL getURL() {
		return _url;
	}

	public File getFile() {
		return _file;
	}

	public String getFileName() {
		return _fileName;
	}

	public String getHashFileName() {
		return _hashFileName;
	}

	public ValueObject<Float> getProgress() {
		return _progress;
	}

	public ValueObject<Integer> getPriority() {
		return _priority;
	}

	public ValueObject<DownloadRequestStatus> getStatus() {
		return _status;
	}

	public HttpDownloader getHttpDownloader() {
		return httpDownloader;
	}

	public void setHttpDownloader(HttpDownloader httpDownloader) {
		this.httpDownloader = httpDownloader;
	}

	public long getLenght() {
		return _lenght;
	}

	public void setLenght(long _lenght) {
		this._lenght = _lenght;
	}

	public long getTotalLenght() {
		return _totalLenght;
	}

	public void setTotalLenght(long _totalLenght) {
		this._totalLenght = _totalLenght;
	}

	public long getLastModified() {
		return _lastModified;
	}

	public void setLastModified(long lastModified) {
		this._lastModified = lastModified;
	}

}
