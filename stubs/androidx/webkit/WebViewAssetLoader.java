// Stands in for androidx.webkit.WebViewAssetLoader (androidx webkit), which no registry reachable here serves.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final String domain;
    private final boolean httpAllowed;
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(String domain, boolean httpAllowed, Map<String, PathHandler> handlers) {
        this.domain = domain;
        this.httpAllowed = httpAllowed;
        this.handlers = handlers;
    }

    /** Hands a URL of this loader's domain and scheme to the first handler whose prefix its path starts with. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String scheme = url.getScheme();
        boolean schemeAllowed = "https".equals(scheme) || (httpAllowed && "http".equals(scheme));
        String path = url.getPath();
        if (!schemeAllowed || !domain.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> handler : handlers.entrySet()) {
            if (path.startsWith(handler.getKey())) {
                WebResourceResponse response = handler.getValue().handle(path.substring(handler.getKey().length()));
                if (response != null) {
                    return response;
                }
            }
        }
        return null;
    }

    public static final class Builder {
        /**
         * Left unset, domain stays null, so an https URL makes shouldInterceptRequest throw;
         * androidx supplies a default domain.
         */
        private String domain;
        private boolean httpAllowed;
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setHttpAllowed(boolean httpAllowed) {
            this.httpAllowed = httpAllowed;
            return this;
        }

        public Builder addPathHandler(String path, PathHandler handler) {
            // A repeated prefix replaces its handler here and no slash check is made; androidx
            // keeps both and rejects a path not starting and ending with "/".
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(domain, httpAllowed, handlers);
        }
    }
}
