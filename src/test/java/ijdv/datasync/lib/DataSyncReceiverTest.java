/*
 * Robolectric tests drive DataSyncReceiver through fake app contexts. app() wraps the test
 * application but reports a chosen package name, and it turns each sendBroadcast into a direct
 * onReceive call on a new receiver, so a request and its reply finish before the calling method
 * returns. prefs() opens each package's own store, which the tests use to seed one game's data and
 * check what arrives in another's.
 */
package ijdv.datasync.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSyncReceiverTest {

    // An installed app; Android's part: each broadcast goes to a new receiver in the package it names
    Context app(String pkg) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return pkg; }
            @Override public void sendBroadcast(Intent intent) {
                // The intent needs an explicit component, or getComponent() returns null and this
                // throws. Because a new receiver handles every broadcast, any state that links a
                // request to its reply lives in static fields.
                new DataSyncReceiver().onReceive(app(intent.getComponent().getPackageName()), intent);
            }
        };
    }

    SharedPreferences prefs(String pkg) {
        // Every wrapper delegates to the same test application, so the stores for game.a and
        // game.b sit side by side.
        return app(pkg).getSharedPreferences(pkg + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void syncsAnotherGamesData() throws Exception {
        prefs("game.b").edit().putInt("level", 7).putString("name", "Ann").putFloat("volume", 0.5f).putFloat("speed", 2f).commit();
        // A key present only in game.a must survive, which shows the sync merges entries rather
        // than replacing the store.
        prefs("game.a").edit().putString("own", "kept").commit();
        Object[] got = new Object[2];
        new DataSyncReceiver().syncGameData(app("game.a"), "game.b", (success, message) -> {
            got[0] = success;
            got[1] = message;
        });
        SharedPreferences a = prefs("game.a");
        assertEquals(7, a.getInt("level", 0));
        assertEquals("Ann", a.getString("name", null));
        assertEquals(0.5f, a.getFloat("volume", 0), 0);
        assertEquals(2f, a.getFloat("speed", 0), 0);
        assertEquals("kept", a.getString("own", null));
        assertEquals(true, got[0]);
        assertEquals(7, new JSONObject((String) got[1]).getInt("level"));
    }

    @Test
    public void storesReplyByTypeWithoutCallback() {
        // Setting the statics directly fakes a pending request to game.b that has no callback; the
        // reply's action must match that package.
        DataSyncReceiver.RESPONSE_TO_RECV_FROM_PKG = "game.b";
        DataSyncReceiver.mCallBack = null;
        Intent reply = new Intent("game.b").putExtra("data",
                "{\"i\":3,\"l\":5000000000,\"t\":true,\"f\":false,\"d\":1.5,\"n\":null,\"s\":\"x\"}");
        new DataSyncReceiver().onReceive(app("game.a"), reply);
        SharedPreferences a = prefs("game.a");
        assertEquals(3, a.getInt("i", 0));
        // The long is narrowed to an int, so 5000000000 becomes 705032704.
        assertEquals((int) 5000000000L, a.getInt("l", 0));
        // Booleans are stored as ints 1 and 0, a double as a float, and a JSON null is left out.
        assertEquals(1, a.getInt("t", -1));
        assertEquals(0, a.getInt("f", -1));
        assertEquals(1.5f, a.getFloat("d", 0), 0);
        assertFalse(a.contains("n"));
        assertEquals("x", a.getString("s", null));
    }

    @Test
    public void isAppInstalledAsksPackageManager() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "game.b";
        // Only game.b is registered with the shadow package manager; game.none never is.
        shadowOf(context.getPackageManager()).installPackage(info);
        assertTrue(new DataSyncReceiver().isAppInstalled(context, "game.b"));
        assertFalse(new DataSyncReceiver().isAppInstalled(context, "game.none"));
    }
}
