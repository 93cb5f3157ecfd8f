/*
 * Extends Volley's NetworkImageView so that callers can pass image addresses without a scheme.
 * Each non-empty url gets an "http:" prefix and has its last path segment percent-encoded before
 * Volley loads it.
 */
package br.com.a5.lets.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    private static final String IMAGE_HTTP_PREFIX = "http:";

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        if (url==null || url.isEmpty()) {
           super.setImageUrl(url, imageLoader);
        } else {
            super.setImageUrl(encodeUrl(IMAGE_HTTP_PREFIX + url), imageLoader);
        }
    }

    /**
     * Percent-encodes the last path segment, e.g. a space as %20; escapes already there and a query
     * are kept.
     */
    private String encodeUrl(String urlStr) {
        int index = urlStr.lastIndexOf("/");
        return urlStr.substring(0, index + 1) + Uri.encode(urlStr.substring(index +1 ,urlStr.length()), "%?=&");
    }
}
