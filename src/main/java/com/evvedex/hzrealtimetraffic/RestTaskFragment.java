/*
 * Runs one HTTP GET in the background from a retained fragment with no view, and passes the
 * response body, or the exception it raised, to an IRestCallback. The caller sets the callback,
 * the URL and an optional client before the fragment is created, and onCreate then starts the
 * first GetTask. Because the instance is retained, onCreate runs only once. Each newly attached
 * activity goes through onActivityCreated, which starts another request only when none is running
 * and shows a cancellable progress dialog. Cancelling the dialog cancels the task, and
 * onPostExecute dismisses the dialog and sends the result on.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * 无界面的Fragment，用HttpClient访问rest服务.
 */
public class RestTaskFragment extends Fragment
        implements DialogInterface.OnCancelListener {

    /**
     * Receives the outcome on the UI thread from onPostExecute: the body as text on success, or
     * whatever exception was caught while sending or reading.
     */
    public interface IRestCallback {
        void onSuccess(String respone);

        void onError(Exception e);
    }

    public static final String ARG_CALLBACK = "callback";
    public static final String ARG_URL = "url";
    public static final String ARG_CLIENT = "client";

    /**
     * Read when the response arrives, not when the request starts, so a callback set later still
     * gets the result; while it is null the result is dropped.
     */
    private IRestCallback mCallback;
    private String mUrl;

    ProgressDialog mProgress;

    /**
     * Left null, GetTask falls back to CustomHttpClient.getHttpClient().
     */
    private HttpClient mClient;
    private GetTask mTask;

    public void setCallback(IRestCallback callback) {
        mCallback = callback;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setClient(HttpClient client) {
        mClient = client;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        mTask.cancel(true);
        mTask = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its task and its settings across activity recreation, so onCreate
        // does not run again for the new activity and onActivityCreated has to decide whether to
        // resend.
        setRetainInstance(true);

        // The URL and client are read here, so setUrl and setClient must be called before the
        // fragment is added.
        mTask = new GetTask(mClient);
        HttpGet request = new HttpGet(mUrl);
        mTask.execute(request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the earlier request already finished, or was cancelled with the dialog, when a new
        // activity attaches, a fresh request is sent so the new activity gets data. A task still
        // running is left to deliver its result.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mTask = new GetTask(mClient);
            HttpGet request = new HttpGet(mUrl);
            mTask.execute(request);
        }

        // The dialog is built again for each attached activity and dismissed in onDetach.
        // Cancelling it cancels the task through onCancel.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("载入数据");
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(this);
        mProgress.setMessage("正在加载数据...");
        if (!mProgress.isShowing())
            mProgress.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the activity that is leaving; the next one gets its own.
        if (mProgress != null)
            mProgress.dismiss();
    }

    /**
     * Uses Object as the result type so one value can carry either the String body or the
     * Exception that stopped the request.
     */
    private class GetTask extends AsyncTask<HttpUriRequest, Void, Object> {

        private HttpClient client;

        public GetTask(HttpClient client) {
            //打开和关闭http连接的麻烦的事情就需要HttpClient来帮你做。
            if (client == null)
                this.client = CustomHttpClient.getHttpClient();
            else
                this.client = client;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!mProgress.isShowing())
                mProgress.show();
            mProgress.setMessage("正在加载数据...");
        }

        @Override
        protected Object doInBackground(HttpUriRequest... params) {
            //doInBackground()的返回值将被传给onPostExecute()
            Object result;
            try {
                HttpUriRequest request = params[0];
                //发送请求并等待响应
                HttpResponse serverResponse = client.execute(request);
                //配置一个handler来存储响应到一个字符串中
                BasicResponseHandler handler = new BasicResponseHandler();
                // BasicResponseHandler returns the entity as a string for status codes below 300
                // and throws HttpResponseException otherwise, so an HTTP error status also ends up
                // in onError.
                result = handler.handleResponse(serverResponse);
            } catch (Exception e) {
                // 异常作为结果交给onPostExecute处理
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            //取消ProgressDialog相关的任何进行状态
            mProgress.dismiss();
            //结果将被发布到 respone 成功后调用callback
            if (mCallback != null) {
                if (result instanceof Exception) {
                    // Error from doInBackground
                    mCallback.onError((Exception) result);
                } else {
                    // Any result that is not an exception comes from handleResponse, so the cast
                    // to String holds.
                    mCallback.onSuccess((String) result);
                }
            }
        }
    }
}
