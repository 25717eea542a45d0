/*
 * Plays looping background music through a MediaPlayer and short cues through a SoundPool, both
 * fed with bytes read from a PlayerArchive, for a web page that calls the three
 * JavascriptInterface methods. Those methods check their input on the calling thread and then post
 * the real work to the main looper, which is also where focus changes are delivered. Nothing is
 * heard unless audible() holds: not closed, visible, enabled and holding audio focus. Because
 * visible starts false, resume() must run before any sound plays, and close() ends playback for
 * good.
 */
package dev.empress.smash;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class ArenaAudio {
    /**
     * Background thread whose looper serves the reads from the proxy file descriptors passed to
     * SoundPool.load; close() quits it.
     */
    private final HandlerThread decoder = new HandlerThread("Empress effects");
    private final Handler decoderHandler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlayerArchive archive;
    private final AudioManager manager;
    private final AudioFocusRequest focus;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private final SoundPool sounds;
    private final StorageManager storage;
    /**
     * Maps a resource path to its SoundPool sample id, so each file is loaded once and reused.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Maps a sample id to whether its load succeeded; an id with no entry is still loading.
     */
    private final Map<Integer, Boolean> loaded = new HashMap<>();
    /**
     * Holds the latest cue requested for each sample that is still loading; the load listener
     * plays it when loading finishes.
     */
    private final Map<Integer, Cue> pending = new HashMap<>();
    /**
     * Live stream ids in insertion order, so the first key is always the oldest when playCue trims
     * the map to 48 entries.
     */
    private final Map<Integer, Cue> streams = new LinkedHashMap<>();
    private float effectGain = 1f;
    private float voiceGain = 1f;
    /**
     * Maps a named channel to the stream now playing on it, so that a new cue on that channel can
     * stop the old one.
     */
    private final Map<String, Integer> channels = new HashMap<>();
    /**
     * desired is the track the page asked for and playing is the track loaded into player; when
     * they differ, syncPlayer rebuilds the player.
     */
    private String desired = "";
    private String playing = "";
    private float volume = 0.30f;
    /**
     * requested means a focus request is outstanding (granted or delayed), focused means focus is
     * held now, and duck scales all output by 0.22.
     */
    private boolean enabled = true, requested, focused, duck, visible, closed;
    private MediaPlayer player;
    /**
     * Set once the current player finishes prepareAsync; every call that needs a prepared player
     * checks it first.
     */
    private boolean ready;

    ArenaAudio(Activity activity, PlayerArchive archive) {
        this.archive = archive;
        storage = activity.getSystemService(StorageManager.class);
        decoder.start();
        decoderHandler = new Handler(decoder.getLooper());
        manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this::focusChange, main)
                .build();
        sounds = new SoundPool.Builder().setMaxStreams(15).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        // A failed load (nonzero status) is recorded as false, so later effect() calls neither
        // play nor queue that sample. The queued cue is removed in either case and plays only if
        // sound is allowed at this moment.
        sounds.setOnLoadCompleteListener((pool, id, status) -> {
            if (closed) return;
            loaded.put(id, status == 0);
            Cue cue = pending.remove(id);
            if (status == 0 && cue != null && audible()) playCue(id, cue);
        });
    }

    @JavascriptInterface
    public void music(String resource, double gain, boolean keep) {
        if (!valid(resource)) return;
        main.post(() -> {
            if (closed) return;
            desired = resource;
            // Clamped to [0,1], so 1.5 becomes 1 and -0.2 becomes 0.
            volume = (float) Math.max(0, Math.min(1, gain));
            // With keep false, focus is abandoned and everything is silenced, but desired is still
            // stored so a later call with keep true starts the new track.
            enabled = keep;
            if (keep) acquire();
            else suspend();
        });
    }

    @JavascriptInterface
    public void setMix(double effects, double voice) {
        main.post(() -> {
            if (closed) return;
            effectGain = (float) Math.max(0, Math.min(1, effects));
            voiceGain = (float) Math.max(0, Math.min(1, voice));
            // New gains are applied at once to the streams still tracked; for example, an
            // announcer cue at 0.8 with voice 0.5 plays at 0.4.
            for (Map.Entry<Integer, Cue> entry : streams.entrySet()) {
                float level = cueGain(entry.getValue());
                sounds.setVolume(entry.getKey(), level, level);
            }
        });
    }

    @JavascriptInterface
    public void effect(String resource, double gain, String channel) {
        if (!valid(resource) || channel == null) return;
        main.post(() -> {
            // Cues that arrive while sound is off are dropped, not queued.
            if (!audible()) return;
            Cue cue = new Cue(channel, (float) Math.max(0, Math.min(1, gain)));
            // An empty channel allows overlapping cues. A named channel stops its previous stream
            // and discards any queued cue for it, so only the newest cue on that channel sounds.
            if (!channel.isEmpty()) {
                Integer previous = channels.remove(channel);
                if (previous != null) sounds.stop(previous);
                pending.values().removeIf(item -> item.channel.equals(channel));
            }
            Integer id = ids.get(resource);
            if (id == null) {
                try {
                    byte[] data = archive.bytes(resource);
                    if (data == null) return;
                    AudioSource source = new AudioSource(data);
                    // The bytes are exposed through a read-only proxy descriptor whose reads run
                    // on the decoder thread, and the whole length is loaded starting at offset 0.
                    try (ParcelFileDescriptor descriptor = source.descriptor(storage, decoderHandler)) {
                        id = sounds.load(descriptor.getFileDescriptor(), 0, source.getSize(), 1);
                    }
                } catch (IOException error) {
                    Log.w("EmpressAudio", "Could not load sound effect", error);
                    return;
                }
                // SoundPool returns 0 when a load fails; nothing is cached in that case, so a
                // later call tries again.
                if (id == 0) return;
                ids.put(resource, id);
            }
            // A sample that loaded plays now. One still loading keeps only this newest cue. One
            // that failed (stored as false) is ignored.
            if (Boolean.TRUE.equals(loaded.get(id))) playCue(id, cue);
            else if (!loaded.containsKey(id)) pending.put(id, cue);
        });
    }

    void pause() {
        visible = false;
        suspend();
    }

    void resume() {
        visible = true;
        acquire();
    }

    void close() {
        pause();
        closed = true;
        sounds.release();
        releasePlayer();
        decoder.quitSafely();
    }

    /**
     * Focus is requested only while no request is outstanding. A delayed grant leaves focused
     * false but requested true, so the later AUDIOFOCUS_GAIN callback in focusChange is what makes
     * sound audible.
     */
    private void acquire() {
        if (closed || !visible || !enabled || desired.isEmpty()) return;
        if (!requested) {
            int result = manager.requestAudioFocus(focus);
            focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            requested = focused || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        syncPlayer();
    }

    private boolean audible() {
        return !closed && visible && enabled && focused;
    }

    private float cueGain(Cue cue) {
        // For example, gain 0.5 with effectGain 0.8 while ducked gives 0.5 × 0.8 × 0.22 = 0.088.
        return cue.gain * (cue.channel.equals("announcer") ? voiceGain : effectGain) * (duck ? 0.22f : 1f);
    }

    private void focusChange(int change) {
        // Callbacks are ignored after suspend(), because suspend clears requested.
        if (closed || !visible || !enabled || !requested) return;
        // A transient loss that allows ducking keeps sound on at reduced level, and any other loss
        // clears focused. A permanent loss also clears requested, so the next acquire() asks for
        // focus again.
        duck = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        focused = change == AudioManager.AUDIOFOCUS_GAIN || duck;
        if (change == AudioManager.AUDIOFOCUS_LOSS) requested = false;
        if (!focused) silenceEffects();
        syncPlayer();
    }

    private void playCue(int id, Cue cue) {
        float level = cueGain(cue);
        // Announcer cues get priority 3 and all other cues get 1, which SoundPool weighs when its
        // 15-stream limit is reached; each cue plays once at normal rate.
        int stream = sounds.play(id, level, level, cue.channel.equals("announcer") ? 3 : 1, 0, 1f);
        if (stream == 0) return;
        streams.put(stream, cue);
        // Entries are otherwise removed only by silenceEffects, so this cap keeps the map from
        // growing as streams finish on their own.
        if (streams.size() > 48) {
            Integer oldest = streams.keySet().iterator().next();
            sounds.stop(oldest);
            streams.remove(oldest);
        }
        if (!cue.channel.isEmpty()) channels.put(cue.channel, stream);
    }

    /**
     * Clearing playing makes syncPlayer build a fresh player the next time sound is audible.
     */
    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
        ready = false;
        playing = "";
    }

    private void silenceEffects() {
        for (Integer id : streams.keySet()) sounds.stop(id);
        streams.clear();
        channels.clear();
        pending.clear();
    }

    private void suspend() {
        // Resetting all three flags makes focusChange ignore callbacks until acquire() requests
        // focus again.
        if (requested) manager.abandonAudioFocusRequest(focus);
        duck = focused = requested = false;
        silenceEffects();
        syncPlayer();
    }

    private void syncPlayer() {
        // While sound is off, the prepared player is only paused, so it keeps its position. The
        // ready check keeps isPlaying from being called on an unprepared player.
        if (!audible()) {
            if (ready && player.isPlaying()) player.pause();
            return;
        }
        // The track changed, so the player is replaced. prepareAsync finishes later, and
        // onPrepared sets ready and calls back into syncPlayer to start playback.
        if (!playing.equals(desired)) {
            releasePlayer();
            player = new MediaPlayer();
            playing = desired;
            try {
                byte[] data = archive.bytes(playing);
                if (data == null) throw new IOException("Missing music");
                player.setAudioAttributes(attributes);
                player.setDataSource(new AudioSource(data));
                player.setLooping(true);
                player.setOnPreparedListener(prepared -> {
                    // The identity checks ignore callbacks from a player that has already been
                    // replaced.
                    if (prepared == player) {
                        ready = true;
                        syncPlayer();
                    }
                });
                player.setOnErrorListener((broken, what, extra) -> {
                    if (broken == player) releasePlayer();
                    Log.w("EmpressAudio", "Music decoder error " + what + "/" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // a completion listener.
                    return true;
                });
                player.prepareAsync();
            } catch (IOException | RuntimeException error) {
                releasePlayer();
                Log.w("EmpressAudio", "Could not open " + desired, error);
            }
        } else if (ready) {
            // The default volume of 0.30 becomes 0.066 while ducked.
            float level = volume * (duck ? 0.22f : 1f);
            player.setVolume(level, level);
            if (!player.isPlaying()) player.start();
        }
    }

    /**
     * Accepts only .ogg files in the five listed asset folders whose names use letters, digits,
     * underscore or hyphen, so no slash or dot sequence can reach the archive lookup.
     */
    private static boolean valid(String resource) {
        return resource != null && resource.matches(
                "assets/(audio|announcer|cry|essentials/music|essentials/sfx)/[a-zA-Z0-9_-]+\\.ogg");
    }

    /**
     * The channel and clamped gain of one requested effect, kept with its stream so cueGain can
     * recompute the level after a mix or duck change.
     */
    private static final class Cue {
        final String channel;
        final float gain;

        Cue(String channel, float gain) {
            this.channel = channel;
            this.gain = gain;
        }
    }
}
