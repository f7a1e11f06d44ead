/*
 * Lets one app copy another app's player preferences, and one class plays both roles. The
 * requesting app calls syncGameData, which stores the callback and target package in static
 * fields. It then broadcasts an intent whose action is the target package name, addressed to this
 * class inside the target. In the target, onReceive sees its own package name as the action,
 * serializes its preferences file to JSON and broadcasts it back to the requester with the same
 * action. The requester matches that action against the stored target, writes the JSON into its
 * own file and fires the callback, so the reply only lands while those static fields are still set
 * in the same process.
 */
package ijdv.datasync.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncReceiver extends BroadcastReceiver {

    /**
     * Overwritten with this app's own package name on each onReceive; an action equal to it marks
     * an incoming request.
     */
    static String REQUEST_FROM_PKG = "";
    /**
     * Empty until syncGameData runs, so a reply is only handled after this process has sent a
     * request.
     */
    static String RESPONSE_TO_RECV_FROM_PKG = "";
    String KEY_REQUESTER_PKG = "requesterPkg";
    String KEY_DATA = "data";
    /**
     * Static so that the instance handling the reply can reach the callback given to the instance
     * that sent the request.
     */
    static DataSyncCallback mCallBack;
    /**
     * Both apps must host this class under this name, because requests and replies are addressed
     * to it explicitly.
     */
    String RECEIVER_CLASS_NAME = "ijdv.datasync.lib.DataSyncReceiver";

    static String TAG = "DataSyncReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        REQUEST_FROM_PKG = context.getPackageName();
        Log.d(TAG,"onReceive @" + REQUEST_FROM_PKG);
        Log.d(TAG,"action " + intent.getAction());
        if(REQUEST_FROM_PKG.equals(intent.getAction())){
            String data  = getSharedPreference(context);
            String requesterPkgName = intent.getStringExtra(KEY_REQUESTER_PKG);
            // The reply keeps the request action, which is the responder's package name, so the
            // requester's RESPONSE_TO_RECV_FROM_PKG check matches it.
            Intent respondToRequestIntent = new Intent(intent.getAction());
            respondToRequestIntent.setClassName(requesterPkgName,RECEIVER_CLASS_NAME);
            respondToRequestIntent.putExtra(KEY_DATA,data);
            context.sendBroadcast(respondToRequestIntent);
        }
        else if(RESPONSE_TO_RECV_FROM_PKG.equals(intent.getAction())){
            String data  = intent.getStringExtra(KEY_DATA);
            // The callback gets true and the raw string whether or not any entry was stored.
            setSharedPrefs(context,data);
            if(mCallBack != null){
                mCallBack.onDataSyncComplete(true,data);
            }
            else {
                Log.d(TAG,"callback is null @" + REQUEST_FROM_PKG);
            }
        }
    }

    // Requests the shared preferences of another package; the reply arrives in onReceive
    public void syncGameData(Context context, String toPackage, DataSyncCallback callback){
        mCallBack = callback;
        // The target package name doubles as the intent action.
        RESPONSE_TO_RECV_FROM_PKG = toPackage;
        String fromPkg = context.getPackageName();
        Intent getSharedPrefIntent = new Intent(RESPONSE_TO_RECV_FROM_PKG);
        getSharedPrefIntent.setClassName(toPackage,RECEIVER_CLASS_NAME); // package name / class name to receive the request
        getSharedPrefIntent.putExtra(KEY_REQUESTER_PKG, fromPkg);
        context.sendBroadcast(getSharedPrefIntent);
    }

    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which is the
            // false path.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG,e.toString());
            return false;
        }
    }

    String getSharedPreference(Context context) {
        // Both directions use a file named after the local package, so each side reads or writes
        // only its own "<package>.v2.playerprefs".
        String sharedPrefName = context.getPackageName() + ".v2.playerprefs";
       SharedPreferences prefs = context.getSharedPreferences(
                sharedPrefName, Context.MODE_PRIVATE);

        Map<String, ?> allEntries = prefs.getAll();
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            try {
                // For example, 3.0f is sent as [3.0] while 2.5f is sent as 2.5; an entry that
                // fails to serialize is logged and skipped.
                Object value = entry.getValue();
                // a whole float would travel as a JSON integer and be stored as int; in an array it stays a float
                obj.put(entry.getKey(), value instanceof Float && (Float) value % 1 == 0 ? new JSONArray().put(value) : value);
            }catch (JSONException e){
                Log.d(TAG,"JSONException: " + e.getMessage());
            }
        }

        return obj.toString();
    }

    void setSharedPrefs(Context context, String data){
        String sharedPrefName = context.getPackageName() + ".v2.playerprefs";
        SharedPreferences prefs = context.getSharedPreferences(
                sharedPrefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = prefs.edit();
        try {
            // Null or malformed data throws JSONException, so the catch is reached and nothing is
            // committed.
            JSONObject obj = new JSONObject(data);

            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = obj.get(key);
                // Longs are narrowed to int, so 4294967297 is stored as 1.
                if (value instanceof Integer || value instanceof Long) {
                    long intValue = ((Number) value).longValue();
                    Log.d(TAG,"integer: " + intValue);
                    prefEditor.putInt(key,(int)intValue);
                }
                else if (value instanceof Boolean) {
                    boolean boolValue = ((Boolean) value).booleanValue();
                    Log.d(TAG,"boolean: " + boolValue);
                    // Booleans are stored as ints 1 or 0, so a boolean preference comes back as an
                    // int.
                    prefEditor.putInt(key,boolValue ? 1 : 0);
                }
                else if (value instanceof Float || value instanceof Double || value instanceof JSONArray) {
                    // An array holds a whole float at index 0, so [3.0] is restored as 3.0f rather
                    // than int 3.
                    double floatValue = value instanceof JSONArray ? ((JSONArray) value).getDouble(0) : ((Number) value).doubleValue();
                    Log.d(TAG,"float: " + floatValue);
                    prefEditor.putFloat(key,(float)floatValue);
                }
                else if( JSONObject.NULL.equals(value)) {
                    // null values are skipped
                }
                else {
                    // Any other value, such as a string or nested object, is stored in its string
                    // form.
                    String stringValue = obj.getString(key);
                    Log.d(TAG,"string: " + stringValue);
                    prefEditor.putString(key,stringValue);
                }
            }
            // Reached only if every key was handled; an exception partway through leaves all
            // pending edits uncommitted.
            prefEditor.commit();
        }
        catch (JSONException e) {
        }
    }
}
