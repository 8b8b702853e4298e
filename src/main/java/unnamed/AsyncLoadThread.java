/*
 * Runs one request for a RenderContext on its own thread, reports the outcome to the connector's
 * listener, and may then follow a refresh. AppState.pageLoading stays true from the start of the
 * request until onResponse returns or an error is caught. A response with a location is followed
 * by a GET after its refresh delay in seconds. That happens only when the connector's mode is 1
 * and the response's target is still shown, either directly or as item 0 of a Scrollbar.
 */
package unnamed;

import app.AppState;

import java.util.Hashtable;

final class AsyncLoadThread extends Thread {
    private final String url;
    private final String method;
    private final Hashtable headers;
    private final byte[] body;
    private final RenderContext connector;

    AsyncLoadThread(RenderContext connector, String url, String method, Hashtable headers, byte[] body) {
        this.connector = connector;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public final void run() {
        try {
            AppState.pageLoading = true;

            DocumentSink response = connector.request(url, method, this.headers, body);

            connector.listener.onResponse(url, method, this.headers, response, connector.defaultHeaders);
            AppState.pageLoading = false;

            // A null response is still passed to onResponse before this return.
            if (response == null || response.getLocation() == null)
                return;


            int delay;
            if ((delay = response.getRefreshDelay()) > 0)
                try {
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException ie) {
                }

            if (connector.mode != 1)
                return;

            // Only follow the refresh while its target is still the one on screen
            Component current;
            if (!((current = AppContext.getDisplay().getCurrent()) instanceof Scrollbar)
                    || ((Scrollbar) current).getItem(0) != response.getTarget()) {
                if (current != response.getTarget()) {
                    Log.log("Ignoring refresh to " + response.getLocation());
                    return;
                }
            }
            connector.send(response.getLocation(), "GET", null, null, connector.defaultHeaders);
        } catch (Throwable e) {
            Log.log("Async load failed", e);
            AppState.pageLoading = false;
            connector.listener.onFailure(url, method, this.headers, e);
        }
    }
}
