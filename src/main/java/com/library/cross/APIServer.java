/*
 * Sends the host app's package name to a configured endpoint as a form POST and passes the reply,
 * parsed as a JSON object, to an AppsLoadedInterface callback. Failed requests and replies that do
 * not parse are only logged, and the callback is not invoked for them.
 */
package com.library.cross;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class APIServer {

    String endpoint;
    String packageName;
    AppsLoadedInterface appsLoadedInterface;

    public APIServer(String packageName, String endpoint, AppsLoadedInterface appsLoadedInterface) {
        this.packageName = packageName;
        this.appsLoadedInterface = appsLoadedInterface;
        this.endpoint = endpoint;
    }

    /**
     * Each call creates a new client and sends a new request. The result arrives later on the
     * handler, not as a return value.
     */
    public void getAppsToPromoteRequest() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("package_name", packageName);
        client.post(endpoint, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response != null && !response.isEmpty()) {
                    Log.i("apps success", response);
                }
                // A reply that is not a JSON object only prints a stack trace, and the callback is
                // not invoked.
                try {
                    appsLoadedInterface.appsLoaded(new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request is only logged, so no callback fires and the caller gets no signal
            // of the failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (response != null && !response.isEmpty()) {
                    Log.i("apps failure", response);
                }
            }
        });
    }
}
