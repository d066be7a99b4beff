/*
 * Downloads an install package in the background and hands the outcome to MainActivity.
 * doInBackground keeps the URL and calls DownloadFile, which writes the response body to
 * appinstall.apk in external storage. DownloadFile returns 0 on success or 1 on any exception, and
 * it sets the static MainActivity.installMode. onPostExecute calls ContinueInstall with the URL
 * for 0 and contactServerFailed otherwise.
 */
package hr.galbelix.pssignature.Jobs;

import android.os.AsyncTask;

import hr.galbelix.pssignature.Classes.LocalStore;
import hr.galbelix.pssignature.Interface.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadJob extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = DownloadJob.class.getSimpleName();
    private Integer response = -1;
    private String url = "";

    protected Integer doInBackground(String... url)  {
        // Kept in a field because onPostExecute only receives the result code but still needs the
        // URL.
        this.url = url[0];
        return DownloadFile(url[0]);
    }

    protected void onPostExecute(Integer result) {
        if (result == 0)
            MainActivity.Activity.ContinueInstall(url);
        else
            MainActivity.Activity.contactServerFailed();
    }

    public Integer DownloadFile(String fileUrl) {
        File f;

        try  {

            try {

                f = LocalStore.getExternalFile("appinstall.apk", true);
                MainActivity.installMode = 0;

            } catch (Exception e) {

                // without external storage access, switch to local install mode
                MainActivity.installMode = 1;
                // Returning 0 still leads to ContinueInstall, with installMode 1 and no file
                // downloaded.
                return 0;
            }

            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();

            try (InputStream is = connection.getInputStream();
                 BufferedInputStream bis = new BufferedInputStream(is);
                 FileOutputStream fos = new FileOutputStream(f)) {

                byte[] data = new byte[512];
                // read gives up to 512 bytes or -1 at end of stream, so a 1300-byte body takes at
                // least three writes.
                int count = bis.read(data, 0, 512);
                while (count != -1) {

                    if (count>0)
                        fos.write(data, 0, count);

                    count = bis.read(data, 0, 512);

                }
            }
            response = 0;

        } catch (Exception ex) {
            response = 1;
            return response;
        }

        return response;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

}
