/*
 * Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java, served by no registry
 * here): only the members that PlayerManager uses.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
