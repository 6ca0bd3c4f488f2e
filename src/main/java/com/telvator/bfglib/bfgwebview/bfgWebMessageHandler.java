package com.telvator.bfglib.bfgwebview;

import android.net.Uri;

/**
 * Handles the bfgcommand:// links of bfglib's web pages: bfgcommand://close closes the page.
 */
public class bfgWebMessageHandler {

    private static final String COMMAND_SCHEME = "bfgcommand";

    private final bfgWebViewClient.OnWebClientInteraction mListener;

    public bfgWebMessageHandler(bfgWebViewClient.OnWebClientInteraction listener) {
        mListener = listener;
    }

    /**
     * True when the URL was a command and has been handled.
     */
    public boolean handleMessage(String url) {
        // A null URL is not a command.
        Uri uri = url != null ? Uri.parse(url) : null;
        // Only the close host of the bfgcommand scheme is handled, and the scheme match is
        // case-sensitive. Other links return false and are left to the web view.
        if (uri != null && COMMAND_SCHEME.equals(uri.getScheme()) && "close".equals(uri.getHost())) {
            mListener.onWebViewRequestsClose();
            return true;
        }
        return false;
    }
}
