package com.evvedex.hzrealtimetraffic;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Runs one HTTP request off the UI thread. The result is either the body string or the exception
 * that occurred.
 */
public class RestTask extends AsyncTask<HttpUriRequest, Void, Object>
{
    /** Tag to use in excpetion logging */
    private static final String TAG = "AsyncRestTask";

    /**
     * The response callback to call as soon as we've finished the request.
     */
    private ResponseCallback callback;

    /** The client to use to execute the request */
    private HttpClient client;

    /**
     * Creates a new RestTask with the default HttpClient.
     */
    public RestTask()
    {
        this(CustomHttpClient.getHttpClient());
    }

    /**
     * Creates a new RestTask with a specifed HttpClient.
     * 
     * @param client
     *        The client to use when firing off Http requests.
     */
    public RestTask(HttpClient client)
    {
        this.client = client;
    }

    /**
     * Sets the ResponseCallback to use to notify once the request
     * comnpletes.
     * 
     * @param callback
     *        The callback to notify
     */
    public void setResponseCallback(ResponseCallback callback)
    {
        this.callback = callback;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Object doInBackground(HttpUriRequest... params)
    {
        try
        {
            // Only the first request is executed; any others are ignored.
            HttpUriRequest request = params[0];
            HttpResponse serverResponse = client.execute(request);
            BasicResponseHandler handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string. For a status of 300 or above it
            // throws HttpResponseException, and that exception goes to onError.
            return handler.handleResponse(serverResponse);
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
            // The exception is returned instead of thrown, so onPostExecute can route it to
            // onError on the UI thread.
            return e;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object result)
    {
        // A callback must be set before execute, or this line throws.
        if (result instanceof Exception)
        {
            callback.onError((Exception) result);
        }
        else
        {
            callback.onSuccess((String) result);
        }
    }

    /**
     * Interface to represent the callback for the request.
     */
    public interface ResponseCallback
    {
        /**
         * Called when the request successfully complete.
         * 
         * @param result
         *        If you've asked for a BasicResponseHandler, this will
         *        represent the serverResponse.
         */
        public void onSuccess(String result);

        /**
         * Called if there was any sort of execption during execution.
         * 
         * @param e
         *        The Exception that prompted the error.
         */
        public void onError(Exception e);
    }
}
