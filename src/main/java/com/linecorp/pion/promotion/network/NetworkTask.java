/*
 * Runs one HTTP or HTTPS request on a background thread and hands the outcome to a callback on the
 * main thread. doInBackground takes a single NetworkTaskInfo and calls downloadUrl, which builds
 * the URL, configures the connection, sends GET parameters as a query string or POST parameters as
 * a JSON body, maps the status code to exceptions and decodes the body through readStream. The
 * body or the caught exception is wrapped in a Result, and onPostExecute routes it to onResult or
 * onError. A null Result calls neither callback.
 */
package com.linecorp.pion.promotion.network;

import android.net.Uri;
import android.os.AsyncTask;

import com.linecorp.pion.promotion.data.NetworkTaskInfo;
import com.linecorp.pion.promotion.exception.NetworkConnectionException;
import com.linecorp.pion.promotion.exception.ResourceNotFoundException;
import com.linecorp.pion.promotion.exception.ServerResponseErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NetworkTask extends AsyncTask<NetworkTaskInfo, Void, NetworkTask.Result> {

    private String TAG = "NARO_NetworkTask";

    /**
     * May be null, in which case onPostExecute drops every outcome.
     */
    private NetworkCallback<String> mCallback;

    public NetworkTask(NetworkCallback<String> callback) {
        mCallback = callback;
    }

    /**
     * Exactly one of response or exception is set by each constructor and the other stays null;
     * onPostExecute checks exception first to choose the callback.
     */
    public class Result {
        String response;
        Exception exception;
        public Result(String resultString) {
            response = resultString;
        }
        public Result(Exception e) {
            exception = e;
        }
    }

    /**
     * Encodes every entry as key=value pairs joined by '&', in the map's iteration order, and
     * prefixes '?'. For example, {a: "1 2"} gives "?a=1%202"; an empty map gives "".
     */
    public static String getQueryString(Map<String, String> requestParams) {
        // Build URI with data query string.
        Uri.Builder uriBuilder = new Uri.Builder();
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        return requestParams.isEmpty() ? "" : "?" + uriBuilder.build().getEncodedQuery();
    }

    @Override
    protected NetworkTask.Result doInBackground(NetworkTaskInfo... urls) {
        Result result = null;
        // Only a single task is handled; cancellation before start, a null array or zero or
        // several arguments return null, so no callback fires.
        if (!isCancelled() && urls != null && urls.length == 1) {
            NetworkTaskInfo task = urls[0];
            try {
                String response = downloadUrl(task);
                // downloadUrl returns null when no input stream is obtained, which leaves result
                // null and skips both callbacks.
                if (response != null) {
                    result = new Result(response);
                }
            } catch (Exception e) {
                // Any exception, including runtime ones such as a failed cast, is carried back to
                // the main thread as an error instead of escaping the background thread.
                result = new Result(e);
            }
        }
        return result;
    }

    /**
     * set the result on post execution of the task
     * @param result NetworkTask.Result
     */
    @Override
    protected void onPostExecute(NetworkTask.Result result) {
        if (result != null && mCallback != null) {
            if (result.exception != null) {
                mCallback.onError(result.exception);
            } else {
                mCallback.onResult(result.response);
            }
        }
    }

    /**
     * Sets up a connection for the given task and reads the response body
     * into a string.
     * @throws IOException
     */
    private String downloadUrl(NetworkTaskInfo taskInfo)
            throws IOException, ResourceNotFoundException, ServerResponseErrorException, NetworkConnectionException {
        String result = null;
        URL url;
        String sUrl = taskInfo.getUrl();
        InputStream is = null;
        HttpURLConnection urlConnection = null;

        try {
            // GET parameters go into the URL here and POST parameters into the body below; any
            // other method sends no parameters.
            if (taskInfo.getRequestParams() != null && taskInfo.getMethod() == NetworkTaskInfo.Method.GET) {
                // Build URI with data query string.
                sUrl = sUrl + getQueryString(taskInfo.getRequestParams());
            }

            url = new URL(sUrl);

            // isSsl must agree with the URL scheme: an http URL with isSsl true fails the cast
            // with ClassCastException, which reaches the caller through onError.
            if (taskInfo.isSsl()) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setReadTimeout(taskInfo.getReadTimeout());
            urlConnection.setConnectTimeout(taskInfo.getConnectionTimeout());
            // The method enum's string form is used as the HTTP verb, so its values must read as
            // verbs such as GET or POST.
            urlConnection.setRequestMethod(String.valueOf(taskInfo.getMethod()));

            // addRequestProperty appends rather than replaces, so repeated keys keep every value.
            if (taskInfo.getHeaders() != null) {
                for (Map.Entry<String, String> entry : taskInfo.getHeaders().entrySet()) {
                    urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            // POST request , write json rawData.
            if (taskInfo.getRequestParams() != null && taskInfo.getMethod() == NetworkTaskInfo.Method.POST) {
                // setDoOutput has to precede getOutputStream, and the body must be fully written
                // and closed before connect and getResponseCode send the request.
                urlConnection.setDoOutput(true);
                writeJsonBody(urlConnection.getOutputStream(), taskInfo.getRequestParams());
            }

            // Starts the query
            urlConnection.connect();
            int response = urlConnection.getResponseCode();

            // Status mapping: 404 throws ResourceNotFoundException, any other 400 to 599 throws
            // ServerResponseErrorException, and every remaining code except 200 throws
            // NetworkConnectionException, so 204 or 302 also counts as a failure.
            if (response == 404) {
                throw new ResourceNotFoundException();
            } else if(response >= 400 && response < 600) {
                throw new ServerResponseErrorException("HTTP error code: " + response
                        + "\trmessage: " + urlConnection.getResponseMessage()
                        + " :::" + urlConnection.getResponseMessage());
            }
            if (response != HttpURLConnection.HTTP_OK) {
                throw new NetworkConnectionException();
            }

            is = urlConnection.getInputStream();

            // Convert the InputStream into a string with encoding by content-encoding in header.
            if(is != null) {
                // readStream asks the connection for its input stream again and wraps it according
                // to Content-Encoding.
                result = readStream(urlConnection);
            }
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            // Runs even when a status check throws, so the stream is closed and the connection
            // released on every path.
            if (is != null) {
                is.close();
            }

            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Writes the map as URL-encoded key=value pairs in UTF-8 and closes the stream, which ends the
     * request body.
     */
    private void writeQueryString(OutputStream os, Map<String, String> data) throws IOException {
        // Build URI with data query string.
        Uri.Builder uriBuilder = new Uri.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        String query = uriBuilder.build().getEncodedQuery();

        // Setup os.
        os.write(query.getBytes("UTF-8"));
        os.close();
    }

    private void writeJsonBody(OutputStream os, Map<String, String> data) throws IOException {
        // Each map value becomes a JSON string, so {a: "1"} is sent as {"a":"1"}; closing the
        // stream ends the request body.
        JSONObject jsonObject = new JSONObject(data);
        os.write(jsonObject.toString().getBytes("UTF-8"));
        os.close();
    }

    /**
     * Converts the contents of an InputStream to a String.
     */
    private String readStream(URLConnection connection) throws IOException {

        InputStream stream = connection.getInputStream();

        String contentEncodingKey = connection.getContentEncoding();
        // The header is matched case-insensitively; gzip and deflate bodies are decompressed, and
        // any other or absent encoding is read as is.
        if (contentEncodingKey != null) {
            if (contentEncodingKey.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(connection.getInputStream());
            } else if (contentEncodingKey.equalsIgnoreCase("deflate")) {
                stream = new InflaterInputStream(connection.getInputStream());
            }
        }
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream outBuffered = new ByteArrayOutputStream();

        int readByte;
        // Reads in 1024-byte chunks until read returns -1, holding the whole body in memory.
        while ((readByte = stream.read(buffer, 0, buffer.length)) != -1) {
            outBuffered.write(buffer, 0, readByte);
        }

        byte[] data = outBuffered.toByteArray();
        outBuffered.close();

        // Decodes with the platform default charset, not a charset taken from the response
        // headers.
        return new String(data);
    }

}
