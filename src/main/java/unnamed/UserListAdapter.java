/*
 * Lists users by name in the platform's one-line layout. The base adapter inflates or reuses the
 * TextView, and getView only overwrites its text with the user's name.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbero.entity.User2;

import java.util.List;

/**
 * 用户名列表
 */
public class UserListAdapter extends ArrayAdapter<User2> {

	public UserListAdapter(Context context, List<User2> users) {
		super(context, android.R.layout.simple_list_item_1, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
