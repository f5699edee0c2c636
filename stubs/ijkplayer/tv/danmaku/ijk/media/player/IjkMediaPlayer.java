/*
 * Stand-in for ijkplayer's native IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java, served by no
 * registry here). It loads no native code and decodes nothing: prepareAsync() opens the data source
 * URL off the main thread, sending the "headers" option's lines as request headers, and reports
 * prepared (a successful answer) or error on the main looper; start, pause and stop drive isPlaying.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnErrorListener onErrorListener;
    private String dataSource;
    private String headers = "";
    private volatile boolean released;
    private boolean playing;

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    /**
     * Options are dropped here, except the format headers string kept below. ijkplayer passes
     * every option to its native player.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
        if (category == OPT_CATEGORY_FORMAT && "headers".equals(name)) headers = value;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    /**
     * The surface is ignored, so nothing is drawn. ijkplayer renders video onto it.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        final String source = dataSource;
        new Thread(() -> {
            boolean ok;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) connection.setRequestProperty(line.substring(0, colon), line.substring(colon + 1));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                ok = code >= 200 && code < 300;
            } catch (Exception e) {
                ok = false;
            }
            final boolean prepared = ok;
            mainHandler.post(() -> {
                if (released) return;
                if (prepared && onPreparedListener != null) onPreparedListener.onPrepared(this);
                else if (!prepared && onErrorListener != null) onErrorListener.onError(this, 1, 0);
            });
        }).start();
    }

    @Override
    public void start() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        released = true;
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
