/*
 * Runs one background fetch: it installs a response listener, copies fields 1, 2, 3 and 5 of
 * ChatHandler's last text into static RenderContext parameters, then issues a GET to the URL held
 * in field 4. Any exception is printed and, only in debug mode, also shown as an alert.
 */
package app;

final class LoaderThread extends Thread {

    public final void run() {
        try {
            unnamed.AppContext.setListener(new unnamed.ResponseListener());
            unnamed.RenderContext context = new unnamed.RenderContext(0);
            unnamed.RenderContext.firstParam  = ChatHandler.extractField(ChatHandler.lastText, 1);
            unnamed.RenderContext.secondParam = ChatHandler.extractField(ChatHandler.lastText, 2);
            unnamed.RenderContext.thirdParam  = ChatHandler.extractField(ChatHandler.lastText, 3);
            unnamed.RenderContext.fifthParam  = ChatHandler.extractField(ChatHandler.lastText, 5);
            String targetUrl = ChatHandler.extractField(ChatHandler.lastText, 4);
            context.request(targetUrl, "GET", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (AppState.debugMode)
                ChatHandler.showAlert("Error805", e.getMessage(), "Back", "", 0);
        }
    }
}
