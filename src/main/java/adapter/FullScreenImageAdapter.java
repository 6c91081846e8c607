/*
 * Gives a ViewPager one page for each entry in the given list of image URLs. Each page is a
 * freshly inflated full-screen layout, and Glide fills its ImageView from that URL, falling back
 * to a placeholder drawable if loading fails. Pages are built when the pager asks for them and
 * removed when it discards them, and the page view itself is the key object.
 */
package adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenledor.agribusiness.R;

import java.util.ArrayList;

/**
 * Pages the ad's images full screen, one image URL a page.
 */
public class FullScreenImageAdapter extends PagerAdapter {

    private Activity activity;
    private ArrayList<String> imagePaths;

    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly below.
        View viewLayout = LayoutInflater.from(activity).inflate(R.layout.layout_fullscreen_image, container, false);
        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        Glide.with(activity).load(imagePaths.get(position)).error(R.drawable.ic_no_image).into(imgDisplay);
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
