package com.TorriDor.music;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Reads the SHOUTcast status page /7.html from the host and port of a stream URI. On the main
 * thread the listener gets onResponse (the body and HTTP code; or the stream URI with -1 when the
 * request failed, -3 when the page was not a status line), then onStatus.
 */
final class StreamInfoTask extends TrackInfoLoader<String, ShoutcastStatus> {
    static final int CODE_REQUEST_FAILED = -1;
    static final int CODE_NOT_STATUS = -3;
    private static final int TIMEOUT_MS = 10000;
    // A status line is short; this only bounds what a wrong server could send.
    private static final int MAX_BODY_CHARS = 16 * 1024;

    interface Listener {
        void onStatus(ShoutcastStatus status);
        void onResponse(String response, int code);
    }

    private final Listener listener;
    // Written in doInBackground, read in onPostExecute (AsyncTask orders the two).
    private String response;
    private int code;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        String streamUri = uris.length > 0 ? uris[0] : null;
        String body;
        int httpCode;
        try {
            if (streamUri == null)
                throw new IOException("No stream URI");
            URL stream = new URL(streamUri);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme))
                throw new IOException("Not an http(s) stream: " + streamUri);
            // Port -1 (none in the URI) means the scheme's default port.
            URL page = new URL(scheme, stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // SHOUTcast servers send the page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                httpCode = connection.getResponseCode();
                if (httpCode < 200 || httpCode >= 300)
                    throw new IOException("HTTP " + httpCode + " from " + page);
                body = readBody(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            response = streamUri;
            code = CODE_REQUEST_FAILED;
            return null;
        }
        ShoutcastStatus status = ShoutcastStatus.parse(body);
        if (status == null) {
            response = streamUri;
            code = CODE_NOT_STATUS;
        } else {
            response = body;
            code = httpCode;
        }
        return status;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        // AsyncTask calls onCancelled instead once the task was cancelled.
        if (listener == null)
            return;
        listener.onResponse(response, code);
        listener.onStatus(status != null ? status : ShoutcastStatus.empty());
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
        try {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (body.length() < MAX_BODY_CHARS && (n = reader.read(buffer)) != -1)
                body.append(buffer, 0, n);
            return body.toString();
        } finally {
            reader.close();
        }
    }
}
