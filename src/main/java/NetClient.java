/*
 * Downloads one URL per request on a thread of its own and reports to the bound GameScreen through
 * onNetworkEvent. request stores the URL, clears the previous reply and starts a thread. That
 * thread's run escapes non-ASCII characters, sends a GET, reads the body while reporting percent
 * progress, and keeps the decoded text for getResponse. bind must come before request for any
 * event to arrive. Each run sends its connecting event first and ends with either a done or a
 * failed event.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches forum pages for GameScreen on a worker thread and reports through
 * GameScreen.onNetworkEvent: 0 connecting, 2 progress (percent), 1 done, 3 failed.
 */
public class NetClient implements Runnable {

    // Real server behind the CNWAP gateway; sent as X-Online-Host in mode 0.
    private static final String ONLINE_HOST = "www.game-server.example:8080";

    private GameScreen screen;
    private String url;
    private String response = "";
    private int progress;
    // 0 CNWAP (url points at the gateway), 1 CNNET (direct)
    private int connectionMode = 1;

    public void bind(GameScreen screen) {
        this.screen = screen;
    }

    public void setConnectionMode(int mode) {
        this.connectionMode = mode;
    }

    public String getResponse() {
        return response;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * synchronized pairs with the block in run, so the new thread reads the URL written here; a
     * second request before the first finishes starts another thread that shares these fields.
     */
    public synchronized void request(String url) {
        this.url = url;
        this.response = "";
        this.progress = 0;
        new Thread(this).start();
    }

    public void run() {
        String target;
        synchronized (this) {
            target = url;
        }
        HttpConnection conn = null;
        InputStream in = null;
        int code = 0;
        // total stays -1 unless a 200 reply is read to its end, and it picks the final event: a
        // non-200 code or any Throwable ends in event 3 with the response code, which is 0 if the
        // failure came before a code was read.
        int total = -1;
        notifyScreen(0, 0);
        try {
            conn = (HttpConnection) Connector.open(escapeUtf8(target));
            conn.setRequestMethod(HttpConnection.GET);
            if (connectionMode == 0) {
                conn.setRequestProperty("X-Online-Host", ONLINE_HOST);
            }
            code = conn.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {
                // getLength gives -1 when the server sends no length, so the buffer then starts at
                // 1024 bytes and no progress events are sent.
                int length = (int) conn.getLength();
                in = conn.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
                byte[] buf = new byte[512];
                int n;
                total = 0;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    total += n;
                    // percent only when the server sent a length
                    if (length > 0) {
                        // E.g. with a length of 2048, progress is 25 after one full 512-byte read
                        // and 100 after four.
                        progress = total * 100 / length;
                        notifyScreen(2, progress);
                    }
                }
                byte[] data = out.toByteArray();
                // decodeUtf8 drops the first char (the reply starts with a BOM);
                // trim drops the trailing NUL it leaves
                response = data.length == 0 ? "" : GameScreen.decodeUtf8(data, 0, data.length).trim();
                progress = 100;
            }
        } catch (Throwable t) {
            total = -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        if (total >= 0) {
            notifyScreen(1, total);
        } else {
            notifyScreen(3, code);
        }
    }

    // encodeParam leaves non-ASCII chars as they are; send them as %XX UTF-8 bytes
    private static String escapeUtf8(String url) {
        StringBuffer sb = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            // E.g. U+00E9 (233) is below 0x800, so it becomes the bytes 0xC3 and 0xA9, appended as
            // %C3%A9; chars below 0x80, including '%' and spaces, pass through unchanged.
            int c = url.charAt(i);
            if (c < 0x80) {
                sb.append((char) c);
            } else if (c < 0x800) {
                appendHex(sb, 0xC0 | (c >> 6));
                appendHex(sb, 0x80 | (c & 0x3F));
            } else {
                appendHex(sb, 0xE0 | (c >> 12));
                appendHex(sb, 0x80 | ((c >> 6) & 0x3F));
                appendHex(sb, 0x80 | (c & 0x3F));
            }
        }
        return sb.toString();
    }

    private static void appendHex(StringBuffer sb, int b) {
        sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
    }

    /**
     * Events sent before bind are dropped.
     */
    private void notifyScreen(int event, int arg) {
        if (screen != null) {
            screen.onNetworkEvent(event, arg);
        }
    }
}
