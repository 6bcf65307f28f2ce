/*
 * Fetches one ad for an ad place in the background and shows its image in the given view,
 * optionally adding a click action that reports the click and opens a screen picked by the ad's
 * type. The constructor hides the view first. doInBackground builds a GroupInfo3 from the ad API's
 * JSON, and onPostExecute passes it to showAd. showAd reveals the view only for a non-null ad
 * whose type is not "-1". The click handler uses the ad's type together with its url, which is
 * filled from the JSON "id" field, to choose the target activity and its extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.torbero.entity.GroupInfo3;
import com.torbero.kandongman.CartoonDetailActivity;
import com.torbero.kandongman.ChannelActivity;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.GroupManageActivity;
import com.torbero.kandongman.VideoDetailActivity;
import com.torbero.kandongman.WebPageActivity;
import com.torbero.kandongman.group.GroupDetailNotIn;

import org.json.JSONObject;

/**
 * 异步获取并显示广告位广告的AsyncTask<br/>
 */
public class BannerAdTask extends AsyncTask<String, Void, GroupInfo3> {

	private Context context;
	private ImageView imageView;
	private String adplaceId;
	/**
	 * When false, showAd still displays the image but attaches no click handler, so tapping the ad
	 * does nothing.
	 */
	private boolean addListener;

	public BannerAdTask(Context context, ImageView imageView, String adplaceId, boolean addListener) {
		this.context = context;
		this.imageView = imageView;
		this.adplaceId = adplaceId;
		this.addListener = addListener;
		// Hidden up front so nothing appears until showAd decides; a failed fetch or an ad of type
		// "-1" leaves it GONE.
		imageView.setVisibility(View.GONE);
	}

	@Override
	protected GroupInfo3 doInBackground(String... str) {
		// With no logged-in user the request is still sent, with an empty Luid parameter.
		String uid = "";
		GroupInfo3 ad = null;
		try {
			if (DongManApplication.currentUser != null)
				uid = DongManApplication.currentUser.getUid();
			JSONObject json = NetworkUtil.getJsonObject(AppConstants2.AD_API_URL + "&a=getAd&adplace_id=" + adplaceId + "&Luid=" + uid, null,
					10000);
			// A null response leaves ad null, which showAd treats as no ad.
			if (json != null) {
				ad = new GroupInfo3();
				ad.setId(json.has("ad_id") ? json.getString("ad_id") : "");
				ad.setName(json.has("name") ? json.getString("name") : "");
				ad.setDesc(json.has("desc") ? json.getString("desc") : "");
				ad.setType(json.has("type") ? json.getString("type") : "");
				// The JSON "id" field, not "ad_id", becomes the url; the click handler reads it as
				// a cartoon or video id, channel id, web address or group id, depending on type.
				ad.setUrl(json.has("id") ? json.getString("id") : "");
				ad.setImg(json.has("pic") ? json.getString("pic") : "");
				ad.setOur_group_id(json.has("our_group_id") ? json.optString("our_group_id") : "");
				// A missing "is_member" counts as not a member, which sends type 6 clicks to
				// GroupDetailNotIn.
				ad.setInGroup(json.has("is_member") ? json.optBoolean("is_member") : false);

			}
		} catch (Exception e) {
			// Errors are printed and swallowed; whatever ad was built before the error is
			// returned.
			e.printStackTrace();
		}
		return ad;
	}

	protected void onPostExecute(GroupInfo3 ad) {
		showAd(ad);
	}

	protected void showAd(GroupInfo3 ad) {
		if (ad != null && !"-1".equals(ad.getType())) {
			imageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(ad.getImg(), imageView);
				if(addListener){
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// An empty url makes the click a no-op, with no click report
								// either.
								if (!"".equals(ad.getUrl())) {
									// The click is reported before any navigation, for every type,
									// including types that have no branch below.
									new AdClickTask(context, ad.getId()).execute(new String[0]);
									if ("0".equals(ad.getType())) {
										if (ad.getUrl() != null) {
											Intent intent = new Intent();
											// Length picks the screen: a 9-character id such as
											// "123456789" opens CartoonDetailActivity, and "12345"
											// opens VideoDetailActivity. This matches
											// HistorySyncTask, which treats ids shorter than 9
											// characters as videos.
											if (ad.getUrl().length() > 8) {
												intent.putExtra("cartoon_id", ad.getUrl());
												intent.putExtra("from_short_cuts_cartoon", true);
												intent.setClass(context, CartoonDetailActivity.class);
											} else {
												intent.putExtra("id", ad.getUrl());
												intent.putExtra("from_short_cuts", true);
												intent.setClass(context, VideoDetailActivity.class);
											}
											context.startActivity(intent);
										}
									} else if ("1".equals(ad.getType())) {
										Intent intent = new Intent();
										intent.setClass(context, ChannelActivity.class);
										intent.putExtra("channelId", ad.getUrl());
										context.startActivity(intent);
									} else if ("2".equals(ad.getType())) {
										Intent intent = new Intent();
										intent.setClass(context, WebPageActivity.class);
										intent.putExtra("title", ad.getName());
										intent.putExtra("url", ad.getUrl());
										context.startActivity(intent);
									} else if ("3".equals(ad.getType())) {
										try {
											// The url is handed to whatever app handles
											// ACTION_VIEW; if that fails, the exception is printed
											// and nothing opens.
											Uri uri = Uri.parse(ad.getUrl());
											Intent it = new Intent(Intent.ACTION_VIEW, uri);
											context.startActivity(it);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if ("6".equals(ad.getType())) {
										try {
											// Without a logged-in user, a type 6 click is reported
											// but opens nothing.
											if (DongManApplication.currentUser != null) {
												Intent intent = new Intent();
												// Non-members, or a url of "0", go to
												// GroupDetailNotIn with only our_group_id. Otherwise
												// the url is passed as hx_group_id to
												// GroupManageActivity.
												if (ad.isInGroup() == false || ad.getUrl().equals("0")) {
													intent.setClass(context, GroupDetailNotIn.class);
													intent.putExtra("our_group_id", ad.getOur_group_id());
													intent.putExtra("title", "");
												} else {
													intent.setClass(context, GroupManageActivity.class);
													intent.putExtra("from_group_fragment", true);
													intent.putExtra("our_group_id", ad.getOur_group_id());
													intent.putExtra("hx_group_id", ad.getUrl());
												}
												context.startActivity(intent);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

						}
					});
				}
		} else
			imageView.setVisibility(View.GONE);
	}
}
