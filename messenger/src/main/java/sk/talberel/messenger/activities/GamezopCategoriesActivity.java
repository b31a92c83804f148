/*
 * Shows game categories in two stacked lists whose vertical scrolling is turned off, filled from
 * the pages LiveData of CategoriesViewModel. onCreate builds both adapters and lists first, then
 * starts observing, so every emission finds both adapters ready. Each emission goes to
 * bindCategories, which splits the categories between the two lists. The progress bar stays on
 * screen until usable data arrives. Ads are requested at the end of onCreate and load on their
 * own, separate from the category data.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CategoryAdapter;

import fd.AdBanner;

import data.CategoriesViewModel;

import java.util.ArrayList;
import java.util.List;

import games.Category;

import sk.talberel.messenger.R;

public class GamezopCategoriesActivity extends BaseAdActivity {

    /**
     * Splits one category list across the two adapters and then shows the content. If the list is
     * empty, or its first category has no games, it returns early, so the progress bar stays
     * visible and the scroll view stays hidden until a later emission has data.
     */
    private void bindCategories(CategoryAdapter categoryAdapter1, CategoryAdapter categoryAdapter2,
                                List<Category> pagesList) {
        if (pagesList.isEmpty() || pagesList.get(0).games.isEmpty()) {
            return;
        }

        List<Category> page1List = new ArrayList<>();
        List<Category> page2List = new ArrayList<>();

        // The first two categories go to the upper list, the rest to the lower one
        for (Category category : pagesList) {
            // Once the upper list holds two items, every later category goes to the lower list.
            // For example, five categories give two upper and three lower; a single category gives
            // one upper and an empty lower list.
            if (page1List.size() == 2) {
                page2List.add(category);
            } else {
                page1List.add(category);
            }
        }

        categoryAdapter1.setItems(page1List);
        categoryAdapter2.setItems(page2List);


        // These changes run only after real data has been bound, so the native ad container and
        // the content appear together.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
        findViewById(R.id.native_ad_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamezop_categories);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        CategoryAdapter adapter1 = new CategoryAdapter(titleApplied);
        RecyclerView rv1 = findViewById(R.id.recycler_view_1);
        // Vertical scrolling is disabled on this list, so it does not scroll by itself inside the
        // layout's scroll_view.
        rv1.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rv1.setAdapter(adapter1);

        CategoryAdapter adapter2 = new CategoryAdapter(titleApplied);
        RecyclerView rv2 = findViewById(R.id.recycler_view_2);
        rv2.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rv2.setAdapter(adapter2);

        CategoriesViewModel viewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        // The observer is tied to this activity's lifecycle, and each new pages list re-splits and
        // replaces the contents of both adapters.
        viewModel.getPages().observe(this, pagesList -> bindCategories(adapter1, adapter2, pagesList));

        loadAds();
        AdBanner.loadBanner(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
