/*
 * Fetches a URL with a plain GET and returns its body as UTF-8 text. sendRequest wraps the static
 * reader: it stores the body in the public Response field, and it logs any exception and returns
 * FAIL.
 */
package hr.galbelix.pssignature.Communication;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the gateway and the signature site.
 */
public class HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();

    public enum Result {
        OK,
        FAIL
    }

    public String Response;

    /**
     * On FAIL the exception is thrown before the assignment, so Response keeps whatever an earlier
     * successful call stored.
     */
    public Result sendRequest(String url) {
        try {
            Response = readJsonTextFromUrl(url);
            return Result.OK;
        } catch (Exception e) {
            Log.e(TAG, "Request failed: " + url, e);
            return Result.FAIL;
        }
    }

    public static String readJsonTextFromUrl(String url) throws IOException {
        // For a status of 400 or above, getInputStream throws, so sendRequest reports FAIL.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((count = is.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs whether reading succeeds or throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
