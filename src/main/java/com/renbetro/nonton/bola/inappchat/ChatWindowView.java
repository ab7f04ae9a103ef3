/*
 * Wraps a WebView in a FrameLayout that starts hidden and connects it both ways. The listener
 * hears visibility changes, new messages and file-picker requests, and the page calls back through
 * a script interface. The call order is setUpWindow, then setUpListener if wanted, then initialize
 * to load the page, then showChatWindow to show it. A file request from the page waits in
 * filePathCallback until the host activity forwards its result to onActivityResult.
 */
package com.renbetro.nonton.bola.inappchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.renbetro.nonton.bola.inappchat.models.ChatMessage;

/**
 * An embedded chat window: a web view showing the chat page of the configuration given to
 * setUpWindow. It starts hidden; showChatWindow shows it, and the page hides it when the visitor
 * closes the chat. The page talks to the app through the script object "ChatWindow":
 * hideChatWindow() and newMessage(author, text, timestamp). Files the page asks for are picked by
 * an activity the listener starts, whose result comes back through onActivityResult.
 */
public class ChatWindowView extends FrameLayout {

    public interface ChatWindowEventsListener {
        void onChatWindowVisibilityChanged(boolean visible);

        void onNewMessage(ChatMessage message, boolean windowVisible);

        void onStartFilePickerActivity(Intent intent, int requestCode);
    }

    /**
     * A fixed request code that marks picker results as belonging to this view when the host
     * passes them back.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 4512;

    private final WebView webView;
    private ChatWindowConfiguration configuration;
    private ChatWindowEventsListener listener;
    /**
     * The page's pending file request, answered once by onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public ChatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden from the start; only showChatWindow makes it visible, and the page's
        // hideChatWindow call hides it again.
        setVisibility(GONE);
    }

    public void setUpWindow(ChatWindowConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the chat page. setUpWindow must have run first.
     */
    public void initialize() {
        // The bridge below can only be reached from script, so JavaScript must be on before the
        // page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The page and the pages it moves to stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FilePickerChromeClient());
        // Exposed under the name ChatWindow; the page can call only the methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(new PageBridge(), "ChatWindow");
        webView.loadUrl(configuration.getChatUrl());
    }

    /**
     * The listener is told only when one is set; it may be set after this call.
     */
    public void showChatWindow() {
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(true);
        }
    }

    private void hideChatWindow() {
        setVisibility(GONE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(false);
        }
    }

    /**
     * Hands the picked file, or nothing when the picker was cancelled, to the page. Results for
     * other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || filePathCallback == null) {
            return;
        }
        // The picked file's URI, as FileChooserParams.parseResult gives it (that one needs the
        // WebView provider).
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        // Example: RESULT_OK with a content Uri gives a one-element array, while a cancel or a
        // result without data gives null, which tells the page no file was chosen.
        filePathCallback.onReceiveValue(picked != null ? new Uri[]{picked} : null);
        // Cleared so a later result with the same code is not delivered twice.
        filePathCallback = null;
    }

    private class FilePickerChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A request still waiting is answered with nothing, as the page expects one answer
            // per request.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            // createIntent builds the chooser intent from the page's request. The listener starts
            // it, and the answer comes back through onActivityResult.
            listener.onStartFilePickerActivity(params.createIntent(), REQUEST_CODE_FILE_PICKER);
            // Returning true tells the WebView that this client took the request and will answer
            // the callback.
            return true;
        }
    }

    /**
     * Called by the page's script off the main thread, so each call is posted to the view.
     */
    private class PageBridge {
        @JavascriptInterface
        public void hideChatWindow() {
            // post runs the hide on the UI thread, where the view's visibility is changed.
            post(ChatWindowView.this::hideChatWindow);
        }

        @JavascriptInterface
        public void newMessage(String author, String text, String timestamp) {
            ChatMessage message = new ChatMessage(author, text, timestamp);
            // Visibility is read when the posted task runs on the UI thread, not on the script's
            // thread.
            post(() -> listener.onNewMessage(message, getVisibility() == VISIBLE));
        }
    }
}
