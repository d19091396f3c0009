package fenlenia.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import fenlenia.crypto.Hash;

public class DownloadManager
{
    private static DownloadManager _instance;
    private Context _Context;
    private int _MaxConcurrentDownloads = 1;
    private File _DefaultDownloadDirectory;
    private ArrayList<DownloadRequest> _DownloadRequests;

    /**
     * Only the Context from the first call is kept. Later contexts are ignored.
     */
    public static DownloadManager getInstance(Context context)
    {
        if (_instance == null)
        {
            synchronized (DownloadManager.class)
            {
                if (_instance == null)
                {
                    _instance = new DownloadManager(context);
                }
            }
        }
        return _instance;
    }

    protected DownloadManager(Context context)
    {
        _Context = context;
        _DownloadRequests = new ArrayList<DownloadRequest>();

        // Use the external files directory when external storage is mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            _DefaultDownloadDirectory = _Context.getExternalFilesDir(null);
        }
        else
        {
            // Fallback to internal memory if external is not available.
            _DefaultDownloadDirectory = _Context.getFilesDir();
        }
    }

    public File getDefaultDownloadDirectory()
    {
        return _DefaultDownloadDirectory;
    }

    public void setDefaultDownloadDirectory(File _DefaultDownloadDirectory)
    {
        this._DefaultDownloadDirectory = _DefaultDownloadDirectory;
    }

    /**
     * Download the file
     * 
     * @param url
     *            The source file
     * 
     * @return the download request. The file will be put in the directory defined by the
     *         method setDefaultDownloadDirectory
     */
    public DownloadRequest download(URL url)
    {
        return download(url, _DefaultDownloadDirectory);
    }

    /**
     * Download the file
     * 
     * @param url
     *            The source file
     * @param downloadDirectory
     *            Where the file will be downloaded; when not null it also becomes the default download directory
     * 
     * @return the download request
     */
    public DownloadRequest download(URL url, File downloadDirectory)
    {
        if (downloadDirectory != null)
            _DefaultDownloadDirectory = downloadDirectory;
        // The local file is named by the SHA-256 hex of the full URL, so the same URL always maps
        // to the same target path in a given directory.
        String fileName = URLUtil.getFilename(url.getPath());
        String hashName = Hash.getSHA256UTF8(url.toString());
        File target = new File(_DefaultDownloadDirectory.getAbsolutePath() + "/" + hashName);

        // The id is the hashCode of a random UUID. getDownloadRequest returns the first request
        // with a matching id.
        DownloadRequest downloadRequest = new DownloadRequest(UUID.randomUUID().hashCode(), url, target, fileName, hashName, 0, this);

        Log.d("", "download");
        _DownloadRequests.add(downloadRequest);
        updatePoll();
        return downloadRequest;
    }

    /**
     * Only index 0 is run, so requests download one at a time, in the order they were added.
     */
    private synchronized void updatePoll()
    {
        Log.d("", "updatePoll");
        if (_DownloadRequests.size() > 0)
        {
            // Only the first request of the list is downloaded; the next one is started once it has finished.
            final DownloadRequest downloadRequest = _DownloadRequests.get(0);
            // A head still downloading, and not cancelled, starts the next one itself when it has finished.
            HttpDownloader running = downloadRequest.getHttpDownloader();
            if (running != null && running.isAlive() && !running.isCancelled())
                return;

            downloadRequest.setHttpDownloader(new HttpDownloader(_Context, downloadRequest)
            {
                /**
                 * Called on UI thread when the download has finished. Updates the status of the request from the
                 * result, removes the request from the list and starts the next one.
                 * 
                 * @param result - An instance of Result used to pass information to the UI thread,
                 */
                @Override
                protected void onPostExecute(Result result)
                {
                    // Holds the manager lock so removing the head and starting the next request
                    // cannot interleave with another updatePoll.
                    synchronized (DownloadManager.this)
                    {
                        if (result.status == Result.Status.SUCCESS)
                        {
                            downloadRequest.getStatus().setValue(DownloadRequestStatus.SUCCESS, _instance, true);
                        }
                        else if (result.status == Result.Status.CANCEL)
                        {
                            downloadRequest.getStatus().setValue(DownloadRequestStatus.CANCELLED, _instance, true);
                        }
                        else if (result.status == Result.Status.FAILED)
                        {
                            downloadRequest.getStatus().setValue(DownloadRequestStatus.FAILED, _instance, true);
                        }
                        else if (result.status == Result.Status.UNKONWN_HOST_EXCEPTION)
                        {
                            downloadRequest.getStatus().setValue(DownloadRequestStatus.UNKONWN_HOST_EXCEPTION, _instance, true);
                        }

                        // Remove the current request
                        if (_DownloadRequests.size() > 0)
                            _DownloadRequests.remove(0);

                        // Starts the next queued request. Does nothing once the list is empty.
                        updatePoll();
                    }
                }

                @Override
                protected void onProgressUpdate(Float progress)
                {
                    // The status notification is forced on every progress update.
                    downloadRequest.getStatus().setValue(DownloadRequestStatus.RUNNING, _instance, true);
                    downloadRequest.getProgress().setValue(progress, _instance);
                }

                @Override
                protected void onCancelled()
                {
                    // Current request finished, so we can remove it from the list.
                    if (_DownloadRequests != null && _DownloadRequests.size() > 0)
                        _DownloadRequests.remove(0);
                }
            });

            downloadRequest.getHttpDownloader().execute();
        }
    }

    private DownloadRequest getDownloadRequest(int id)
    {

        for (DownloadRequest downloadRequest : _DownloadRequests)
        {
            // Returns null when no request matches. cancelDownload then does nothing.
            if (downloadRequest.getId() == id)
                return downloadRequest;
        }

        return null;

    }

    /**
     * Cancel a download from a given id.
     * 
     * @param id
     *            the id of the related download request
     */
    public void cancelDownload(int id)
    {
        DownloadRequest dr = getDownloadRequest(id);
        cancelDownload(dr);
    }

    /**
     * Cancel this download request.
     * 
     * @param downloadRequest
     *            the download request.
     */
    public void cancelDownload(DownloadRequest downloadRequest)
    {
        // A request without a downloader is left untouched.
        if (downloadRequest != null && downloadRequest.getHttpDownloader() != null)
            downloadRequest.getHttpDownloader().cancel();
    }

    /**
     * Cancel all active download.
     */
    public void cancelAllDownloads()
    {
        for (DownloadRequest downloadRequest : _DownloadRequests)
        {
            if (downloadRequest != null && downloadRequest.getHttpDownloader() != null)
                downloadRequest.getHttpDownloader().cancel();
        }
    }

    /**
     * Destroy the manager (and implicitly cancel every pending tasks).
     */
    public void destroy()
    {
        cancelAllDownloads();

        // The static instance is kept, so getInstance returns this emptied manager afterwards.
        _Context = null;
        _DownloadRequests.clear();
    }

    /**
     * Resume a download. Since you can cancel all tasks just before you release your DownlodManager using destroy, you
     * can save state you need to resume right away, so that if your application restart later you then just restart the
     * download.
     * 
     * @param downloadRequest
     *            the download request to resume
     */
    public void resume(DownloadRequest downloadRequest)
    {
        if (_DownloadRequests != null)
        {
            // With two or more queued requests all are dropped first. With exactly one, it stays
            // at the head and the resumed request is queued behind it.
            if (_DownloadRequests.size() > 1)
                _DownloadRequests.clear();
            _DownloadRequests.add(downloadRequest);

            updatePoll();
        }
    }

    /**
     * Pause the current download by cancelling all active downloads.
     */
    public void pause()
    {
        cancelAllDownloads();
    }

    /**
     * Read from the database's current row, not from the in-memory list.
     */
    public DownloadRequestStatus getDownloadRequestStatus()
    {
        return DownloadHelper.getInstance(_Context).getDownloadRequestStatus();
    }

    public int getDownlaodRequestProgress()
    {
        return DownloadHelper.getInstance(_Context).getDownloadRequestProgress();
    }

    public void clear()
    {
        if (_DownloadRequests != null)
        {
            _DownloadRequests.clear();
        }

        // Names are read before the rows are deleted at the end, since the lookups need those
        // rows.
        String f = DownloadHelper.getInstance(_Context).getFileName();
        if (f != null)
        {
            // Resolved against the current default directory, which download(url, dir) may have
            // changed since the file was written.
            File file = new File(_DefaultDownloadDirectory + "/" + f);

            if (file.exists())
                file.delete();
        }

        String shaF = DownloadHelper.getInstance(_Context).getHsshFileName();
        if (shaF != null)
        {
            File file = new File(_DefaultDownloadDirectory + "/" + shaF);

            if (file.exists())
                file.delete();
        }

        DownloadHelper.getInstance(_Context).clear();
    }
}
