package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualelio.entity.Funny;
import com.torbero.kandongman.DongManApplication;

import org.json.JSONObject;

/**
 * Votes a joke good or bad, keyed by device id like CoserLoveTask. When the server's "error" is
 * "0", the joke's count of that type goes up by one and is shown in the count view.
 */
public class FunnyVoteTask extends AsyncTask<String, Void, Boolean> {
	private Context context;
	private Funny funny;
	private ImageView voteButton;
	private String type;
	private TextView countView;

	public FunnyVoteTask(Context context, Funny funny, ImageView voteButton, String type, TextView countView) {
		this.context = context;
		this.funny = funny;
		this.voteButton = voteButton;
		this.type = type;
		this.countView = countView;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (NetworkUtil.dataConnected(context)) {
			try {
				JSONObject json = NetworkUtil.getJsonObject(AppConstants2.JOKE_VOTE_API_URL + "&id=" + funny.getId() + "&type=" + type
						+ "&uid=" + DongManApplication.deviceId, null, 5000);
				return "0".equals(json.getString("error"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if ("good".equals(type)) {
				funny.setGood_num(funny.getGood_num() + 1);
				countView.setText("" + funny.getGood_num());
			} else {
				funny.setBad_num(funny.getBad_num() + 1);
				countView.setText("" + funny.getBad_num());
			}
		}
	}
}
