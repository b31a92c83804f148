/*
 * Lists saved IntruderAttempt records in a two-column grid and lets the user select and delete
 * them. The adapter reports when selection starts and when items are clicked to
 * itemSelectionListener. That listener adds a delete menu item with id 0, updates the
 * selected-count title and hides delete when nothing is selected. A click outside selection mode
 * opens PinAttemptsDetailActivity at the clicked position. Choosing delete, or pressing back,
 * leaves selection mode through resetSelectionMode, which removes item 0 and restores the title.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.AttemptsAdapter;

import fd.GridSpacingItemDecoration;

import gd.ItemSelectionListener;

import hd.IntruderAttempt;

import sk.talberel.messenger.R;

public class PinAttemptsActivity extends BaseContextActivity {

    private ActionBar actionBar;
    /**
     * Set in onCreateOptionsMenu; the selection listener and resetSelectionMode rely on it being
     * present.
     */
    private Menu optionsMenu;
    private AttemptsAdapter attemptsAdapter;

    private ItemSelectionListener itemSelectionListener = new ItemSelectionListener() {
        @Override
        public void onSelectionModeStarted(int position) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getString(R.string.selected_items, 1));
            // Id 0 is the value that onOptionsItemSelected and resetSelectionMode look for.
            optionsMenu.add(0, 0, 0, R.string.delete);
            optionsMenu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public void onItemClicked(int position) {
            if (attemptsAdapter.isSelectionMode()) {
                actionBar.setTitle(getString(R.string.selected_items, attemptsAdapter.getSelectedItems().size()));
                // The delete item stays visible only while at least one item is selected.
                optionsMenu.getItem(0).setVisible(attemptsAdapter.getSelectedItems().size() > 0);
            } else {
                Intent intent = new Intent(PinAttemptsActivity.this, PinAttemptsDetailActivity.class);
                // The detail screen uses this position as an index into its own
                // IntruderAttempt.getAll() list, so both lists must come back in the same order.
                intent.putExtra("id", position);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_attempts);
        setSupportActionBar(findViewById(R.id.toolbar));
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        attemptsAdapter = new AttemptsAdapter(this, IntruderAttempt.getAll(), itemSelectionListener);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(attemptsAdapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_tiny), 2));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // Deletes the selected attempts, then leaves selection mode.
            attemptsAdapter.deleteSelected();
            resetSelectionMode();
        }

        return super.onOptionsItemSelected(item);
    }

    private void resetSelectionMode() {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.invalid_pin_attempts);
        optionsMenu.removeItem(0);
        attemptsAdapter.clearSelection();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only closes the screen when no selection is
        // active.
        if (attemptsAdapter.isSelectionMode()) {
            resetSelectionMode();
            attemptsAdapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }
}
