/*
 * Sends HTTP requests and parses the replies as JSON. postMultipart uploads one file in a
 * multipart/form-data POST: a metadata part holding the params map as JSON, then a file part with
 * the file's raw bytes. getJsonArray sends the params as a URL-encoded GET query. Both treat any
 * status other than 200 as an error, read the whole response into responseBody and parse it; every
 * call replaces the url, responseBody and, for GET, queryString fields, so they describe only the
 * latest request.
 */
package app.sync;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient {
	public URL url;
	public StringBuilder responseBody;
	public StringBuilder queryString;
	
	public HttpClient() {}


    public JSONObject postMultipart(String sURL, Map<String, String> params, String fileName) {
        try {
            final String twoHyphens = "--";
            final String lineEnd = "\r\n";
            final String boundary = "___com_example_a82Jekf3ISfd982kjhdJEJFs930175___";
            final int readTimeout = 5000;
            final int connectionTimeout = 5000;
            URLConnection conn;

            // Connect
            url = new URL(sURL);
            conn = url.openConnection();
            // The same params map feeds both the JSON metadata part and, through its
            // originalFilename key, the file part's filename.
            JSONObject json = new JSONObject(params);
            String jsonString = json.toString();
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            // This boundary must match the delimiters written below: each part starts with -- plus
            // the boundary, and the body ends with -- boundary --.
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectionTimeout);

            DataOutputStream dataOutputStream;
            try {
                dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
                // JSON metadata part
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"metadata\"" + lineEnd);
                dataOutputStream.writeBytes("Content-Type: application/json" + lineEnd + lineEnd);
                dataOutputStream.writeBytes(jsonString + lineEnd);

                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // If originalFilename is absent, string concatenation writes the text null as the
                // filename.
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"" + ";filename=\"" + params.get("originalFilename") + "\"" + lineEnd);
                dataOutputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);

                File file = new File(fileName);
                FileInputStream in = new FileInputStream(file);
                // The whole file is held in memory at once; readFully throws EOFException if fewer
                // than file.length() bytes can be read.
                byte[] imgByte = new byte[(int)file.length()];
                new DataInputStream(in).readFully(imgByte);
                in.close();
                dataOutputStream.write(imgByte);

                dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch(Exception e) {
                throw e;
            }

            // getResponseCode sends the request if needed and waits for the status line; any code
            // other than 200 ends the call with an exception carrying the code and message.
            if (httpConn.getResponseCode() != 200) {
                throw new Exception("Unable to connect to " + sURL + ".  Server returned HTTPS " + httpConn.getResponseCode() + ": " + httpConn.getResponseMessage() + ".");
            }

            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            responseBody = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // JSON parsing.
            while ((line = reader.readLine()) != null) {
                responseBody.append(line);
            }
            httpConn.disconnect();

            return new JSONObject(responseBody.toString());
        } catch (Throwable t) {
            // Checked exceptions such as IOException and JSONException are rethrown unchanged and
            // unwrapped, even though the method declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     *  Rethrows any throwable, checked or not, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t), so the
        // compiler sees that path end.
        throw (T) thrown;
    }
	
	/**
	 *  Returns a JSONArray on success; throws an exception on error
	 */
	public JSONArray getJsonArray(String sURL, Map<String, String> params) throws Exception {
		try {
			queryString = new StringBuilder();
			int i = 0;
			URLConnection conn;
			
			for (String k : params.keySet()) {
				if (i != 0) queryString.append("&");
				// Keys are added as given and only values are URL-encoded as UTF-8: {q="a b"}
				// makes the URL sURL?q=a+b, and an empty map adds no question mark.
				queryString.append(k).append("=").append(URLEncoder.encode(params.get(k), "UTF-8"));
				i++;
			}
			
			// If performing GET, append query string to URL
			if (queryString.length() != 0) sURL += "?" + queryString.toString();
			
			// Connect
			url = new URL(sURL);
			conn = url.openConnection();
			// No request body is written, so the request stays a plain GET with the query in the
			// URL.
			conn.setDoOutput(false);
			HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setConnectTimeout(5000);
            conn.connect();
            
            if (httpConn.getResponseCode() != 200) {
            	throw new Exception("Unable to connect to " + sURL + ".  Server returned HTTPS " + httpConn.getResponseCode() + ": " + httpConn.getResponseMessage() + ".");
            }
	
		 	// Get connection response
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			responseBody = new StringBuilder();
			while ((line=reader.readLine()) != null) {
				responseBody.append(line);
			}
			httpConn.disconnect();

			return new JSONArray(responseBody.toString());
		} catch (Throwable t) {
			// The throwable is rethrown unchanged; the declared Exception covers everything the
			// try body can throw.
			throw t;
		}
	}
}
