package app;

/**
 * Continue on a prompt: leaves the connection open and brings the canvas back, off the event
 * thread.
 */
public final class ActionThread extends Thread
{
    private AppState canvas;

    public ActionThread(AppState canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        max99.curr = canvas;
        max99.dsp.setCurrent(canvas);
        canvas.repaint();
    }
}
