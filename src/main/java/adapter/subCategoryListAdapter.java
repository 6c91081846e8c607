/*
 * Binds Sub_Categories items to rows that show a circular icon, the sub-category name and its
 * number of ads, following the same pattern as the category list. Rows are inflated from the
 * layout passed to the constructor, and their views are cached in a ViewHolder tag for reuse.
 * Glide fetches each icon into a target that rounds the bitmap before display. Both text views use
 * the semi-bold typeface held on MainActivity.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zenledor.agribusiness.MainActivity;
import com.zenledor.agribusiness.R;

import java.util.ArrayList;

import model.Sub_Categories;

public class subCategoryListAdapter extends ArrayAdapter<Sub_Categories>
{
    private Context context;
    private int layoutResourceId;
    /**
     * The empty list is replaced by the constructor, so data ends up as the caller's own list, the
     * same reference the superclass holds.
     */
    private ArrayList<Sub_Categories> data = new ArrayList<Sub_Categories>();
    private ImageLoader mImageLoader;

    public subCategoryListAdapter(Context context, int layoutResourceId, ArrayList<Sub_Categories> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            // These ids belong to the sub-category row layout, so the layoutResourceId passed in
            // must contain them or the holder fields stay null.
            holder.mNetworkImageView = (ImageView)row.findViewById(R.id.niv_ad_detailSubCat);
            holder.categoryName = (TextView)row.findViewById(R.id.subCategoryName);
            holder.totalAd = (TextView)row.findViewById(R.id.totalAd);
            row.setTag(holder);
        }
        else
        {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder)row.getTag();
        }

        Sub_Categories item = data.get(position);

        final ViewHolder finalHolder = holder;
        // A recycled row's image view is reused as the target, so Glide cancels the earlier
        // request bound to it, and a late icon for a previous position cannot land in this row.
        Glide.with(context).load(item.getIcon_Path())
                .asBitmap()
                .centerCrop()
                .error(R.drawable.no_category)
                .placeholder(R.drawable.no_category)
                .into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        finalHolder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
        holder.categoryName.setText(Html.fromHtml(String.valueOf(item.getSubCategory_name())));
        // The total is converted to text, so 7 shows as "7 Ads"; unlike the name, it is not parsed
        // as HTML.
        holder.totalAd.setText(String.valueOf(item.getTotal_ads())+" Ads");
        holder.categoryName.setTypeface(MainActivity.osSemiBold);
        holder.totalAd.setTypeface(MainActivity.osSemiBold);
        return row;

    }

    static class ViewHolder
    {
        ImageView mNetworkImageView;
        TextView categoryName, totalAd;
    }
}
