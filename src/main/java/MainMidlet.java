/*
 * MIDlet entry point that builds one GameScreen and shows it when started, exposing the screen,
 * display and instance through static fields. The constructor must run before showAlert or exit,
 * since both read fields it sets.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

 public static GameScreen screen;
 public static Display display;
 /**
  * Set by the constructor and cleared to null by exit.
  */
 public static MainMidlet instance;

 public MainMidlet() {
  MainMidlet.instance = this;
  MainMidlet.screen = new GameScreen();
  MainMidlet.display = Display.getDisplay(this);
 }

 public final void startApp() throws MIDletStateChangeException {
  MainMidlet.display.setCurrent(MainMidlet.screen);
 }

 public final void pauseApp() {
 }

 public final void destroyApp(final boolean unconditional) {
 }

 public final static void showAlert(final String title, final String text, final Image image, final AlertType type) {
  // Once the alert is dismissed, MIDP returns the display to whatever was current before.
  MainMidlet.display.setCurrent(new Alert(title, text, image, type));
 }

 // Releases the screen's helper before leaving the application.
 public final static void exit() {
    if(GameScreen.adManager != null) {
      GameScreen.adManager.release();
    }
  // notifyDestroyed ends the MIDlet without the platform calling destroyApp.
  MainMidlet.instance.notifyDestroyed();
  MainMidlet.instance = null;
 }
}
