/*
 * Supplies the navigation drawer's rows by pairing each string in the menu array resource with the
 * icon at the same index. Each entry is inflated from one layout and shown in bold with the shared
 * regular typeface.
 */
package adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenledor.agribusiness.MainActivity;
import com.zenledor.agribusiness.R;

public class drawerListAdapter extends BaseAdapter {

	private Context context;

	String[] menuItems;

	/**
	 * Icons are matched to menu strings by position, so this order must follow the menu array and
	 * the array needs at least as many entries, or getView throws for the extra positions.
	 */
	int[] images = {

			R.drawable.browse_ad,
			R.drawable.submit_ad_icon,
			R.drawable.chats_icon,
			R.drawable.submit_ad_icon,
			R.drawable.setting_icon,
			R.drawable.logout_icon

	};

	public drawerListAdapter(Context context) {

		this.context = context;
		menuItems = context.getResources().getStringArray(R.array.menu);

	}

	@Override
	public int getCount() {

		return menuItems.length;
	}

	@Override
	public Object getItem(int position) {

		return menuItems[position];
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, since the items come from a fixed resource array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Only a new row is inflated and a recycled one is reused, but its views are looked up
		// again on every call because no holder is cached.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.drawer_layout, parent, false);

		}
		TextView menuText = (TextView) row.findViewById(R.id.menuText);
		ImageView menuIcon = (ImageView) row.findViewById(R.id.icon);
		menuText.setText(Html.fromHtml("<b>"+menuItems[position]+"</b>"));
		menuIcon.setImageResource(images[position]);
		menuText.setTypeface(MainActivity.osRegular);

		return row;
	}

}
