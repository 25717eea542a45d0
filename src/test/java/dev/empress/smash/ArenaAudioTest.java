/*
 * Drives the EmpressAudio interface that BattleHall puts on its WebView through its music, effect
 * and setMix calls, and through audio focus changes and the activity's pause and resume. Each test
 * builds a fresh activity, takes the interface from the WebView's shadow, and reads its private
 * player and sounds fields by reflection to see what the MediaPlayer and SoundPool were told.
 * Sample loads are reported through the main looper, so the helpers idle it before anything is
 * checked. Playbacks are found by hashing an asset's bytes the same way DescriptorSoundPoolShadow
 * names them.
 */
package dev.empress.smash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import dev.empress.smash.host.DescriptorSoundPoolShadow;
import dev.empress.smash.host.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArenaAudioTest {
    private static final String MUSIC = "assets/essentials/music/theme.ogg";
    private static final String HIT = "assets/essentials/sfx/hit.ogg";
    private static final String KO = "assets/announcer/ko.ogg";

    private ActivityController<BattleHall> controller;
    private ArenaAudio audio;
    private AudioManager manager;

    @Before
    public void start() {
        // The host's part: Robolectric's MediaPlayer plays any source as two seconds of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // setup() takes the activity through creation to resumed and visible, so the WebView and
        // its interfaces exist before the lookup below.
        controller = Robolectric.buildActivity(BattleHall.class).setup();
        // getJavascriptInterface gives null for an unregistered name, and casting null passes, so
        // a missing interface would only fail later with a NullPointerException.
        audio = (ArenaAudio) shadowOf(Start.web(controller.get())).getJavascriptInterface("EmpressAudio");
        manager = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static void idle() {
        // DescriptorSoundPoolShadow posts each load report to the main looper, so no effect can
        // play until this runs what is queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer music() {
        // Starts the theme at gain 0.3 with looping on and returns the MediaPlayer held in the
        // player field; tests that need audio to be audible begin here.
        audio.music(MUSIC, 0.3, true);
        idle();
        return ReflectionHelpers.getField(audio, "player");
    }

    private List<ShadowSoundPool.Playback> played(String asset) throws IOException {
        SoundPool pool = ReflectionHelpers.getField(audio, "sounds");
        // Reads the asset from src/main/player, the folder the pack is built from, and hashes it
        // into the name under which the shadow recorded its playbacks; two assets with identical
        // bytes would share one list.
        byte[] sample = Files.readAllBytes(Paths.get("src/main/player", asset));
        return shadowOf(pool).getPathPlaybacks(DescriptorSoundPoolShadow.sample(sample));
    }

    private void focus(int change) {
        // Calls the listener of the last focus request directly, as the system would when focus
        // changes.
        shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(change);
    }

    @Test
    public void musicLoopsAtItsGainAndKeepFalsePausesIt() {
        MediaPlayer player = music();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // With no mix set, the left volume is the gain as passed: 0.3.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6);
        audio.music(MUSIC, 0.3, false);
        idle();
        assertFalse(player.isPlaying());
        // Pausing with keep false also abandons the same focus request that starting the music
        // made.
        assertEquals(shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(manager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void effectPlaysAtGainTimesTheEffectsMix() throws IOException {
        music();
        // The first argument scales effects: gain 0.8 times mix 0.5 gives the 0.4 checked below.
        audio.setMix(0.5, 1);
        audio.effect(HIT, 0.8, "");
        idle();
        assertEquals(1, played(HIT).size());
        assertEquals(0.4f, played(HIT).get(0).leftVolume, 1e-6);
    }

    @Test
    public void mixSetsLaterCuesAndTheAnnouncerTakesTheVoiceMix() throws IOException {
        music();
        audio.effect(HIT, 1, "");
        idle();
        audio.setMix(0.5, 0.25);
        audio.effect(HIT, 1, "");
        audio.effect(KO, 1, "announcer");
        idle();
        // The hit played before setMix keeps volume 1, so a new mix only reaches later cues: the
        // second hit gets 1 × 0.5, and KO on the announcer channel takes the second argument, 1 ×
        // 0.25, with priority 3.
        assertEquals(1f, played(HIT).get(0).leftVolume, 1e-6);
        assertEquals(0.5f, played(HIT).get(1).leftVolume, 1e-6);
        assertEquals(0.25f, played(KO).get(0).leftVolume, 1e-6);
        assertEquals(3, played(KO).get(0).priority);
    }

    @Test
    public void focusLossSilencesDuckingLowersAndRegainingResumes() throws IOException {
        MediaPlayer player = music();
        // A transient loss pauses the music, and an effect asked for during it never plays, even
        // after idling.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        audio.effect(HIT, 1, "");
        idle();
        assertTrue(played(HIT).isEmpty());
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
        // Ducking resumes the music at 22% of its gain: 0.3 × 0.22 = 0.066.
        assertEquals(0.3f * 0.22f, shadowOf(player).getLeftVolume(), 1e-6);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6);
    }

    @Test
    public void pauseAndResumeFollowTheActivity() {
        MediaPlayer player = music();
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void pathsOutsideTheFiveFoldersChangeNothing() throws IOException {
        MediaPlayer player = music();
        // None of these paths is accepted, including one that would resolve to the theme through a
        // .. segment.
        for (String path : new String[] {"assets/sounds/theme.ogg", "assets/audio/a.b.ogg", "assets/audio/a/b.ogg",
                "assets/essentials/music/../music/theme.ogg"}) {
            audio.music(path, 1, false);
            audio.effect(path, 1, "");
        }
        idle();
        assertTrue(player.isPlaying());
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 1e-6);
        // The same object, so no rejected call built a new player.
        assertEquals(player, ReflectionHelpers.getField(audio, "player"));
    }

    @Test
    public void aNamedChannelCutsItsPreviousCueAndAnEmptyOneCutsNothing() throws IOException {
        music();
        // Both samples are still loading when the second cue arrives.
        audio.effect(HIT, 1, "fighter");
        audio.effect(KO, 1, "fighter");
        idle();
        // The second cue on channel fighter cut the first before its load completed, so only KO
        // played.
        assertTrue(played(HIT).isEmpty());
        assertEquals(1, played(KO).size());
        // With an empty channel neither cue cuts the other: the theme plays as an effect and KO
        // plays a second time.
        audio.effect(MUSIC, 1, "");
        audio.effect(KO, 1, "");
        idle();
        assertEquals(1, played(MUSIC).size());
        assertEquals(2, played(KO).size());
    }

    @Test
    public void effectsAskedForWhileInaudibleAreDropped() throws IOException {
        // Nothing is audible yet, so this hit is dropped, not queued: it still has not played
        // after music() idles.
        audio.effect(HIT, 1, "");
        music();
        assertTrue(played(HIT).isEmpty());
        // keep false pauses the music, and an effect asked for after that is dropped as well.
        audio.music(MUSIC, 0.3, false);
        audio.effect(HIT, 1, "");
        idle();
        assertTrue(played(HIT).isEmpty());
    }
}
