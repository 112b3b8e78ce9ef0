/*
 * MIDlet entry point: keeps a static reference to itself for the canvas, creates the single
 * MainCanvas on first start, shows it and starts its run loop on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Nimbuzz extends MIDlet
{
    public static Nimbuzz instance;
    private static MainCanvas canvas;


    public Nimbuzz() { instance = this; }

    public void startApp()
    {
        if ( canvas == null ) canvas = new MainCanvas();
        Display.getDisplay( this ).setCurrent( canvas );
        new Thread( canvas ).start();
    }

    public void pauseApp() {}

    public void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }


}
