package sk.talberel.messenger.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import billing.BillingManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.talberel.messenger.R;

/**
 * A screen that sells subscriptions: its layout (activity_subscription) with the buttons its
 * subclass builds, the terms, and a progress cover while the store answers.
 */
public abstract class BillingActivity extends BaseContextActivity {

    private static final int[] PERIOD_UNITS = {
            R.plurals.billing_period_day, R.plurals.billing_period_week,
            R.plurals.billing_period_month, R.plurals.billing_period_year};

    protected BillingManager billingManager;
    protected View firstButton;
    protected View secondButton;
    protected ViewGroup buttonContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        buttonContainer = findViewById(R.id.button_container);
    }

    protected void showBillingError() {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        Toast.makeText(this, R.string.billing_error, Toast.LENGTH_LONG).show();
    }

    /**
     * An ISO 8601 billing period in words: "P1M" is "1 month", or "month" without the count;
     * counts other than one always show ("3 months").
     */
    protected String formatBillingPeriod(String period, boolean withCount) {
        Matcher matcher = Pattern.compile("P(\\d+)([DWMY])").matcher(period);
        if (!matcher.matches()) {
            return period;
        }
        int count = Integer.parseInt(matcher.group(1));
        String unit = getResources().getQuantityString(PERIOD_UNITS["DWMY".indexOf(matcher.group(2))], count);
        return withCount || count != 1 ? count + " " + unit : unit;
    }

    /**
     * The terms under the buttons; they open the product's subscription in Google Play.
     */
    protected void setSubscriptionInfo(String period, String trialPeriod, String productId, String price) {
        TextView info = findViewById(R.id.subscription_info);
        info.setText(getString(R.string.subscription_info, formatBillingPeriod(period, false), trialPeriod.replaceAll("[^\\d]+", ""), price));
        info.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + getPackageName()))));
    }

    protected void showSubscriptionButtons() {
        buttonContainer.removeAllViews();
        buttonContainer.addView(firstButton);
        buttonContainer.addView(secondButton);
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }
}
