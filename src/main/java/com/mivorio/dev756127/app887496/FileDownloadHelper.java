package com.mivorio.dev756127.app887496;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a {@link DownloadListener}.
 */
public final class FileDownloadHelper
{
    /**
     * Receives the size and progress of a download, and can stop it.
     */
    public interface DownloadListener
    {
        int getBufferSize();

        /**
         * @return true to stop the download.
         */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileDownloadHelper()
    {
    }

    /**
     * Downloads <code>fromUri</code> to <code>to</code>, sending <code>accept</code> as the Accept
     * header. A response whose MIME type is in <code>unacceptableMimeTypes</code> is refused.
     */
    public static void downloadFile(String fromUri, File to, String accept,
                                    Collection<String> unacceptableMimeTypes,
                                    DownloadListener listener)
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any 4xx or 5xx status is refused before the body is read, so an error page is never
            // written to the file.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Parameters after ';' are dropped, e.g. "audio/mpeg; charset=x" is looked up as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // This is -1 when the response has no Content-Length.
            listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                // The buffer size must be positive.
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Stopping here returns normally and leaves the partial file in place.
                    if (listener.reportProgress(progressBytes)) {
                        break;
                    }
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
