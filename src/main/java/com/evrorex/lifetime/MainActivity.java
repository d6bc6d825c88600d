/*
 * Opens a success dialog for the app-name subscription on creation. It implements the dialog's
 * callback interface by logging each call under the tag MainActivity, which the tests read back.
 * showOfferPopup is the only callback that opens another dialog: an offer for the given position,
 * under the tag offer.
 */
package com.evrorex.lifetime;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

/**
 * The example host: shows the purchase-success dialog for the app's subscription and logs what
 * the dialog reports.
 */
public class MainActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty second argument makes this a subscription success dialog, and the tag purchase
        // is what the tests look it up by.
        new CustomAlertDialog(getString(R.string.app_name), "", true, this).show(getSupportFragmentManager(), "purchase");
    }

    @Override
    public void onIssueSyncCompleted(boolean isError) {
        // The tests match these messages exactly, so changing their wording breaks the tests.
        Log.i(TAG, "onIssueSyncCompleted " + isError);
    }

    @Override
    public void onSubSyncCompleted(boolean isError) {
        Log.i(TAG, "onSubSyncCompleted " + isError);
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        Log.i(TAG, "onInternetConnected " + purchase);
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        Log.i(TAG, "onInternetNotConnected " + purchase);
    }

    @Override
    public void retryPayment() {
        Log.i(TAG, "retryPayment");
    }

    @Override
    public void showOfferPopup(int selPosition) {
        Log.i(TAG, "showOfferPopup " + selPosition);
        new CustomAlertDialog(getString(R.string.app_name), true, selPosition, this).show(getSupportFragmentManager(), "offer");
    }
}
