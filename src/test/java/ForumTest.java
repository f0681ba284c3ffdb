/*
 * Runs the forum entries against a local game server started as a separate Java process, which the
 * emulator reaches because the HTTP proxy properties point at its port. Setup starts the server,
 * waits for it to accept connections and starts a new game. The tests then run in name order on
 * that one game and server: first posting a message, then reading notices and pages that include
 * it, and last stopping the server to see the failure message. Each forum visit goes through
 * openForumEntry from the map, and replies are awaited by polling because NetClient answers on its
 * own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 16: the forum, through the stand-in game server on this machine as the HTTP proxy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest {
    static Process server;
    static int port;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 gets a free port from the OS; it is released so the server process can
        // take it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        // Runs the server source directly with this JDK's java launcher, its output going to
        // target/game-server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/gameserver/GameServer.java",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/game-server.log")).start();
        // Polls with connection attempts until the server listens, within Emulator's 20-second
        // limit.
        Emulator.waitFor("the game server", () -> {
            try {
                new Socket("127.0.0.1", port).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // Set before the game starts so the emulator's HTTP connections go through the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        screen = Emulator.newGame();
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    @Test
    public void a_postedMessageShowsOnTheMessagesPage() {
        openForumEntry(2);
        Form post = form("发表言论");
        // Sending with both fields empty raises an alert instead of a request.
        screen.commandAction(screen.sendCommand, post);
        Emulator.waitFor("the alert", () -> MainMidlet.display.getCurrent() instanceof Alert);
        assertEquals("请将内容填写完整！", ((Alert) MainMidlet.display.getCurrent()).getString());
        screen.nameField.setString("小明");
        screen.messageField.setString("大家好");
        screen.commandAction(screen.sendCommand, post);
        Emulator.waitFor("the answer", () -> GameScreen.screenState == 14 && Emulator.message().equals("消息发送成功！"));
        Emulator.closeText();
        openForumEntry(1);
        // texts joins the name and message items with commas, each item ending in a newline.
        assertEquals("小明\n,大家好\n", texts(form("游戏论坛")));
        screen.commandAction(screen.backCommand, MainMidlet.display.getCurrent());
    }

    @Test
    public void b_noticesDigestAndPagesComeFromTheServer() throws Exception {
        openForumEntry(0);
        Emulator.waitFor("the notice", () -> GameScreen.screenState == 14 && Emulator.message().startsWith("欢迎来到游戏论坛"));
        Emulator.closeText();
        for (int i = 1; i <= 5; i++) {
            // Five more messages are posted straight over HTTP, six in all with the one from test
            // a.
            new java.net.URL("http://127.0.0.1:" + port + "/app/RC?c=sendMSG&uname=n" + i + "&msg=m" + i).openStream().close();
        }
        openForumEntry(1);
        // Newest first: page 1 starts with n5, and page 2 then holds only the message from test a,
        // so a page shows five messages.
        assertTrue(texts(form("游戏论坛")).startsWith("n5\n,m5\n"));
        screen.commandAction(screen.nextPageCommand, MainMidlet.display.getCurrent());
        // Page changes fetch from the server, so the new page's texts are polled for.
        Emulator.waitFor("page 2", () -> texts(MainMidlet.display.getCurrent()).equals("小明\n,大家好\n"));
        screen.commandAction(screen.prevPageCommand, MainMidlet.display.getCurrent());
        Emulator.waitFor("page 1", () -> texts(MainMidlet.display.getCurrent()).startsWith("n5\n"));
        screen.commandAction(screen.backCommand, MainMidlet.display.getCurrent());
        openForumEntry(3);
        assertTrue(texts(form("游戏论坛")).startsWith("管理员\n"));
        screen.commandAction(screen.backCommand, MainMidlet.display.getCurrent());
    }

    @Test
    public void c_serverDownGivesTheFailureMessage() throws Exception {
        server.destroy();
        // Waiting for the process to end makes sure the port is closed before the forum is tried.
        server.waitFor();
        openForumEntry(0);
        Emulator.waitFor("the failure", () -> GameScreen.screenState == 14
                && Emulator.message().equals("连接失败，请重试或改变游戏设置的连接方式！"));
        Emulator.closeText();
    }

    /** Opens the forum from the system menu and picks one of its four entries. */
    static void openForumEntry(int entry) {
        // A previous test may leave a form or message up, so this waits for the map canvas first.
        Emulator.waitFor("the map", () -> MainMidlet.display.getCurrent() == screen && GameScreen.screenState == 11);
        MenuTest.openSystemMenu();
        // Entry 2 of the system menu opens the forum menu, state 17.
        MenuTest.choose(screen.systemMenu, 2);
        assertEquals(17, GameScreen.screenState);
        Emulator.waitFor("the forum menu", () -> screen.forumMenu.openAnim > 3);
        MenuTest.choose(screen.forumMenu, entry);
    }

    static Form form(String title) {
        Emulator.waitFor(title, () -> MainMidlet.display.getCurrent() instanceof Form
                && title.equals(((Form) MainMidlet.display.getCurrent()).getTitle()));
        return (Form) MainMidlet.display.getCurrent();
    }

    /** The texts of a message page, the separator lines left out. */
    static String texts(Object displayable) {
        StringBuffer all = new StringBuffer();
        // Anything but a Form gives an empty string, so waitFor can poll while an alert or the
        // canvas is shown.
        if (displayable instanceof Form) {
            Form form = (Form) displayable;
            for (int i = 0; i < form.size(); i++) {
                String text = ((StringItem) form.get(i)).getText();
                if (!text.startsWith("---")) {
                    all.append(all.length() > 0 ? "," : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
