/*
 * Posts a URL-encoded form in the background to the URL given as the first execute argument, and
 * reports whether the reply had a line equal to OK. params must be assigned before execution,
 * since doInBackground reads it directly; success is reset at the start of each run and is also
 * the returned value.
 */
package app.sync;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class FormPostTask extends AsyncTask<String, Void, Boolean> {
    public Boolean success;
    public Map<String, String> params;

    public FormPostTask() {
        super();
        success = false;
    }

    @Override
    public Boolean doInBackground(String... postURL) {
        try {
            success = false;
            URL url = new URL(postURL[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setUseCaches(true);

            connection.setDoOutput(true);
            connection.setDoInput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            // count puts & only between pairs: {a="x y", b="1"} gives a=x+y&b=1, or the reverse
            // order, since map iteration order decides it.
            int count = 0;
            String paramsString = "";
            for (Object key : params.keySet()) {
                if (count != 0) { paramsString += "&"; }
                paramsString += key + "=" + URLEncoder.encode(params.get(key), "UTF-8");
                count++;
            }
            wr.writeBytes(paramsString);
            wr.flush();
            wr.close();

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                // Every line is read, and success becomes true if any one of them equals OK
                // exactly.
                if (line.equals("OK")) {
                    success = true;
                }
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean value) {
    }
}
