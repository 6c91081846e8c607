/*
 * Binds a list of Category items to rows that show a circular icon, the category name and its ad
 * count. Each row view is inflated once, and its child views are cached in a ViewHolder stored as
 * the view's tag, so recycled rows skip the findViewById lookups. Glide loads icons
 * asynchronously, center-crops each bitmap and passes it to a rounded drawable. Fonts come from
 * static typefaces held on MainActivity.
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

import model.Category;

public class categoryListAdapter extends ArrayAdapter<Category>
{
    private Context context;
    private int layoutResourceId;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so the superclass count and the
     * index lookup in getView agree.
     */
    private ArrayList<Category> data = new ArrayList<Category>();
    private ImageLoader mImageLoader;

    public categoryListAdapter(Context context, int layoutResourceId, ArrayList<Category> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if(row == null)
        {
            // The cast requires the adapter to be built with an Activity context; any other
            // Context throws ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.mNetworkImageView = (ImageView)row.findViewById(R.id.niv_ad_detail);
            holder.categoryName = (TextView)row.findViewById(R.id.categoryName);
            holder.totalCount = (TextView)row.findViewById(R.id.totalAd);
            // Storing the holder as the tag is what lets a recycled row reach its views in the
            // else branch.
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }

        Category item = data.get(position);

        // The anonymous target needs a final reference so it can write into this row's image view.
        final ViewHolder finalHolder = holder;
        Glide.with(context).load(item.getIcon_Path())
                .asBitmap()
                .centerCrop()
                .error(R.drawable.no_category)
                .placeholder(R.drawable.no_category)
                .into(new BitmapImageViewTarget(holder.mNetworkImageView) {
                    // Overrides the default bitmap handling so the loaded image appears clipped to
                    // a circle instead of as a plain square.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        finalHolder.mNetworkImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
        // String.valueOf turns a null name into the text "null" instead of failing, and
        // Html.fromHtml renders any markup in the name.
        holder.categoryName.setText(Html.fromHtml(String.valueOf(item.getCategory_Name())));
        // The count is joined to " Ads" before parsing, so 12 gives "12 Ads", and toString keeps
        // only the plain text of the result.
        holder.totalCount.setText(Html.fromHtml(item.getTotal_Count()+" Ads").toString());
        holder.categoryName.setTypeface(MainActivity.osSemiBold);
        holder.totalCount.setTypeface(MainActivity.osLight);
        return row;

    }

    static class ViewHolder
    {
        ImageView mNetworkImageView;
        TextView categoryName, totalCount;
    }
}
