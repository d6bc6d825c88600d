/*
 * Shows the result of a Play Billing purchase as a non-cancellable popup dialog. onCreateView
 * picks one of seven layouts from the flags and data given to the constructor: success,
 * user-cancelled feedback, pending countdown, no network, acknowledgement pending, discount offer,
 * or generic failure. Each layout's buttons report back through ISyncPurchase, which every
 * argument constructor casts from the Context it receives. onCreateView opens dbHelper, which
 * sendReason, sentMail and the sync task later use. The countdown timer and the delayed feedback
 * handler are kept in fields so that onDestroyView can stop them.
 */
package com.evrorex.lifetime;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class CustomAlertDialog extends DialogFragment {


    private View view;
    private TextView txtMagName, txtCancel;
    private RecyclerView recyclerView;
    private EditText edtReason;
    /**
     * Index of the reason row tapped last in ReasonsListAdapter, or -1 until a row is tapped; the
     * continue button in the cancel view reads it to decide what to send.
     */
    private int prevPosition = -1;
    /**
     * Set only by the offer constructor; a value of 0 reveals the pay-via line in the offer view.
     */
    private int selPosition = -1;
    /**
     * onCreateView tests isSuccess first and then the others in a fixed order, so a constructor
     * sets only the flags that its layout needs.
     */
    private boolean isSuccess = false, isOffer = false, isNotInternetConnected = false, isPaymentAcknowledgementPending = false;
    private Button btnStartReading;
    private String identifier;
    private String magName = "", issueName = "";
    private int responseCode;
    private BillingResult billingResult;
    private List<Purchase> purchaseList;
    private Purchase purchase;
    private String sku;
    private String currency;
    private String purchaseType;
    private DbHelper dbHelper;
    /**
     * Checkbox of the row tapped last, kept so that tapping another row can uncheck it and the
     * reason list acts as a single choice.
     */
    private CheckBox prevBtnRadio;
    private CountDownTimer countDownTimer;
    private Handler handler;

    /**
     * Null only after the no-argument constructor; every button handler that uses it checks for
     * null first, except the pending view's close text.
     */
    private ISyncPurchase iSyncPurchase;

    /**
     * Leaves every flag false and billingResult null, so onCreateView builds the failure view with
     * the retry button hidden.
     */
    public CustomAlertDialog() {
    }

    /* constructor for purchase failed */
    public CustomAlertDialog(BillingResult billingResult, String sku, String purchaseType, boolean isSuccess, Context activity){
        // The cancel view appears when the response code is USER_CANCELED; any other code ends in
        // the failure view with retry visible, because billingResult is non-null.
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = purchaseType;
        // Throws ClassCastException if the context does not implement ISyncPurchase; the same cast
        // appears in each argument constructor.
        iSyncPurchase = (ISyncPurchase) activity;
    }

    /* constructor for purchase success */
    public CustomAlertDialog(boolean isSuccess, Context context) {
        // magName and issueName stay "", so the success text takes the subscription wording with
        // an empty name.
        this.isSuccess = isSuccess;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /* constructor for purchase success */
    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context context) {
        // A non-empty issueName selects the issue wording and makes the close button report
        // onIssueSyncCompleted rather than onSubSyncCompleted.
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /* constructor for showing purchase offer popup */
    public CustomAlertDialog(String magName, boolean isOffer, int selPosition, Context context) {
        // isSuccess stays false and billingResult, purchaseList and the other flags stay unset, so
        // onCreateView falls through every earlier check to the offer view.
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = selPosition;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /* constructor for pending transaction */
    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context context) {
        // The countdown view appears only when the first purchase is PENDING. Otherwise this
        // dialog becomes the failure view, unless the result code is USER_CANCELED, which gives
        // the cancel view.
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /* constructor for no internet connection */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context context) {
        // Reaches the network view only while isSuccess is false, because onCreateView checks
        // success first.
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /* constructor for payment acknowledgement pending */
    public CustomAlertDialog(boolean isSuccess, Context context, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        // A null purchase skips the acknowledgement view and falls through to the failure view
        // with retry hidden.
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Sends the chosen reason with the purchase type and SKU from the failure constructor, the
     * device's ANDROID_ID and the stored user details to the server URL resource. dbHelper must
     * already be open, which onCreateView ensures.
     */
    private void sendReason(int prevPosition, String reason) {
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        PurchaseFailureSendReasonTask sendReasonTask = new PurchaseFailureSendReasonTask(reason, purchaseType, sku, android_id, dbHelper.getUserDetails());
        sendReasonTask.execute(getString(R.string.server_url));
        // The toast and the dismiss run 1000 ms later on the main thread and do not wait for the
        // task to finish; onDestroyView removes this callback if the view goes first.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }, 1000);
    }

    public View getCancelView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_cancel_lay, container);
        recyclerView = view.findViewById(R.id.recyclerview_reasons);
        edtReason = view.findViewById(R.id.edit_text_reason);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        txtCancel = view.findViewById(R.id.txt_close);
        // Before Lollipop the indeterminate drawable is tinted through a DrawableCompat wrapper;
        // later versions get an SRC_IN colour filter. Both paint the same blue_popup colour, and
        // the same block recurs in three other views.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
        Button btnContinue = view.findViewById(R.id.btn_continue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With cancel disabled, the back button does nothing, so the dialog closes only through
        // the close text or a submitted reason.
        getDialog().setCancelable(false);

        // Order matters: index 0 turns show_offer_popup on, and the last index asks for free text.
        // Adding an item after "Other" would change which reason needs typing.
        List<String> reasonsList = new ArrayList<String>();
        reasonsList.add("Preferred payment mode unavailable");
        reasonsList.add("Technical issues");
        reasonsList.add("Too expensive");
        reasonsList.add("Switching to another app");
        reasonsList.add("Other");

        recyclerView.setAdapter(new ReasonsListAdapter(reasonsList));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three cases: the last row needs non-empty typed text, any other chosen row sends
                // its own label, and -1 (no tap yet) only asks the user to pick. Example: tapping
                // "Too expensive" sets prevPosition to 2, so that label is sent and
                // show_offer_popup is set to false.
                if (prevPosition == reasonsList.size() - 1) {
                    if (!edtReason.getText().toString().isEmpty()) {
                        // Hiding the button while the spinner shows stops a second submission
                        // during the one-second wait before the dismiss.
                        btnContinue.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                } else if (prevPosition != -1) {
                    btnContinue.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Only the first reason sets the flag to true; choosing any other reason
                    // clears it, so a later cancellation with another reason undoes an earlier
                    // true.
                    if (prevPosition == 0)
                        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", true);
                    else
                        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);
                    sendReason(prevPosition, reasonsList.get(prevPosition));
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    public View getSuccessView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        btnStartReading = view.findViewById(R.id.btnStartReading);
        TextView txtMagName = view.findViewById(R.id.txtMagName);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        // Names are put into the HTML unescaped, so markup inside a magazine or issue name would
        // be rendered by Html.fromHtml.
        if (!issueName.equals("")) {
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + issueName + "</font> </b> issue"));
        } else {
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + magName + "</font> </b> subscription"));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }


        // Close reports isError true to the matching callback and then dismisses. If iSyncPurchase
        // is null the tap does nothing, and the non-cancellable dialog stays open.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase != null) {
                    if (issueName != null && !issueName.isEmpty()) {
                        iSyncPurchase.onIssueSyncCompleted(true);
                        dismiss();
                    } else {
                        iSyncPurchase.onSubSyncCompleted(true);
                        dismiss();
                    }
                }
            }
        });

        // Swaps the button for the spinner and starts a sync. The argument is true only when
        // issueName is non-null and empty: for example, issueName "" gives true and a subscription
        // sync, while "May" gives false and a single-issue sync.
        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnStartReading.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                if (issueName != null && issueName.isEmpty()) {
                    syncUserPurchase(true);
                } else {
                    syncUserPurchase(false);
                }
            }
        });

        return view;

    }

    public View getFailureView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_failure_layout, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        TextView failureText = view.findViewById(R.id.failureText);

        // billingResult is non-null after the failure or pending constructors, and this shows
        // retry with the payment_failure text. With a null result, only payment_tryagain and the
        // close text are shown.
        if (billingResult != null) {
            btnRetry.setVisibility(View.VISIBLE);
            failureText.setText(R.string.payment_failure);
        } else {
            btnRetry.setVisibility(View.GONE);
            failureText.setText(R.string.payment_tryagain);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped view is made unclickable first, so a double tap cannot call
                // retryPayment twice. The dialog is dismissed only when both the callback and the
                // dialog exist.
                view.setClickable(false);
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.retryPayment();
                    getDialog().dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    public View getOfferView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_offer, container);
        getDialog().setCancelable(false);
        txtCancel = view.findViewById(R.id.txtClose);
        ImageView imgThumb = view.findViewById(R.id.imgMagzLogo);
        TextView txtPayVia = view.findViewById(R.id.txtPayVia);
        TextView txtOffer = view.findViewById(R.id.txtOffer);
        TextView txtOldPrice = view.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice = view.findViewById(R.id.txtNewPrice);
        if (selPosition == 0) {
            txtPayVia.setVisibility(View.VISIBLE);
        }
        // Texts and prices are fixed strings in code. Each price is formatted after the escaped
        // currency sign, for example "3900" becomes that sign followed by 3900.
        txtOffer.setText(String.format("Get a 1-year %s Subscription", getString(R.string.app_name)));
        txtOldPrice.setText(String.format("\u20b9%s", "3900"));
        txtNewPrice.setText(String.format("\u20b9%s", "3000"));
        // Showing the offer clears the flag that the cancel view sets when the first reason is
        // chosen.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);

        // An empty default URL makes Glide fail the load, and the listener then logs it while the
        // placeholder stays.
        String imgUrl = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb", "");

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image) // Placeholder image while loading
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        // Both listener methods return false, so Glide still applies its own placeholder or loaded
        // image to imgThumb and the listener only adds logging.
        Glide.with(this).load(imgUrl).apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.e("TAG", "Error loading image", e);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }

        }).into(imgThumb);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    public View getProcessingView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_pending_layout, container);
        getDialog().setCancelable(false);
        TextView countdownTV = view.findViewById(R.id.countdownText);
        TextView txtPaymentState = view.findViewById(R.id.txtPaymentState);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);
        TextView txtClose = view.findViewById(R.id.close);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        FrameLayout timerLayout = view.findViewById(R.id.timerLayout);
        ImageView imgPending = view.findViewById(R.id.imgPending);

        // Runs 30000 ms with a tick every 1000 ms. Each tick shows the whole seconds left, modulo
        // 60, as "0:ss"; for example, 25400 ms left gives 25, "0:25" and a progress of 25.
        countDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String sec = String.format("0:%02d", (seconds % 60));
                countdownTV.setText(sec);
                progressBar.setProgress((int) seconds);
            }

            // When time runs out, the timer and description are swapped for the pending state and
            // the close text is made visible. purchaseList.get(0) is reached only through the
            // onCreateView branch that checked the list was non-empty.
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
                imgPending.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);
                // Tapping a link in the mail text passes its text to sentMail when that text is
                // non-empty; long presses are ignored.
                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
                        if (!linkText.isEmpty()) {
                            sentMail(linkText);
                        }
                    }

                    @Override
                    public void onLongClick(String linkText) {

                    }
                }, getContext()));
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>" + purchaseList.get(0).getOrderId() + "</b> is pending." + getString(R.string.payment_pending_dec)));
                txtPaymentState.setText(getString(R.string.payment_pending));
            }
        }.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;

    }

    /**
     * Has no close control, so the only way out is retry with a working network. That calls
     * onInternetConnected with the stored purchase and dismisses; otherwise the spinner hides and
     * the dialog stays open.
     */
    public View getCheckNetworkView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_check_internet_layout, container);
        getDialog().setCancelable(false);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    boolean isNetworkAvailable = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (isNetworkAvailable) {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Retry and close behave the same. Each checks the network, reports onInternetConnected or
     * onInternetNotConnected with the stored purchase, and then dismisses in either case.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, @Nullable ViewGroup container) {

        view = inflater.inflate(R.layout.purchase_payment_received_layout, container);
        getDialog().setCancelable(false);
        TextView txtClose = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    boolean isNetworkAvailable = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (isNetworkAvailable) {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    txtClose.setClickable(false);
                    boolean isNetworkAvailable = Utility.isActiveNetworkConnectedAndWorking(getContext());
                    if (isNetworkAvailable) {
                        progressBar.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });

        return view;

    }

    /**
     * Builds a SyncUserData task that uses the open dbHelper and the literal "21024" as given.
     * Only success callbacks exist, and each reports isError false and dismisses, so the spinner
     * stays until one of them arrives.
     */
    private void syncUserPurchase(boolean isSubscriptionSelected) {
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSingleIssueSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSubscriptionSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        }, dbHelper, "21024", isSubscriptionSelected);
        if (isSubscriptionSelected) {
            syncUserData.starSyncingSubscriptions();
        } else {
            syncUserData.starSyncingSingleIssue();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The database is opened on every view creation, before any layout builder runs, because
        // the handlers that read user details depend on it.
        dbHelper = new DbHelper(getActivity());
        dbHelper.open();
        // The branch order sets priority: success, then user cancellation, a pending first
        // purchase, no network, acknowledgement pending with a purchase, the offer, and finally
        // failure. The returned view is also kept in the view field.
        if (isSuccess) {
            return view = getSuccessView(inflater, container);
        } else {
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                return view = getCancelView(inflater, container);
            } else if (purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                return view = getProcessingView(inflater, container);
            } else if (isNotInternetConnected){
                return view = getCheckNetworkView(inflater, container);
            } else if (isPaymentAcknowledgementPending && purchase != null) {
                return view = getPaymentAcknowledgementPendingView(inflater, container);
            } else if (isOffer) {
                return view = getOfferView(inflater, container);
            } else {
                return view = getFailureView(inflater, container);
            }
        }
    }

    /**
     * Sets the window to full width and content height, and turns off touch-outside dismissal, so
     * the layout's own buttons are the only way to close the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown and the delayed toast touch this fragment's views and resources, so
        // neither may run once the dialog is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds a diagnostic body from the first purchase's order ID, the user's email and ID (or
     * "Guest" when the ID is empty), the store ID, a fixed version string, the device model, the
     * OS release and ANDROID_ID. The body goes into a mail chooser addressed to the tapped link
     * text.
     */
    public void sentMail(String emailId) {
        try {
            StringBuffer body = new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();
            body.append("OrderId:" + purchaseList.get(0).getOrderId() + "\n");
            if (userDetails.getUserID() != null && !userDetails.getUserID().equals("")) {
                body.append("Email: " + userDetails.getUsrEmail() + " - " + userDetails.getUserID() + "\n");
            } else {
                body.append("Email: Guest" + "\n");
            }
            body.append("Store:" + userDetails.getStoreID() + "\n");
            try {
                String versionName = "8.1(821)";
                body.append("Version: " + versionName + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
            body.append("Build: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            body.append("OS version: " + Build.VERSION.RELEASE + "\n");
            body.append("Device id: " + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n");
            /* Opening mail clients */
            Intent email = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps. Any exception,
            // such as a missing order ID or no matching app, is printed and the dialog stays open.
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Android application");
            email.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>" + "\n\n\n" + body.toString());

            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(email, "Send Email..."));
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the fragment with commitAllowingStateLoss, so calling show after the host saved its
     * state does not throw, though the dialog may then be lost on restore. Any remaining
     * IllegalStateException is caught and printed.
     */
    @Override
    public void show(FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Callbacks that the host context must implement. isError is true from the success view's
     * close button and false after a sync succeeds.
     */
    public interface ISyncPurchase {
        void onIssueSyncCompleted(boolean isError);

        void onSubSyncCompleted(boolean isError);

        void onInternetConnected(Purchase purchase);
        void onInternetNotConnected(Purchase purchase);

        void retryPayment();

        void showOfferPopup(int selPosition);
    }

    /**
     * An inner class, so that row taps can update the fragment's prevPosition, prevBtnRadio and
     * edtReason directly.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {

        private List<String> reasonsList;

        public ReasonsListAdapter(List<String> reasonsList) {
            this.reasonsList = reasonsList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            private CheckBox txtReason;

            public MyViewHolder(View view) {
                super(view);
                txtReason = view.findViewById(R.id.checked_text_single_choice);
            }
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));
            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a different row unchecks the previous checkbox, while tapping the
                    // same row again forces it back on after the click toggled it. Example: tap
                    // row 1, then row 3, and row 1 is cleared with prevPosition becoming 3.
                    if (prevPosition != -1 && prevPosition != position) {
                        prevBtnRadio.setChecked(false);
                    } else if (prevPosition == position) {
                        prevBtnRadio.setChecked(true);
                    }
                    // The last row reveals an empty text field; any other row hides and clears it,
                    // so text typed for "Other" is never sent with a different reason.
                    if (position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else if (position != reasonsList.size() - 1) {
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }
                    prevPosition = position;
                    prevBtnRadio = holder.txtReason;
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView adds the row to the list
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_cancel_item, parent, false);
            return new MyViewHolder(itemView);
        }
    }
}
