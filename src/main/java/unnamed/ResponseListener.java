package unnamed;

import java.util.Hashtable;

import app.ChatHandler;
import app.HttpTask;

/**
 * Shows loaded pages in a web tab and reports failed loads.
 */
public class ResponseListener {
    /**
     * Title of the tab the pages go to; null opens a tab named after the first page's title. The
     * tab the first page went to takes the later ones (refreshes and form answers).
     */
    public String tabName;

    public ResponseListener() {
    }

    void onResponse(String url, String method, Hashtable headers, DocumentSink doc, Hashtable defaultHeaders) {
        tabName = HttpTask.current.show(doc, tabName);
    }

    void onFailure(String url, String method, Hashtable headers, Throwable t) {
        ChatHandler.showAlert("Error", "Could not load " + url + " : " + t.getMessage(), "", "Back", 0);
    }
}
