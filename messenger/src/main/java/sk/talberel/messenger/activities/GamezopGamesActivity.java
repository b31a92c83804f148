/*
 * Shows the games of one category in two three-column grids. The category id and toolbar title
 * come from the launching intent's extras. onCreate wires both grids first and then observes
 * CategoriesViewModel.getGames for that id; each emission is split by bindGames. Unlike the
 * categories screen, this screen has no progress state: every emission, even an empty one, is
 * bound and reveals the native ad container.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.GameAdapter;

import fd.AdBanner;

import data.CategoriesViewModel;

import java.util.ArrayList;
import java.util.List;

import games.Game;

import sk.talberel.messenger.R;

public class GamezopGamesActivity extends BaseAdActivity {

    /**
     * Fills the upper grid with up to twelve games and puts the rest in the lower grid. With an
     * empty list both grids are cleared, and the ad container is still made visible.
     */
    private void bindGames(GameAdapter gameAdapter1, GameAdapter gameAdapter2,
                           List<Game> gamesList) {

        List<Game> page1List = new ArrayList<>();
        List<Game> page2List = new ArrayList<>();

        // The first twelve games go to the upper grid, the rest to the lower one
        for (Game game : gamesList) {
            // Twelve items fill four rows of three. For example, twenty games give twelve upper
            // and eight lower, and seven games give seven upper and an empty lower grid.
            if (page1List.size() == 12) {
                page2List.add(game);
            } else {
                page1List.add(game);
            }
        }

        gameAdapter1.setItems(page1List);
        gameAdapter2.setItems(page2List);

        findViewById(R.id.native_ad_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamezop_games);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getIntent().getStringExtra("category_name"));

        // If the extra is missing, the default id 0 is passed to the view model.
        long categoryId = getIntent().getLongExtra("category_id", 0);
        GameAdapter adapter1 = new GameAdapter(titleApplied);
        RecyclerView rv1 = findViewById(R.id.recycler_view_1);
        // The grid has three columns, and its own vertical scrolling is disabled like the upper
        // one's.
        rv1.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rv1.setAdapter(adapter1);

        GameAdapter adapter2 = new GameAdapter(titleApplied);
        RecyclerView rv2 = findViewById(R.id.recycler_view_2);
        rv2.setLayoutManager(new GridLayoutManager(this, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rv2.setAdapter(adapter2);

        CategoriesViewModel viewModel = new ViewModelProvider(this).get(CategoriesViewModel.class);
        viewModel.getGames(categoryId).observe(this, games -> bindGames(adapter1, adapter2, games));

        loadAds();
        AdBanner.loadBanner(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
