/*
 * String helpers for URLs and file paths: telling absolute URLs from relative ones, joining a
 * relative URL to a base, and splitting a path on forward or back slashes to get its last segment
 * or its directory. HttpDownloader uses getPathToDirectory to rename a finished file within its
 * own directory.
 */
package fenlenia.download;

public class URLUtil {

    public static Boolean isAbsolute(String url) {
        if (url.indexOf(":") == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static String getAbsoluteURL(String url, String baseURL) {

        if (url == null || "".equals(url)) {
            return null;
        }

        if (isAbsolute(url) == true) {
            return url;
        }

        if (baseURL == null || "".equals(baseURL)) {
            return null;
        }

        return baseURL + "/" + url;
    }

    /**
     * Returns empty when the last segment has no dot; "a/b.tar.gz" splits into b, tar and gz,
     * rebuilt as name "b.tar" plus extension "gz".
     */
    public static String getFilename(String url) {
        String filename = "";

        String[] pathContents = url.split("[\\\\/]");

        if (pathContents != null) {
            int pathContentsLength = pathContents.length;
            String lastPart = pathContents[pathContentsLength - 1];
            String[] lastPartContents = lastPart.split("\\.");

            if (lastPartContents != null && lastPartContents.length > 1) {
                int lastPartContentLength = lastPartContents.length;

                // Filename
                String name = "";
                for (int i = 0; i < lastPartContentLength; i++) {
                    if (i < lastPartContents.length - 1) {
                        name += lastPartContents[i];
                        if (i < lastPartContentLength - 2) {
                            name += ".";
                        }
                    }
                }
                // Extension
                String extension = lastPartContents[lastPartContentLength - 1];

                filename = name + "." + extension;
            }
        }
        return filename;
    }

    /**
     * Keeps every segment but the last, each followed by "/", so "C:\d\f.txt" gives "C:/d/"; a
     * path with no separator gives empty.
     */
    public static String getPathToDirectory(String pathToFile) {
        String path = "";
        String[] pathContens = pathToFile.split("[\\\\/]");

        if (pathContens != null && pathContens.length > 1) {
            for (int i = 0; i < pathContens.length; i++) {
                if (i < pathContens.length - 1) {
                    path += pathContens[i] + "/";
                }
            }
            return path;
        }
        return path;
    }
}
