/*
 * Tests the service pages that BfgReports can open: the support, privacy and terms links, the
 * more-games web screen, the ads banner, the newsletter dialog and the tell-a-friend share
 * chooser. Each test starts the game through start, calls a BfgReports entry point, and runs
 * posted work with idle() before it inspects the started intents, dialogs or the window's view
 * tree. Engine effects are checked through calls(), the list of recorded native call strings,
 * which EngineStandIn.clear() empties between phases. Values the flows persist are read back from
 * bfgSettings.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpromodashboard.GradientRelativeLayout;
import com.telvator.bfglib.bfgpromodashboard.bfgMoreGamesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.ResponseCache;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServicePagesTest extends GameTestBase {

    @Test
    public void supportPrivacyAndTermsOpenTheirUrls() {
        MainActivity game = start(false);
        // The show methods and the expected URLs are paired by index, so both arrays must keep the
        // same order and hold three entries for the loop bound.
        Runnable[] shows = {BfgReports::showSupport, BfgReports::showPrivacy, BfgReports::showTerms};
        String[] urls = {"https://support.example.com/", "https://www.example.com/privacy", "https://www.example.com/terms"};
        for (int i = 0; i < 3; i++) {
            shows[i].run();
            // Idling runs the posted open before the started intent is read, and each pass takes
            // one intent off the queue, so the intents are checked in the order they were started.
            idle();
            String url = urls[i];
            Intent view = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void moreGamesShowsThePageAndClosesToTheMainMenu() {
        MainActivity game = start(false);
        BfgReports.showGames();
        // This intent is reused to build a fresh more-games screen in each pass of the loop below.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgMoreGamesActivity.class.getName(), intent.getComponent().getClassName());
        // Two endings are tried, the close command and a load error, and each must finish the
        // screen and ask for the main menu exactly once.
        for (String end : new String[] {"close", "error"}) {
            bfgMoreGamesActivity screen = Robolectric.buildActivity(bfgMoreGamesActivity.class, intent).setup().get();
            // The views are reached by position: the content frame's first child is the gradient
            // layout, and that layout's first child is the WebView, so a change to the screen's
            // layout breaks these casts.
            GradientRelativeLayout root = (GradientRelativeLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            WebView web = (WebView) root.getChildAt(0);
            assertEquals("https://www.example.com/moregames", shadowOf(web).getLastLoadedUrl());
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A plain page URL and a command other than close are left to the WebView (false);
            // neither may finish the screen or reach the engine.
            assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.com/game?id=close"));
            assertFalse(client.shouldOverrideUrlLoading(web, "bfgcommand://open"));
            assertFalse(screen.isFinishing());
            assertFalse(calls().contains("nativeMainMenuRequested()"));
            if (end.equals("close")) {
                assertTrue(client.shouldOverrideUrlLoading(web, "bfgcommand://close"));
            } else {
                // The error callback is driven for the page's own URL, as a failed host lookup
                // would report it.
                client.onReceivedError(web, -2, "host lookup", "https://www.example.com/moregames");
            }
            assertTrue(end, screen.isFinishing());
            // Counting instead of calling contains catches a menu request that is sent twice.
            assertEquals(end, 1, calls().stream().filter("nativeMainMenuRequested()"::equals).count());
            // Empties the recorded calls so that the second pass counts from zero.
            EngineStandIn.clear();
        }
    }

    @Test
    public void moreGamesPageThatFailsToLoadClosesItsConnection() throws Exception {
        MainActivity game = start(false);
        BfgReports.showGames();
        bfgMoreGamesActivity screen = Robolectric.buildActivity(bfgMoreGamesActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The installed cache returns null from both get and put, so nothing is served from or
        // stored in a cache; the finally block removes it so that other tests run without it.
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) { return null; }
            @Override public CacheRequest put(URI uri, URLConnection connection) { return null; }
        });
        // Port 0 lets the system choose a free port, the backlog is 1, and the socket is bound to
        // loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/moregames";
            // shouldInterceptRequest blocks on the network, so it runs on its own thread while
            // this thread acts as the server.
            Thread page = new Thread(() -> client.shouldInterceptRequest(web, url));
            page.start();
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Reads request lines until the blank line that ends the headers, before the reply
                // is written.
                while (!request.readLine().isEmpty()) { }
                // A 404 whose four-byte body matches its Content-Length.
                socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 4\r\n\r\nnope".getBytes(StandardCharsets.US_ASCII));
                // Waiting for the intercept call to return makes sure the client has finished with
                // the response before the socket is checked.
                page.join();
                // The two-second timeout stops the read from hanging if the connection stays open;
                // a timeout throws, which fails the test.
                socket.setSoTimeout(2000);
                // -1 means end of stream: the client side closed the connection after the failed
                // load.
                assertEquals(-1, socket.getInputStream().read());
            }
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void adsBannerAtTheBottomOverTheGameUntilHidden() {
        MainActivity game = start(false);
        ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
        int before = decor.getChildCount();
        // Two calls must still add only one banner to the decor view.
        BfgReports.showAds();
        BfgReports.showAds();
        idle();
        assertEquals(before + 1, decor.getChildCount());
        // The banner is appended after the existing children, so it sits at index before.
        View banner = decor.getChildAt(before);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Only the vertical gravity bits are compared, so horizontal gravity may be anything.
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // A pause and resume cycle checks that the banner still lies above the game view after the
        // activity comes back.
        main.pause().resume();
        List<View> drawn = new ArrayList<View>();
        // The walk is pre-order, so a higher index in drawn means the view is drawn later and
        // therefore on top.
        inDrawingOrder(decor, drawn);
        assertTrue(drawn.indexOf(banner) > drawn.indexOf(game.mGLView));
        BfgReports.hideAds();
        idle();
        assertEquals(before, decor.getChildCount());
    }

    /**
     * Adds the view, then recurses into its children in index order, which is the order a
     * ViewGroup draws children when it sets no custom order.
     */
    private static void inDrawingOrder(View view, List<View> drawn) {
        drawn.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inDrawingOrder(((ViewGroup) view).getChildAt(i), drawn);
            }
        }
    }

    @Test
    public void newsletterRefusesEmptyAndSignsUp() {
        start(false);
        // A renderer built here lets the test drive frames on this thread and see which splash
        // value reaches the engine on each frame.
        AndroidRenderer renderer = new AndroidRenderer();
        BfgReports.showSplash();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the e-mail field itself.
        EditText email = (EditText) shadowOf(dialog).getView();
        // Drops the calls made during start, so the final list holds only the three frames.
        EngineStandIn.clear();
        renderer.onDrawFrame(null);
        // Input that is only spaces is refused: a toast is shown and the dialog stays open.
        email.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please enter your e-mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        renderer.onDrawFrame(null);
        // With a default of true, this passes only if the flag is stored as false before the
        // sign-up.
        assertFalse(bfgSettings.getBoolean("newsletter_subscribed", true));
        email.setText("ann@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        renderer.onDrawFrame(null);
        // Each frame records a splash value and then a render; the value is 0 for the two frames
        // before the sign-up and 1 after it.
        assertEquals(java.util.List.of("nativeSpash(0)", "nativeRender()", "nativeSpash(0)", "nativeRender()",
                "nativeSpash(1)", "nativeRender()"), calls());
        assertTrue(bfgSettings.getBoolean("newsletter_subscribed", false));
    }

    /**
     * Starts the game with the given store flag and opens tell-a-friend, then checks that a
     * chooser wraps a send intent whose subject and text name the game and whose text holds link
     * both as plain text and as its first URL span.
     */
    private void tellFriendLinks(boolean amazon, String link) {
        MainActivity game = start(amazon);
        BfgReports.tellFriend();
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        // The chooser must be started for a result with request code 1001.
        assertEquals(1001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(subject, subject.contains("FC2"));
        assertTrue(text.toString(), text.toString().contains("FC2") && text.toString().contains(link));
        // Fails if a missing value was joined into the subject or text as the word null.
        assertFalse(subject + text, (subject + text).contains("null"));
        // The text must be a Spanned for the link to be a URL span; a plain String would fail this
        // cast.
        URLSpan[] spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        assertEquals(link, spans[0].getURL());
    }

    @Test
    public void tellFriendGooglePlayLink() {
        tellFriendLinks(false, "https://play.google.com/store/apps/details?id=com.telvator.mwchgoogfree");
    }

    @Test
    public void tellFriendAmazonLink() {
        tellFriendLinks(true, "http://www.amazon.com/gp/mas/dl/android?p=com.telvator.mwchgoogfree");
    }
}
