package com.quavafen.zainuddin.mz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of a live stream, given the stream's URL. Gives
 * DownloadResult.empty() when the page can't be had or is not a status page.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {

    public HtmlFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
                    return DownloadResult.empty();
                }
                return new DownloadResult(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return DownloadResult.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
