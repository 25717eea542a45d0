/*
 * Drives the EmpressGame interface, whose request(path, body) call takes and returns JSON strings,
 * through its match, profile and circuit routes, and its community materials export. Failures come
 * back as an object with an error field rather than as exceptions. Match tests run a fixed duel of
 * ember and tide on dojo: /match/new gives a token, which is then stepped with numbered batches of
 * per-frame input pairs. The export tests answer the document picker with a chosen URI and wait
 * for the toast the save posts.
 */
package dev.empress.smash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import dev.empress.smash.host.Start;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    private static final String DUEL = "{\"fighters\":[\"ember\",\"tide\"],\"stage\":\"dojo\"}";
    private final ActivityController<BattleHall> controller = Robolectric.buildActivity(BattleHall.class).setup();
    private final BattleHall hall = controller.get();
    private final GameBridge game = (GameBridge) shadowOf(Start.web(hall)).getJavascriptInterface("EmpressGame");

    @After
    public void destroy() {
        controller.destroy();
    }

    private String token() throws Exception {
        // Each /match/new gives a new token, and matchRules shows that it expires any earlier one.
        return new JSONObject(game.request("/match/new", DUEL)).getString("token");
    }

    /**
     * sequence numbers batches from 1, since is the frame the caller has already reached, and
     * frames holds one pair of input bit masks per frame, side 0 first.
     */
    private JSONObject step(String token, int sequence, int since, String frames) throws Exception {
        JSONObject request = new JSONObject().put("token", token).put("sequence", sequence).put("since", since)
                .put("frames", new JSONArray(frames));
        return new JSONObject(game.request("/match/step", request.toString()));
    }

    private static String frames(int count, String frame) {
        // frames(3, "[2,1]") gives "[[2,1],[2,1],[2,1]]".
        return "[" + String.join(",", Collections.nCopies(count, frame)) + "]";
    }

    @Test
    public void matchBeginsStepsAndEnds() throws Exception {
        String token = token();
        // Both walk toward each other (bits 2 and 1) for ten frames.
        JSONObject snapshot = step(token, 1, 0, frames(10, "[2,1]"));
        assertEquals(10, snapshot.getInt("frame"));
        assertEquals(-20, snapshot.getJSONArray("fighters").getJSONObject(0).getInt("x"));
        assertEquals(20, snapshot.getJSONArray("fighters").getJSONObject(1).getInt("x"));
        // Four more bring them within reach, and an attack (bit 4) hits side 1.
        snapshot = step(token, 2, 10, "[[2,1],[2,1],[2,1],[2,1],[4,0]]");
        assertEquals(12, snapshot.getJSONArray("fighters").getJSONObject(1).getDouble("damage"), 0);
        assertEquals("{\"type\":\"hit\",\"side\":1,\"frame\":15}", snapshot.getJSONArray("events").getJSONObject(0).toString());
        // /match/end answers an empty object, and the token cannot be stepped after it.
        assertEquals("{}", game.request("/match/end", new JSONObject().put("token", token).toString()));
        assertEquals("Match expired", step(token, 3, 15, "[]").getString("error"));
    }

    @Test
    public void matchRules() throws Exception {
        String token = token();
        String unknown = game.request("/match/new", "{\"fighters\":[\"ember\",\"nobody\"],\"stage\":\"dojo\"}");
        assertEquals("Unknown fighter or stage", new JSONObject(unknown).getString("error"));
        JSONObject first = step(token, 1, 0, "[[2,0]]");
        // Resending batch 1 with the same since gives the same snapshot, so a repeat is answered
        // again, not applied twice.
        assertEquals(first.toString(), step(token, 1, 0, "[[2,0]]").toString());
        // Skipping from batch 1 to 3 is refused.
        assertEquals("Invalid frame sequence", step(token, 3, 1, "[[2,0]]").getString("error"));
        // Ten frames in a batch are accepted, eleven are refused.
        assertEquals("Invalid frame batch", step(token, 2, 1, frames(11, "[2,0]")).getString("error"));
        // Batch 2 still applies after the refusals, moving from frame 1 to 2, so refused requests
        // left the match untouched.
        assertEquals(2, step(token, 2, 1, "[[2,0]]").getInt("frame"));
        // Starting another match expires the first token.
        token();
        assertEquals("Match expired", step(token, 3, 2, "[[2,0]]").getString("error"));
    }

    @Test
    public void profileIsSavedAndReadBack() throws Exception {
        // Before any save, read answers the JSON literal null.
        assertEquals("null", game.request("/profile/read", ""));
        String profile = "{\"version\":1,\"revision\":1,\"wins\":1}";
        // base is the revision the caller last saw; saving revision 1 from base 0 is accepted.
        assertEquals("{}", game.request("/profile/save", "{\"base\":0,\"profile\":" + profile + "}"));
        assertEquals(profile, game.request("/profile/read", ""));
    }

    @Test
    public void profileRevisionRulesAndUnknownRequests() throws Exception {
        String profile = "{\"version\":1,\"revision\":1,\"wins\":1}";
        game.request("/profile/save", "{\"base\":0,\"profile\":" + profile + "}");
        // A second save from base 0 is stale: nothing is stored, and the answer carries the
        // current profile.
        assertEquals("{\"current\":" + profile + "}",
                game.request("/profile/save", "{\"base\":0,\"profile\":{\"version\":1,\"revision\":1,\"wins\":2}}"));
        // base 1 is current, yet revision 3 is refused, and the stored profile keeps wins 1.
        assertEquals("Invalid player revision", new JSONObject(game.request("/profile/save",
                "{\"base\":1,\"profile\":{\"version\":1,\"revision\":3,\"wins\":2}}")).getString("error"));
        assertEquals(profile, game.request("/profile/read", ""));
        assertEquals("Unknown request", new JSONObject(game.request("/shop/buy", "{}")).getString("error"));
    }

    @Test
    public void campaignIsSavedReadAndCleared() {
        assertEquals("{}", game.request("/circuit/save", "{\"result\":\"win\"}"));
        assertEquals("{\"result\":\"win\"}", game.request("/circuit/read", ""));
        // Saving the literal null clears the circuit, and read then answers null.
        assertEquals("{}", game.request("/circuit/save", "null"));
        assertEquals("null", game.request("/circuit/read", ""));
    }

    private String export(Uri destination) throws InterruptedException {
        // Opens a create-document picker for a zip, answers it with destination, and returns the
        // toast that reports the result.
        game.saveCommunityMaterials();
        ShadowActivity.IntentForResult picker = shadowOf(hall).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/zip", picker.intent.getType());
        shadowOf(hall).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
        // The file is written on its own thread, which posts the toast back to the main looper.
        for (int wait = 0; wait < 100 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void communityMaterialsAreSavedToThePickedFile() throws Exception {
        Uri destination = Uri.parse("content://documents/materials.zip");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The shadow content resolver sends writes to this URI into the in-memory stream.
        shadowOf(hall.getContentResolver()).registerOutputStream(destination, file);
        assertEquals("Community materials saved.", export(destination));
        // The saved file must be byte for byte the zip under src/main/player/assets.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/player/assets/community-materials.zip")), file.toByteArray());
    }

    @Test
    public void anUnopenableDestinationSaysSo() throws Exception {
        // No output stream is registered for this URI, and the export reports that it could not
        // save.
        assertEquals("Could not save community materials.", export(Uri.parse("content://nowhere/materials.zip")));
    }
}
