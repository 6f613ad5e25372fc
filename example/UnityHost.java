/*
 * The example: plays the host's part, as Unity would. Under Robolectric it starts the server
 * stand-in, makes an Activity Unity's current one, and runs a script, one JSON array a line:
 *   ["LeaderboardPlugin","loadLeaderboards","Receiver","g1",1,10]  calls getInstance().loadLeaderboards(...)
 *   an argument "$returned" stands for what the call before returned (an image key, say);
 *   ["wait",ms]  moves the clock on;  ["close"]  closes the dialog on screen, as the back key would;
 *   ["page"]  prints what the stand-in answers to the page the dialog on screen loaded;
 *   ["send","to_user_id=2&send=1"]  posts that form to the page's path and prints the answer.
 * Run: mvn -q test -Dtest=UnityHost -Dscript=example/sample.jsonl
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import net.talveren.asdk.unity.PostingWebViewShadow;
import net.talveren.asdk.unity.UnityTestCase;
import net.talveren.server.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    private final Gson gson = new Gson();
    private Object returned;

    @Test
    public void run() throws Exception {
        PlatformServer.start();
        // The plugins reach their Activity through UnityPlayer.currentActivity, so it is set
        // before any script line runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
            // Only a "#" in the very first column marks a comment; an indented "#" line is parsed
            // as JSON.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            JsonArray call = JsonParser.parseString(line).getAsJsonArray();
            String name = call.get(0).getAsString();
            if (name.equals("wait")) {
                // Advances the main looper's clock and runs the messages that fall due; no real
                // time passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.get(1).getAsLong()));
            } else if (name.equals("close")) {
                // Goes through the dialog's own back handling, so whatever it does on cancel runs
                // as with the back key.
                ShadowDialog.getLatestDialog().onBackPressed();
            } else if (name.equals("page") || name.equals("send")) {
                String url = UnityTestCase.shownUrl();
                // "send" posts its own form. "page" replays the WebView's load: its post data, or
                // null for a plain load, which fetch turns into a GET.
                byte[] post = name.equals("send") ? call.get(1).getAsString().getBytes(StandardCharsets.UTF_8)
                        : ((PostingWebViewShadow) Shadow.extract(UnityTestCase.shownPage())).postData;
                // The query string is cut off for "send", so ".../page?a=1" posts to ".../page".
                fetch(name.equals("send") ? url.replaceAll("\\?.*", "") : url, post);
            } else {
                // The first element names a class in net.talveren.asdk.unity, e.g.
                // "LeaderboardPlugin" gives net.talveren.asdk.unity.LeaderboardPlugin.
                Object result = invoke(Class.forName("net.talveren.asdk.unity." + name), call);
                // Set on every plugin call, even to null, so "$returned" means the latest plugin
                // call. Lines such as "wait" or "page" leave it as it was.
                returned = result;
                if (result != null) {
                    System.out.println("returned " + (result instanceof byte[] ? ((byte[]) result).length + " bytes" : result));
                }
            }
            // Runs after every line, so callbacks and messages to Unity print before the next line
            // is echoed.
            settle();
        }
    }

    /** Prints the status and the page, as the WebView would get them (a GET, or a form POST). */
    private void fetch(String url, byte[] post) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // setDoOutput turns the connection's default GET into a POST.
            http.getOutputStream().write(post);
        }
        int status = http.getResponseCode();
        // From 400 upward, getInputStream throws, so the body is read from the error stream.
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        System.out.println("page " + status + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private Object invoke(Class<?> plugin, JsonArray call) throws Exception {
        Object instance = plugin.getMethod("getInstance").invoke(null);
        for (Method method : plugin.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // Methods match on name and argument count only, and the first match wins.
            // ["LeaderboardPlugin","loadLeaderboards","Receiver","g1",1,10] looks for four
            // parameters.
            if (method.getName().equals(call.get(1).getAsString()) && types.length == call.size() - 2) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(call.get(i + 2), types[i]);
                }
                return method.invoke(instance, args);
            }
        }
        throw new NoSuchMethodException(call.toString());
    }

    private Object convert(JsonElement value, Class<?> type) throws Exception {
        // Checked before the parameter type, so the earlier result can stand for any parameter; it
        // is passed through unconverted.
        if (value.isJsonPrimitive() && value.getAsString().equals("$returned")) {
            return returned;
        }
        if (type == Bitmap.class) {
            // A Bitmap argument is written as {"width":w,"height":h} and filled with one opaque
            // colour.
            JsonObject size = value.getAsJsonObject();
            Bitmap bitmap = Bitmap.createBitmap(size.get("width").getAsInt(), size.get("height").getAsInt(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            return bitmap;
        }
        if (type == JSONObject.class) {
            // An org.json JSONObject is rebuilt from the element's JSON text rather than through
            // Gson.
            return new JSONObject(value.toString());
        }
        // Everything else goes through Gson into the parameter type, e.g. 10 into an int.
        return gson.fromJson(value, type);
    }

    /** Idles the main looper until no message has come for half a second. */
    private void settle() throws InterruptedException {
        // Starts at -1, so the first pass counts as a change and starts the quiet period.
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        // Measured in wall time. The loop ends 500 ms after the message count last changed, so
        // every line costs at least half a second.
        while (System.currentTimeMillis() - quietSince < 500) {
            shadowOf(Looper.getMainLooper()).idle();
            if (UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
    }
}
