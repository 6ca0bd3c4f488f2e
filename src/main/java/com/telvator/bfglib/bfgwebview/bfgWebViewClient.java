package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.net.http.HttpResponseCache;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URL;

/**
 * Routes WebView callbacks to an OnWebClientInteraction listener; the listener must be non-null
 * before any page loads, since every callback calls it without a check.
 */
public class bfgWebViewClient extends WebViewClient  {

    private static final String TAG = "bfgWebViewClient";
    
    public interface OnWebClientInteraction {
        void onWebViewRequestsClose();
        void onPageLoadFinishedNotification(WebView view);
        void onReceivedError(WebView view);
    }
    
    OnWebClientInteraction mListener;
    
    public bfgWebViewClient(OnWebClientInteraction listener) {
        mListener = listener;
    }

    public void setOnWebClientInteractionListener(OnWebClientInteraction listener) {
        mListener = listener;
    }
    
    @Override
    @SuppressLint("NewApi")
    public void onPageFinished(WebView view, String url) {
        // The listener is told before the cache flush, so a listener that throws skips the flush.
        mListener.onPageLoadFinishedNotification(view);
        // Flush the installed response cache to storage
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            // getInstalled returns null when no HttpResponseCache was installed, so the flush is
            // skipped then.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if ( cache != null ) {
                cache.flush();
            }
        }
        Log.d(TAG, "Finished Loading Cached Page");
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A failing URL that the message handler recognises counts as handled, so the listener's
        // error callback is not fired for it.
        bfgWebMessageHandler msg_handler = new bfgWebMessageHandler(mListener);
        if ( !msg_handler.handleMessage(failingUrl) ){
            Log.e(TAG, "Page Load Error.  Code: " + Integer.toString(errorCode) + "  Description: " + description + "  URL: " + failingUrl );
            mListener.onReceivedError(view);
        }
       
    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "Page Load Error.  Ssl Error");
        // Cancelling stops the load over the bad certificate; the listener is then told as for any
        // other load error.
        if ( handler != null ) {
            handler.cancel();
        }
        mListener.onReceivedError(view);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true means the handler consumed the URL and the WebView does not navigate to
        // it.
        bfgWebMessageHandler msg_handler = new bfgWebMessageHandler(mListener);
        return msg_handler.handleMessage(url);
    }

    @SuppressLint("NewApi")
    @Override
    // Serves http(s) requests through the installed response cache when one is present
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        //Only override if basic url caching is being used
        if ( ( url.startsWith("http://") || url.startsWith("https://") ) && ResponseCache.getDefault() != null ) {
            // Requests are served through HttpURLConnection only when a default ResponseCache
            // exists; all others go to the WebView's own loader.
            HttpURLConnection httpUrlConnection = null;
            boolean failedCacheLoad = true; /* Set to true for failure, in case it leaves early for some reason */
            WebResourceResponse responseToReturn = null;
            /* Use a try/finally to close the HTTPUrlConnection when the load fails */
            try {
                /* Open the connection */
                httpUrlConnection = (HttpURLConnection)(new URL(url)).openConnection();
                /* Tell it we ONLY want the cached response for gdn urls */
                final String gdn_base_url = "https://gdn.telvator.com/";
                // For gdn URLs only a cached copy is accepted; a cache miss throws
                // FileNotFoundException, which lands in the catch below and returns null.
                if ( url.contains(gdn_base_url) ) {
                    httpUrlConnection.addRequestProperty("Cache-Control", "only-if-cached"); 
                }
                /* Use the cache if available */
                httpUrlConnection.setUseCaches(true);
                /* Finally, connect, and assign to return response */
                httpUrlConnection.connect();
                
                // The content type may hold a charset suffix or be null: the MIME type is the part
                // before any ';', and the encoding is the server's charset, UTF-8 when it names none.
                String content_type = httpUrlConnection.getContentType();
                String mime_type = content_type == null ? null : content_type.split(";")[0].trim();
                String encoding = content_type == null || !content_type.toLowerCase().contains("charset=") ? "UTF-8"
                        : content_type.substring(content_type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim().replace("\"", "");
                responseToReturn = new WebResourceResponse(mime_type, encoding, httpUrlConnection.getInputStream());
                /* Mark as success once the stream is open; the connection stays open for the returned stream */
                failedCacheLoad = false;
                return responseToReturn;
            } catch (FileNotFoundException e) {
               e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  finally {
                /* Only close the connection if we consider the load to have failed */
                if ( failedCacheLoad && httpUrlConnection != null ) {
                    // On success the connection is not disconnected, because the WebView still
                    // reads from its stream.
                    httpUrlConnection.disconnect();
                }
            }
            /* If we have gotten here, something errored out; return null and let the WebView load the url */ 
            return null;
        } else {
            /* Since we aren't taking care of intercepting the request, return null and let the WebView take care of loading the url */
            return null;
        }
    }
}
