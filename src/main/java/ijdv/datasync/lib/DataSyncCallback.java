/*
 * Callers pass this to syncGameData; it then receives true and the received JSON string.
 */
package ijdv.datasync.lib;

/**
 * Callback invoked once data received from another package has been stored.
 */
public interface DataSyncCallback {
    void onDataSyncComplete(boolean success, String message);
}
