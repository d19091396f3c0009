/*
 * Downloads a DownloadRequest's URL into its file on a background task, making up to three
 * attempts. doInBackground looks up state stored by DownloadHelper under the hash file name. If it
 * finds some, it appends to the file and sends a Range header from the stored length; if not, it
 * stores a new entry with the content length and last-modified time. Read bytes gather in memory
 * and go to the file each time a megabyte builds up, while a percentage is published after every
 * read. Cancelling stores the bytes reached so a later run can resume; success removes the stored
 * entry and renames the file to the request's file name in the same directory.
 */
package fenlenia.download;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import fenlenia.conturrent.AsyncTask;

public class HttpDownloader extends AsyncTask<Void, Float, HttpDownloader.Result> {

    private DownloadRequest _downloadRequest;
    private Context _context;
    /**
     * File stream of the current attempt; reopened on each attempt and closed by closeOutput.
     */
    private FileOutputStream _output;

    /**
     * Outcome of doInBackground; only the status is carried.
     */
    public static class Result {

        public Status status;

        public enum Status {
            SUCCESS,
            FAILED,
            CANCEL,
            LAST_MODIFIED_ERROR,
            FILE_EXIST,
            UNKONWN_HOST_EXCEPTION,
        }

    }

    public HttpDownloader(Context context, DownloadRequest downloadRequest) {
        this._context = context;
        this._downloadRequest = downloadRequest;
    }

    public void execute() {
        execute(null);
    }

    @Override
    public synchronized void execute(Void param) {
        super.execute(param);
    }

    @Override
    protected Result doInBackground(Void param) {
        Log.d("", "doInBackground");
        // Stays null if the lookup throws MalformedURLException, so the download starts from the
        // beginning.
        DownloadRequest storedRequest = null;


        try {
            storedRequest = DownloadHelper.getInstance(_context).getDownloadRequest(_downloadRequest.getHashFileName());
        } catch (MalformedURLException ex) {
        }

        byte[] fileBytes = null;
        // Size in bytes of each read buffer.
        int initial_size = 2048;
        long total = 0;
        long totalLenght = 0;


        // storedRequest is looked up once, so each attempt takes the same fresh or resumed path.
        for (int i = 0; i < 3; i++) {
            if (isCancelled())  { return createResult(Result.Status.CANCEL); }
            Boolean downloadComplete = false;
            Boolean saveInParts = false;
            Boolean saveSuccessful = false;
            // Each attempt counts its bytes afresh.
            total = 0;

            // Releases the previous attempt's stream before the file is opened again.
            closeOutput();

            try {
                // A resumed download appends to the bytes already in the file.
                _output = new FileOutputStream(_downloadRequest.getFile(), storedRequest != null);

                URL sourceUrl = _downloadRequest.getURL();
                URLConnection connection = sourceUrl.openConnection();
                connection.setDefaultUseCaches(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                /* Resume from the length stored for an earlier attempt */
                if (storedRequest != null) {
                    connection.setRequestProperty("Range", "bytes=" + storedRequest.getLenght() + "-");
                    total += storedRequest.getLenght();
                    Log.i("Lenght", "Lenght: " + storedRequest.getLenght());
                }

                // Reading a header makes the connection, so the Range header must already be set.
                // When the server honours the range, this length covers only the remaining bytes;
                // it is -1 when unknown.
                totalLenght = connection.getContentLength();
                long lastModified = connection.getLastModified();


                // A fresh download is recorded with 0 bytes done, the total length and the
                // last-modified time, under the hash file name that the lookup above uses.
                if (storedRequest == null) {
                    DownloadHelper.getInstance(_context).putDownloadRequest(_downloadRequest.getId(), _downloadRequest.getURL(),
                            _downloadRequest.getFileName(), _downloadRequest.getFile().getAbsolutePath(),
                            _downloadRequest.getHashFileName(), 0, totalLenght, lastModified);
                } else {
                    // Turns the remaining length into the full one: with 300 bytes stored and 700
                    // reported, totalLenght becomes 1000, matching total, which started at 300.
                    totalLenght += total;
                    _output.close();
                    // Writes then go, appended, to the file named in the stored entry instead of
                    // the request's own file.
                    _output = new FileOutputStream(storedRequest.getFile(), true);
                }


                // Ignored when reading the length already opened the connection.
                connection.connect();

                InputStream stream = connection.getInputStream();
                ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();

                byte[] buffer = new byte[initial_size];
                int bufferSize;

                while ((bufferSize = stream.read(buffer)) > 0) {

                    /* Accumulate data into buffer */
                    bytesBuffer.write(buffer, 0, bufferSize);

                    /* Free old buffer space and allocate new */
                    buffer = new byte[initial_size];

                    /* Add to progress */
                    total += bufferSize;
                    // The long division truncates before the cast: 700 of 1000 bytes publishes
                    // 70.0, and 705 also gives 70.0.
                    publishProgress((float) (total * 100 / totalLenght));

                    /* If buffer is at 1 megabyte then flush to file to save memory */
                    if (bytesBuffer.size() >= 1048576) {

                        fileBytes = bytesBuffer.toByteArray();
                        bytesBuffer = new ByteArrayOutputStream();

                        // Both branches write the chunk alike; the first flush also sets
                        // saveInParts, telling the code after the read loop that earlier chunks
                        // are already in the file and only the rest is left.
                        if (saveInParts) {
                            saveSuccessful = true;
                            try {
                                _output.write(fileBytes);
                            } catch (Exception ex) {
                                saveSuccessful = false;
                            }
                        } else {
                            saveInParts = true;
                            saveSuccessful = true;
                            try {
                                _output.write(fileBytes);
                            } catch (Exception ex) {
                                saveSuccessful = false;
                            }
                        }

                        // A failed write ends reading; the code after the loop then stores
                        // progress and returns FAILED.
                        if (!saveSuccessful) {
                            break;
                        }
                    }

                    // On cancel, writes the bytes still buffered, then stores the bytes reached and
                    // the percentage so a later run can resume from total.
                    if (isCancelled()) {
                        stream.close();
                        _output.write(bytesBuffer.toByteArray());
                        Log.e("Lenght", "Lenght: " + total);
                        DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (total * 100 / totalLenght));
                        return createResult(Result.Status.CANCEL);
                    }
                }

                // The stream has ended; what is left in memory is the last part of the file, or
                // all of it when no flush happened.
                if (!isCancelled()) {
                    fileBytes = bytesBuffer.toByteArray();
                    stream.close();

                    if (saveInParts) {
                        if (saveSuccessful) {
                            if (fileBytes != null && fileBytes.length > 0) {
                                saveSuccessful = true;
                                try {
                                    _output.write(fileBytes);
                                } catch (Exception ex) {
                                    saveSuccessful = false;
                                }
                            }
                        }
                        downloadComplete = saveSuccessful;
                    } else {
                        // Nothing was flushed, so the whole file is in fileBytes and is written in
                        // one go further down, after the cancel check.
                        downloadComplete = true;
                    }
                } else {
                    // Cancelled just as the read loop ended; handled like a cancel inside the
                    // loop.
                    stream.close();
                    _output.write(bytesBuffer.toByteArray());
                    Log.e("Lenght", "Lenght: " + total);
                    DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (total * 100 / totalLenght));
                    return createResult(Result.Status.CANCEL);
                }
            } catch (UnknownHostException ex) {
                DownloadHelper.getInstance(_context).removeDownloadRequest(_downloadRequest.getHashFileName());
                return createResult(Result.Status.UNKONWN_HOST_EXCEPTION);
            } catch (Exception ex) {
                Log.e("", ex + "");
            }


            // The length check covers an exception raised before the length was read.
            if (isCancelled()) {
                Log.e("Lenght", "Lenght: " + total);
                DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (totalLenght > 0 ? total * 100 / totalLenght : 0));
                return createResult(Result.Status.CANCEL);
            }

            /* Download complete */
            if (downloadComplete) {
                // Every byte is already in the file, so only the bookkeeping is left: final
                // progress, removal of the stored entry and the rename.
                if (saveInParts) {
                    DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (total * 100 / totalLenght));
                    DownloadHelper.getInstance(_context).removeDownloadRequest(_downloadRequest.getHashFileName());
                    renameFile(_downloadRequest.getFileName(), _downloadRequest.getFile().getAbsolutePath());
                    return createResult(Result.Status.SUCCESS);
                } else {
                    // Writes the whole file at once; a write failure returns FAILED with no
                    // further attempt.
                    saveSuccessful = true;
                    try {
                        if (_output == null) return createResult(Result.Status.FAILED);
                        _output.write(fileBytes);
                    } catch (Exception ex) {
                        saveSuccessful = false;
                    }
                    if (!saveSuccessful) return createResult(Result.Status.FAILED);
                    DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (total * 100 / totalLenght));
                    DownloadHelper.getInstance(_context).removeDownloadRequest(_downloadRequest.getHashFileName());
                    renameFile(_downloadRequest.getFileName(), _downloadRequest.getFile().getAbsolutePath());
                    return createResult(Result.Status.SUCCESS);
                }
            } else { /* Download incomplete */
                // A failed chunk write ends the task at once; any other incomplete attempt falls
                // through to the next iteration.
                if (saveInParts) {
                    if (!saveSuccessful) {
                        DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (total * 100 / totalLenght));
                        return createResult(Result.Status.FAILED);
                    }
                }
            }
        }
        // Reached after three incomplete attempts. Progress is stored before FAILED is returned,
        // as 0% when no attempt read the length.
        DownloadHelper.getInstance(_context).updateProgress(total, _downloadRequest.getHashFileName(), (int) (totalLenght > 0 ? total * 100 / totalLenght : 0));
        return createResult(Result.Status.FAILED);
    }

    /**
     * Closes the file of the current attempt. Every result passes through createResult, so the
     * file is closed however the task ends.
     */
    private void closeOutput() {
        try {
            if (_output != null) _output.close();
        } catch (Exception ex) {
        }
        _output = null;
    }

    private Result createResult(Result.Status status) {
        closeOutput();
        Result result = new Result();
        result.status = status;
        return result;
    }

    /**
     * Moves the file to fileName in its own directory: path "/data/dl/a.tmp" with "b.mp3" gives
     * "/data/dl/b.mp3". Returns false if the file is missing or renameTo fails.
     */
    private boolean renameFile(String fileName, String path) {

        String pathToSave = URLUtil.getPathToDirectory(path) + fileName;
        File oldFile = new File(path);
        File newFile = new File(pathToSave);

        if (oldFile.exists())
            return oldFile.renameTo(newFile);

        return false;
    }
}
