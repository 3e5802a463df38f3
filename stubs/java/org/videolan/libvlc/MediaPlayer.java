/*
 * Stand-in for LibVLC's org.videolan.libvlc.MediaPlayer, whose native player can't run on the JVM.
 * It decodes and draws nothing but keeps a player's state: play opens the media (an error when it
 * can't be opened) with one video and one audio track and a fixed length, time runs on the main
 * looper at the set rate while playing and ends at the length, and addSlave adds subtitle (type 0)
 * or audio (type 1) tracks. Calls change the state at once; the events that LibVLC sends for them
 * are posted to the main thread, as LibVLC delivers them, and go to the listener set at delivery.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    public enum ScaleType { SURFACE_BEST_FIT }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        public final int type;
        private final long arg1;
        private final long arg2;
        private final float argf;

        Event(int type, long arg1, long arg2, float argf) {
            this.type = type;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.argf = argf;
        }

        public long getTimeChanged() { return arg1; }
        public long getLengthChanged() { return arg1; }
        public int getEsChangedType() { return (int) arg1; }
        public int getEsChangedID() { return (int) arg2; }
        public float getBuffering() { return argf; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** Length of every media: nothing is decoded, so none can be read from the source. */
    static final long LENGTH_MS = 600_000L;
    private static final long TICK_MS = 250L;
    // Track types as LibVLC numbers them.
    private static final int AUDIO = 0, VIDEO = 1, TEXT = 2;
    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, ENDED = 3, ERROR = 4, STOPPED = 5;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Media media;
    private int state = IDLE;
    private long time;
    private float rate = 1f;
    private int nextId;
    private final List<TrackDescription> audio = new ArrayList<>();
    private final List<TrackDescription> spu = new ArrayList<>();
    private int audioId = -1;
    private int spuId = -1;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Draws nothing, so there is no surface to attach, detach or scale. */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void setMedia(IMedia media) {
        closeInput();
        this.media = (Media) media;
        state = IDLE;
    }

    public void play() {
        if (state == PAUSED) {
            state = PLAYING;
            emit(Event.Playing, 0, 0);
            main.postDelayed(tick, TICK_MS);
            return;
        }
        if (state == PLAYING || media == null) return;
        emit(Event.Opening, 0, 0);
        if (!media.canOpen()) {
            state = ERROR;
            emit(Event.EncounteredError, 0, 0);
            return;
        }
        state = PLAYING;
        time = Math.min(media.startTime, LENGTH_MS);
        nextId = 0;
        main.post(() -> deliver(new Event(Event.Buffering, 0, 0, 100f)));
        emit(Event.ESAdded, VIDEO, nextId++);
        addTrack(audio, AUDIO, true);
        emit(Event.ESSelected, VIDEO, 0);
        emit(Event.LengthChanged, LENGTH_MS, 0);
        emit(Event.Playing, 0, 0);
        emit(Event.TimeChanged, time, 0);
        main.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state != PLAYING) return;
        state = PAUSED;
        main.removeCallbacks(tick);
        emit(Event.Paused, 0, 0);
    }

    public void stop() {
        if (state == IDLE || state == STOPPED) return;
        closeInput();
        state = STOPPED;
        emit(Event.Stopped, 0, 0);
    }

    public void release() {
        closeInput();
        listener = null;
        media = null;
        state = IDLE;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public long setTime(long time, boolean fast) {
        if (!hasInput()) return -1;
        this.time = Math.max(0, Math.min(time, LENGTH_MS));
        emit(Event.TimeChanged, this.time, 0);
        return 0;
    }

    public TrackDescription[] getSpuTracks() {
        return describe(spu);
    }

    public TrackDescription[] getAudioTracks() {
        return describe(audio);
    }

    public int getSpuTrack() {
        return spuId;
    }

    public int getAudioTrack() {
        return audioId;
    }

    public boolean setSpuTrack(int id) {
        return select(spu, TEXT, id);
    }

    public boolean setAudioTrack(int id) {
        return select(audio, AUDIO, id);
    }

    /** Type 0 adds a subtitle track, type 1 an audio track, when the slave's source opens. */
    public boolean addSlave(int type, Uri uri, boolean select) {
        if (!hasInput() || type > 1) return false;
        if (new Media(null, uri).canOpen()) {
            addTrack(type == 0 ? spu : audio, type == 0 ? TEXT : AUDIO, select);
        }
        return true;
    }

    private boolean hasInput() {
        return state == PLAYING || state == PAUSED;
    }

    private void addTrack(List<TrackDescription> tracks, int type, boolean select) {
        int id = nextId++;
        tracks.add(new TrackDescription(id, "Track " + (tracks.size() + 1)));
        emit(Event.ESAdded, type, id);
        if (select) select(tracks, type, id);
    }

    private boolean select(List<TrackDescription> tracks, int type, int id) {
        if (!hasInput()) return false;
        boolean known = id == -1;
        for (TrackDescription t : tracks) known |= t.id == id;
        if (!known) return false;
        if (type == TEXT) spuId = id; else audioId = id;
        emit(Event.ESSelected, type, id);
        return true;
    }

    /** LibVLC's list: the "Disable" entry (id -1) and the tracks, or null without an input. */
    private TrackDescription[] describe(List<TrackDescription> tracks) {
        if (!hasInput()) return null;
        List<TrackDescription> out = new ArrayList<>();
        out.add(new TrackDescription(-1, "Disable"));
        out.addAll(tracks);
        return out.toArray(new TrackDescription[0]);
    }

    private void closeInput() {
        main.removeCallbacks(tick);
        if (!hasInput()) return;
        emit(Event.ESDeleted, VIDEO, 0);
        for (TrackDescription t : audio) emit(Event.ESDeleted, AUDIO, t.id);
        for (TrackDescription t : spu) emit(Event.ESDeleted, TEXT, t.id);
        audio.clear();
        spu.clear();
        audioId = -1;
        spuId = -1;
    }

    private void tick() {
        time += (long) (TICK_MS * rate);
        if (time < LENGTH_MS) {
            emit(Event.TimeChanged, time, 0);
            main.postDelayed(tick, TICK_MS);
            return;
        }
        time = LENGTH_MS;
        closeInput();
        state = ENDED;
        emit(Event.EndReached, 0, 0);
    }

    private void emit(int type, long arg1, long arg2) {
        Event e = new Event(type, arg1, arg2, 0f);
        main.post(() -> deliver(e));
    }

    private void deliver(Event e) {
        if (listener != null) listener.onEvent(e);
    }
}
