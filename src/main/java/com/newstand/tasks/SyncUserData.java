/*
 * Builds a sync request for one magazine and one purchase kind, then reads the server's answer on
 * a background thread. Each answer line is stored as a purchase through DbHelper, and success is
 * reported on the main thread. The two public start methods differ only in the kind string, and
 * that same string picks which listener callback runs. The DbHelper must already be opened,
 * because getUserDetails and savePurchase both use its database.
 */
package com.newstand.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evrorex.lifetime.R;
import com.newstand.db.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the user's purchases of one magazine from the app's server and stores them.
 */
public class SyncUserData {

    /**
     * Only success is reported; a failed sync calls neither method, so a caller waiting for one of
     * these hears nothing.
     */
    public interface ISyncUserPurchase {
        void onSingleIssueSyncSuccess();

        void onSubscriptionSyncSuccess();
    }

    private final Context context;
    private final ISyncUserPurchase listener;
    private final DbHelper dbHelper;
    private final String magazineId;

    public SyncUserData(Context context, ISyncUserPurchase listener, DbHelper dbHelper, String magazineId, boolean isSubscriptionSelected) {
        this.context = context;
        this.listener = listener;
        this.dbHelper = dbHelper;
        this.magazineId = magazineId;
    }

    public void starSyncingSubscriptions() {
        sync("subscription");
    }

    public void starSyncingSingleIssue() {
        sync("issue");
    }

    /**
     * Asks by the user id, or by the device id for a guest. On success the matching callback runs
     * on the main thread; on failure none does.
     */
    private void sync(final String type) {
        String userId = dbHelper.getUserDetails().getUserID();
        // Magazine 21024, kind issue and user 7, for example, give the server_url string followed
        // by sync?magazine_id=21024&type=issue&user_id=7.
        Uri.Builder request = Uri.parse(context.getString(R.string.server_url) + "sync").buildUpon()
                .appendQueryParameter("magazine_id", magazineId)
                .appendQueryParameter("type", type);
        if (TextUtils.isEmpty(userId)) {
            request.appendQueryParameter("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } else {
            request.appendQueryParameter("user_id", userId);
        }
        final String url = request.build().toString();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Each line of the answer is one purchase: its id, a tab, its title.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Splitting into at most two parts keeps any further tabs inside the
                        // title, and lines without a tab are skipped; a line of 5501, a tab, then
                        // March 2026 stores item 5501 with title March 2026.
                        String[] item = line.split("\t", 2);
                        if (item.length == 2) {
                            dbHelper.savePurchase(magazineId, type, item[0], item[1]);
                        }
                    }
                    // If reading fails partway through, the rows already saved stay stored, but
                    // the sync still counts as failed.
                    return true;
                } catch (IOException e) {
                    Log.e("SyncUserData", "Sync failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                if (!synced) {
                    return;
                }
                // Any kind other than subscription, issue included, reports a single-issue
                // success.
                if (type.equals("subscription")) {
                    listener.onSubscriptionSyncSuccess();
                } else {
                    listener.onSingleIssueSyncSuccess();
                }
            }
        }.execute();
    }
}
