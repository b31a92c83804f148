/*
 * Shows intruder attempts in a ViewPager opened at the index passed as "id", with the toolbar
 * title following the attempt on screen.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import bd.AttemptPagerAdapter;

import hd.IntruderAttempt;

import java.util.List;

import sk.talberel.messenger.R;

public class PinAttemptsDetailActivity extends BaseContextActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_attempts_detail);

        // Must be a valid index into the list from getAll(); it defaults to the first attempt.
        int startPosition = getIntent().getIntExtra("id", 0);
        List<IntruderAttempt> attempts = IntruderAttempt.getAll();
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(attempts.get(startPosition).getTitle());
        }

        ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(new AttemptPagerAdapter(this, attempts));
        pager.setCurrentItem(startPosition);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Receives the new page index and retitles the toolbar with that attempt's title.
            @Override
            public void onPageSelected(int position) {
                if (actionBar != null) {
                    actionBar.setTitle(attempts.get(position).getTitle());
                }
            }
        });
    }
}
