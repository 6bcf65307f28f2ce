/*
 * Feeds a grid of followed users, one row per user, from a list that setData replaces whole. Each
 * row shows a sex-specific placeholder as the image background while the image loader fetches the
 * user's avatar into the same view, and the user's name below it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torbero.entity.User2;
import com.torbero.kandongman.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注的人网格：头像(按性别的底图)与昵称
 */
public class AttentionGridAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts empty so getCount works before setData; setting null instead would fail on the next
	 * getCount.
	 */
	private List<User2> users = new ArrayList<User2>();

	public AttentionGridAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<User2> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching lets the row pick up the grid's
			// layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_icon_name, parent, false);
		}
		User2 user = users.get(position);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.item_img);
		// getSex is used directly as an index into the three-entry GENDER_AVATARS, so only 0, 1
		// and 2 are valid.
		avatar.setBackgroundResource(AppConstants.GENDER_AVATARS[user.getSex()]);
		// A recycled row keeps its old image until the loader replaces it with this user's avatar.
		ImageLoader.getInstance().displayImage(user.getImage(), avatar);
		((TextView) convertView.findViewById(R.id.item_name)).setText(user.getName());
		return convertView;
	}
}
