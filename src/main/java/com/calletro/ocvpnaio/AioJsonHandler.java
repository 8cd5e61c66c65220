/*
 * Adapts the async HTTP client's JSON callbacks to three optional listeners. A parsed JSON object
 * goes to SuccessListener, every failure overload becomes a bare FailureListener.onError(), and
 * retry counts go to RetryListener. String and JSONArray successes are only logged and reach no
 * listener. Each listener call is wrapped, so an exception it throws is logged rather than
 * escaping into the client's callback. A success listener that throws is sent down the JSONObject
 * failure path.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AioJsonHandler extends JsonHttpResponseHandler
{
    /**
     * Any of these may be null; every callback checks first, so an unset listener just drops that
     * event.
     */
    SuccessListener successListener;
    FailureListener failureListener;
    RetryListener retryListener;

    public AioJsonHandler()
    {
    }

    public AioJsonHandler(SuccessListener listener)
    {
        successListener = listener;
    }

    public AioJsonHandler(SuccessListener successListener, FailureListener failureListener)
    {
        this.successListener = successListener;
        this.failureListener = failureListener;
    }

    public AioJsonHandler(SuccessListener successListener, FailureListener failureListener, RetryListener retryListener)
    {
        this.successListener = successListener;
        this.failureListener = failureListener;
        this.retryListener = retryListener;
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onFinish()
    {

    }

    @Override
    public void onSuccess(int statuscode, Header[] header, String response)
    {
        Log.d("AioJson", "onSuccess responseString " + response);
    }

    /**
     * This is the only success path that reaches a listener, so callers must get a JSON object
     * back, not an array or plain text.
     */
    @Override
    public void onSuccess(int statuscode, Header[] header, JSONObject response)
    {
        if(successListener != null) {
            try {
                successListener.onResult(response);
            }
            catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onSuccess err");
                e.printStackTrace();
                // An answer that can't be applied counts as a failed request.
                onFailure(statuscode, header, e, response);
            }
        }
    }

    @Override
    public void onSuccess(int statuscode, Header[] header, JSONArray response)
    {
        Log.d("AioJson", "onSuccess JSONArray " + response);
    }

    /**
     * All three failure overloads behave alike: status, headers, body and cause are dropped and
     * onError() gets no arguments, so a listener can't tell an HTTP error from a throwing success
     * listener.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
    {
        if(failureListener != null) {
            try {
                failureListener.onError();
            }
            catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse)
    {
        if(failureListener != null) {
            try {
                failureListener.onError();
            }
            catch (Exception ex) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
    {
        if(failureListener != null) {
            try {
                failureListener.onError();
            }
            catch (Exception ex) {
                Log.d("AioJsonResponseHandler", "onFailure err");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Passes on the client's retry number; an exception from the listener is swallowed like the
     * others.
     */
    @Override
    public void onRetry(int retryNo)
    {
        if(retryListener != null) {
            try {
                retryListener.onAttempt(retryNo);
            }
            catch (Exception e) {
                Log.d("AioJsonResponseHandler", "onRetry err");
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers implement these as anonymous classes; onResult declares no checked exceptions, so an
     * implementation must catch its own JSON errors.
     */
    public static interface SuccessListener
    {
        void onResult(JSONObject obj);
    }

    public static interface FailureListener
    {
        void onError();
    }

    public static interface RetryListener
    {
        void onAttempt(int retryNo);
    }
}
