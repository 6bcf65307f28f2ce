/*
 * Adds tap handling to CommentNewAdapter's comment rows inside FunnyDetails. Avatar taps open the
 * commenter's personal page, and praise taps add or cancel a praise; both ask the host to log in
 * first when nobody is signed in. Rows still come from the parent adapter, and this class only
 * attaches listeners afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.Comment;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.FunnyDetails;
import com.torbero.kandongman.PersonalActivity;
import com.torbero.kandongman.R;
import com.torbero.kandongman.adapter.CommentNewAdapter;

/**
 * The comment rows of CommentNewAdapter hosted by FunnyDetails: the avatar and praise taps go to
 * its confirmLogin, anmi_float and comment_zan.
 */
public class CommentAdapter extends CommentNewAdapter {
	private FunnyDetails host;

	public CommentAdapter(Context context) {
		super(context, null);
		// The context must be a FunnyDetails, otherwise this cast throws.
		host = (FunnyDetails) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Read when the row is bound, so each avatar listener opens the commenter shown in that
		// row; it needs the comment to have a from_user.
		final String uId = ((Comment) getItem(position)).getFrom_user().getUid();
		view.findViewById(R.id.icon_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DongManApplication.currentUser == null) {
					host.confirmLogin();
				} else {
					Intent intent = new Intent();
					intent.putExtra("flag", 1);
					intent.putExtra("uid", uId);
					intent.setClass(host, PersonalActivity.class);
					host.startActivity(intent);
				}
			}
		});
		// One listener serves every row; it finds its comment through tags: the praise view's tag
		// is the count TextView, whose own tag is the Comment.
		view.findViewById(R.id.praise_pic).setOnClickListener(praiseClickListener);
		return view;
	}

	private OnClickListener praiseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (DongManApplication.currentUser == null) {
				host.confirmLogin();
			} else {
				TextView txt_count = (TextView) v.getTag();
				Comment comment = (Comment) txt_count.getTag();
				ImageView bt_love = (ImageView) v;
				// 2 cancels a praise, 1 adds one
				if (comment.getIs_praise()) {
					host.anmi_float(bt_love, 2);
					host.comment_zan(comment, bt_love, txt_count, 2, "good");
				} else {
					host.comment_zan(comment, bt_love, txt_count, 1, "good");
					host.anmi_float(bt_love, 1);
				}
			}
		}
	};
}
