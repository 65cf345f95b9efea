/*
 * Entry MIDlet whose constructor stores itself in the static instance field, builds the MainScreen
 * and makes it the current display. pauseApp hides the overlay when one is set, and exitApp runs
 * Shutdown, waits one second, then destroys the app.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    protected void pauseApp() {
        if (overlay != null) overlay.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    protected void startApp() {
    }

    public static App instance;
    private MainScreen mainScreen;
    public Overlay overlay;

    public App() {
        instance = this;
        mainScreen = new MainScreen();
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public final void exitApp() {
        try {
            Shutdown.shutdown();
            Thread.sleep(1000);
            this.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
