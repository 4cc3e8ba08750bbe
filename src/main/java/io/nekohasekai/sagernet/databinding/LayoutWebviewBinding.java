/*
 * Binds layout_webview, a LinearLayout root holding a single WebView, into a binding with one
 * public field. inflate builds the tree from the resource and calls bind, which throws
 * NullPointerException naming R.id.webview if that view is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutWebviewBinding {
    private final LinearLayout rootView;
    public final WebView webview;

    private LayoutWebviewBinding(LinearLayout linearLayout, WebView webView) {
        this.rootView = linearLayout;
        this.webview = webView;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static LayoutWebviewBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * With z true the root is added to viewGroup before bind runs, so it stays attached even if
     * the WebView lookup fails.
     */
    public static LayoutWebviewBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_webview, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutWebviewBinding bind(View view) {
        // With only one lookup there is no running id variable; the throw below names R.id.webview
        // directly. A view with that id but not a WebView fails on this cast with
        // ClassCastException.
        WebView webView = (WebView) ViewBindings.findChildViewById(view, R.id.webview);
        if (webView != null) {
            // The root cast to LinearLayout runs only after the WebView was found.
            return new LayoutWebviewBinding((LinearLayout) view, webView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.webview)));
    }
}
