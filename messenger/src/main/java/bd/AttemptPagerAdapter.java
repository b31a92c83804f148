/*
 * Pages through intruder attempts, creating a plain ImageView for each page with the attempt's
 * saved picture decoded from its file. The page view itself is the key object returned to
 * ViewPager. That is why isViewFromObject compares by identity and destroyItem removes the object
 * as a view.
 */
package bd;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import hd.IntruderAttempt;

import java.util.List;

import sk.talberel.messenger.R;

/**
 * One page per intruder attempt, showing its picture.
 */
public class AttemptPagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * Held by reference. When this list changes, notifyDataSetChanged must be called before the
     * pager sees the new count.
     */
    private final List<IntruderAttempt> attempts;

    public AttemptPagerAdapter(Context context, List<IntruderAttempt> attempts) {
        this.context = context;
        this.attempts = attempts;
    }

    @Override
    public int getCount() {
        return attempts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        IntruderAttempt attempt = attempts.get(position);

        // A picture that could not be saved leaves the page empty.
        image.setImageBitmap(attempt.getFile() == null ? null : BitmapFactory.decodeFile(attempt.getFile().getPath()));

        // The page has to be added to the container here, because ViewPager shows only the views
        // that instantiateItem adds.
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
