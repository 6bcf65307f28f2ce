/*
 * Fills a list with groups whose join request was declined, showing each group's intro text, name,
 * icon and corner badge, and opening GroupDetailNotIn for the group on tap. getView first reads
 * the group's display fields from the "preferences_session_users" cache, keyed by group id. When
 * no five-part entry is there, it calls PostGroupInfo, which fetches the fields over HTTP, fills
 * the row and writes the cache so later binds skip the request. The name view's tag holds the
 * group id the row currently shows, which lets a late response detect that its row was recycled.
 * getCount reports zero until setData supplies a list.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbero.entity.GroupInfo2;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.R;
import com.torbero.kandongman.group.GroupDetailNotIn;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants2;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.NetworkUtil;
import unnamed.TextResponseHandler;

public class DeclineGroupAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list assigned by setData; it stays null until then, and getCount and getItem guard
     * against that.
     */
    List<GroupInfo2> groups;
    private LayoutInflater inflater;
    /**
     * Same preferences file that InviteMessageAdapter uses for applicant entries; here the keys
     * are group ids.
     */
    private SharedPreferences sessionPrefs;
    public DeclineGroupAdapter(Context mContext) {

        this.context = mContext;
        inflater = LayoutInflater.from(mContext);
        sessionPrefs = mContext.getSharedPreferences(
                "preferences_session_users", Context.MODE_PRIVATE);
    }

    /**
     * Stores the given list reference and asks the list view to rebind every visible row.
     */
    public void setData(List<GroupInfo2> decline_list){
        this.groups=decline_list;
        this.notifyDataSetChanged();
    }
    public List<GroupInfo2> getData(){
        return groups;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and looked up only when the row is new; recycled rows get their
        // holder back from the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chatgroup_decline_msg,
                    null);
            holder.reasonText = (TextView) convertView
                    .findViewById(R.id.group_reason);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.group_name);
            holder.iconImage = (ImageView) convertView
                    .findViewById(R.id.item_image);
            holder.initialImage = (ImageView) convertView
                    .findViewById(R.id.initial);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GroupInfo2 group_info = groups.get(position);
        holder.reasonText.setText(group_info.getIntro());
        // Records which group this row now shows; PostGroupInfo's callback compares its group id
        // against this tag and drops responses for a group the row no longer displays.
        holder.nameText.setTag(group_info.getGroupId());
        // 缓存格式: 名称######图标######id######0######角标
        String group_details = sessionPrefs.getString(group_info.getGroupId(),
                "");
        // Splits on the literal "######"; a missing key or a malformed entry yields a part count
        // other than five and falls through to the network fetch.
        String[] temp = group_details.split("######");
        if (temp.length == 5) {
            final String name = temp[0];
            final String icon = temp[1];
            final String superscript = temp[4];
            // "1" is the cache's marker for no badge, written by PostGroupInfo when the server
            // sends no superscript; any other value is passed to ImageLoader as the badge image
            // URI.
            if (superscript.equals("1")) {
                holder.initialImage.setVisibility(View.GONE);
            } else {
                holder.initialImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(superscript, holder.initialImage);
            }
            holder.nameText.setText(name);
            // Resetting to the default drawable before the asynchronous load stops a recycled row
            // from showing the previous group's icon while the new one loads.
            holder.iconImage.setImageResource(R.drawable.item_default);
            ImageLoader.getInstance().displayImage(icon, holder.iconImage);
        } else {
            PostGroupInfo(group_info.getGroupId(), holder.iconImage,
                    holder.nameText, group_info.getIs_build(),
                    holder.initialImage);
        }
        // The listener is replaced on every bind so it captures the group of this position rather
        // than of the row's earlier use.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(context, GroupDetailNotIn.class);
                intent.putExtra("is_hx_group_id", true);
                intent.putExtra("hx_group_id", group_info.getGroupId());
                context.startActivity(intent);
            }
        });
        return convertView;
    }


    private final class ViewHolder {
        private TextView reasonText;
        private TextView nameText;
        private ImageView iconImage;
        private ImageView initialImage;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups == null ? null : groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Sends no request when there is no data connection. When is_inbuild is 1, it queries
     * GROUP_INFO_API_URL with the group id and the current user's uid and expects a JSON object;
     * otherwise it appends the id to GROUP_BY_HX_API_URL and expects a JSON array.
     */
    public void PostGroupInfo(final String groupId, final ImageView item_icon,
                        final TextView item_name, final int is_inbuild,final  ImageView initial) {

        if (NetworkUtil.dataConnected(context)) {
            AsyncHttpClient client = new AsyncHttpClient();
            String url = "";
            if (is_inbuild == 1) {
                url = AppConstants2.GROUP_INFO_API_URL + "&id=" + groupId
                        + "&uid=" + DongManApplication.currentUser.getUid();
            } else {
                url = AppConstants2.GROUP_BY_HX_API_URL + groupId;
            }
            client.get(url, new TextResponseHandler() {
                @Override
                public void onSuccess(String arg0) {
                    try {
                        // The row was rebound to another group while the request ran, so this
                        // response no longer belongs to it.
                        if (!groupId.equals(item_name.getTag())) return;
                        JSONArray json_arr;
                        JSONObject json;
                        if (is_inbuild == 1) {
                            json = new JSONObject(arg0);
                            item_name.setText(json.getString("name"));
                            item_icon.setImageResource(R.drawable.item_default);
                            ImageLoader.getInstance().displayImage(json.getString("icon"), item_icon);
                            String temp_script = "";
                            if (!json.optString("superscript").equals("")) {
                                initial.setVisibility(View.VISIBLE);
                                temp_script = json.getString("superscript");
                                ImageLoader.getInstance().displayImage(temp_script, initial);
                            } else {
                                // Storing "1" keeps the fifth field non-empty. String.split drops
                                // trailing empty strings, so an empty badge would leave four
                                // parts, and getView would then refetch on every bind.
                                temp_script = "1";
                                initial.setVisibility(View.GONE);
                            }
                            SharedPreferences.Editor editor = sessionPrefs.edit();
                            // The fourth field is always 0; getView reads only fields 0, 1 and 4
                            // of this entry.
                            editor.putString(groupId,
                                    json.getString("name")
                                            + "######"
                                            + json.getString("icon")
                                            + "######"
                                            + json.getString("id")
                                            + "######"
                                            + 0
                                            + "######"
                                            + temp_script);
                            editor.commit();
                        } else {
                            json_arr = new JSONArray(arg0);
                            // Each array element overwrites the row and the same cache key, so
                            // with several elements the last one is what stays.
                            for (int i = 0; i < json_arr.length(); i++) {
                                json = (JSONObject) json_arr.get(i);
                                item_name.setText(json.getString("name"));
                                item_icon.setImageResource(R.drawable.item_default);
                                ImageLoader.getInstance().displayImage(json.getString("icon"), item_icon);
                                String temp_script = "";
                                if (!json.optString("superscript").equals("")) {
                                    initial.setVisibility(View.VISIBLE);
                                    temp_script = json.getString("superscript");
                                    ImageLoader.getInstance().displayImage(temp_script, initial);
                                } else {
                                    temp_script = "1";
                                    initial.setVisibility(View.GONE);
                                }
                                SharedPreferences.Editor editor = sessionPrefs.edit();
                                editor.putString(
                                        groupId,
                                        json.getString("name")
                                                + "######" + json.getString("icon")
                                                + "######" + json.getString("id")
                                                + "######" + 0 + "######"
                                                + temp_script);
                                editor.commit();
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error or missing "name", "icon" or "id" key leaves the row as it
                        // was and writes nothing to the cache.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
