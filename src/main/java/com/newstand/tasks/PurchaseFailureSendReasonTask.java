/*
 * Posts a cancellation reason as a form-encoded body to the address passed to execute, with
 * purchase_failure_reason appended. The body also carries the purchase type, product id, device
 * id, and the user's id and email. The request runs in doInBackground. A failure is only logged
 * and the task returns nothing, so the caller never learns whether the reason arrived.
 */
package com.newstand.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.newstand.model.UserDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends why a purchase was cancelled to the app's server, whose address is given to execute.
 */
public class PurchaseFailureSendReasonTask extends AsyncTask<String, Void, Void> {

    private final String reason, purchaseType, sku, androidId;
    private final UserDetails userDetails;

    public PurchaseFailureSendReasonTask(String reason, String purchaseType, String sku, String androidId, UserDetails userDetails) {
        this.reason = reason;
        this.purchaseType = purchaseType;
        this.sku = sku;
        this.androidId = androidId;
        this.userDetails = userDetails;
    }

    @Override
    protected Void doInBackground(String... serverUrl) {
        // Uri.Builder percent-encodes each value and joins the pairs with &, so a reason
        // containing & or = cannot split into extra fields.
        String body = new Uri.Builder()
                .appendQueryParameter("reason", reason)
                .appendQueryParameter("purchase_type", purchaseType)
                .appendQueryParameter("sku", sku)
                .appendQueryParameter("device_id", androidId)
                .appendQueryParameter("user_id", userDetails.getUserID())
                .appendQueryParameter("email", userDetails.getUsrEmail())
                .build().getEncodedQuery();
        try {
            // The path is appended without a separator, so the address given to execute must
            // already end with one; execute must also be given at least one address.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl[0] + "purchase_failure_reason").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code waits for the server's answer; the response body is never
            // read.
            Log.d("SendReason", "Server answered " + connection.getResponseCode());
        } catch (IOException e) {
            Log.e("SendReason", "Reason not sent", e);
        }
        return null;
    }
}
