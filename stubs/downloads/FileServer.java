/*
 * Stand-in for the download server that the app names (downloads.example), which can't be had
 * here: a small HTTP file server on 127.0.0.1 that serves the files of a folder by the request's
 * path (an absolute-URI request line through a proxy included), with Content-Length and
 * Last-Modified, answers "Range: bytes=N-" with 206 and the bytes from N, and a missing file with
 * 404. Compiled with the tests.
 */
package downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class FileServer
{
    private static final int CHUNK_SIZE = 64 * 1024;

    private final File _root;
    private final HttpServer _server;

    /** Milliseconds to wait after each chunk of a body, so that a download can be caught midway. */
    public volatile long chunkPause = 0;
    /** The Range header of the last request, or null. */
    public volatile String lastRange;
    /** The path of every request, in the order they came. */
    public final List<String> requestPaths = Collections.synchronizedList(new ArrayList<String>());

    public FileServer(File root) throws IOException
    {
        _root = root;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::serve);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
    }

    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    public void stop()
    {
        _server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requestPaths.add(path);
        lastRange = range;

        File file = new File(_root, path);
        if (!file.isFile())
        {
            byte[] body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
            return;
        }

        long length = file.length();
        long start = 0;
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        int status = 200;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
        {
            start = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        // For this server 0 means a chunked body, and -1 none.
        exchange.sendResponseHeaders(status, length - start > 0 ? length - start : -1);

        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
        {
            in.seek(start);
            byte[] chunk = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(chunk)) > 0)
            {
                out.write(chunk, 0, read);
                out.flush();
                if (chunkPause > 0)
                    Thread.sleep(chunkPause);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
