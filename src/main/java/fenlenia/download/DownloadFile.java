/*
 * Plain holder of one download's request id, names, source address, length counts and modification
 * time, all set by the constructor and public for later change.
 */
package fenlenia.download;

public class DownloadFile
{
    public int requestId;
    public String fileName;
    public String hashFileName;
    public String url;
    /**
     * The constructor copies lenght and totalLenght in parameter order without checking either.
     */
    public long lenght;
    public long totalLenght;
    public long lastModified;

    public DownloadFile(final int requestId, final String fileName, final String hashName, final String url, final long lenght, final long totalLenght, final long lastModified)
    {
        this.requestId = requestId;
        this.fileName = fileName;
        this.hashFileName = hashName;
        this.url = url;
        this.lenght = lenght;
        this.totalLenght = totalLenght;
        this.lastModified = lastModified;
    }
}
