/*
 * Sends a version to the server's getVersion endpoint in the background and, depending on the
 * reply, may start an install. doInBackground URL-encodes the API key and sends the request.
 * onPostExecute parses req.Response, stored by that same HttpRequest instance, as JSON. A status
 * other than "0" passes the returned url to MainActivity.InstallVersion.
 */
package hr.galbelix.pssignature.Jobs;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Communication.HttpRequest;
import hr.galbelix.pssignature.Interface.MainActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class InitJob extends AsyncTask<String, Integer, HttpRequest.Result> {

    private static final String TAG = HttpRequest.class.getSimpleName();
    private String response = null;

    /**
     * Kept as a field so onPostExecute can read the body from the same object doInBackground used.
     */
    HttpRequest req = null;

    protected HttpRequest.Result doInBackground(String... version)  {

        req = new HttpRequest();
        String key = null;
        try {
            key = URLEncoder.encode(ProcessUtil.apiKey, "UTF-8");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Api key encode error", e);
            // On encoding failure the request is still sent, with an empty apiKey.
            key = "";
        }

        return req.sendRequest(ProcessUtil.siteURL + "/getVersion/?version=" + version[0] + "&apiKey=" + key);

    }

    @Override
    protected void onPostExecute(HttpRequest.Result result) {
        // A FAIL result does nothing here, so neither an install nor the failure callback runs. A
        // body that is not JSON, or that lacks status or url, goes to contactServerFailed.
        if (result != HttpRequest.Result.FAIL) {
            try {
                JSONObject jObject = new JSONObject(req.Response);

                if (jObject.get("status").toString().compareTo("0")!=0)
                    MainActivity.Activity.InstallVersion(jObject.get("url").toString());
            } catch (Exception ex) {
                MainActivity.Activity.contactServerFailed();
            }
        }
    }

    protected void onProgressUpdate(Integer... progress) {
    }

}
