/*
 * Syncs the locally stored favorites with the server in both directions. doInBackground sends
 * every stored favorite and every deletion record as one encoded data string. When the server
 * returns an array, it clears the store and rebuilds it from that array. onPostExecute always
 * notifies the handler. Only when the sync succeeded does it clear the deletion records and reset
 * the application's collectChanged flag.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.torbero.entity.Cartoon;
import com.torbero.kandongman.DongManApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于在本地与服务器之间同步收藏数据
 */
public class SeriesSyncTask extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private FavoriteStore seriesDao;
    private Handler handler;

    public SeriesSyncTask(Context context, Handler handler_sync) {
        this.context = context;
        this.handler = handler_sync;
        seriesDao = new FavoriteStore(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Two params are required, the user id and the access key. Fewer throws, and the task
            // returns false.
            String userId = params[0];
            String accesskey = params[1];
            ArrayList<Cartoon> list = seriesDao.list();
            Map<String, ?> set_deleted = seriesDao.getDeleted();

            StringBuffer sb = new StringBuffer();
            for(Cartoon series : list) {
                String id;
                // A favorite is identified by its video id when it has one, and otherwise by its
                // cartoon id.
                if(series.getVideo_id() == null)
                    id = series.getCartoon_id();
                else
                    id = series.getVideo_id();
                // Each entry is "id,state,time;", with state 1 for kept favorites and 0 for
                // deleted ones. For example, id 42 collected at time T gives "42,1,T;".
                sb.append(id).append(",1,").append(series.getCollectTime()).append(";");
            }

            for(String video_id : set_deleted.keySet()) {
                sb.append(video_id).append(",0,").append(set_deleted.get(video_id)).append(";");
            }

            String data = URLEncoder.encode(sb.toString(), "UTF-8");
            String url_get = AppConstants2.LIKE_API_URL + "id=" + userId +
                    "&accesskey=" + accesskey + "&data=" + data ;
            // A null array leaves the store unchanged, yet the task still returns true, so the
            // deletion records are cleared in onPostExecute.
            JSONArray json_arr = NetworkUtil.getJsonArray(url_get, null, 5000);
            if(json_arr != null) {
                seriesDao.deleteAll();
                // The array is read from its last element to its first before each item is
                // inserted.
                for(int i = json_arr.length() - 1; i >= 0; i--) {
                    try {
                        Cartoon series = new Cartoon();
                        JSONObject item = json_arr.getJSONObject(i);
                        JSONObject info = item.getJSONObject("info");
                        String id = info.getString("id");
                        // Ids longer than 8 characters are stored as cartoons with their update
                        // text. Shorter ids are stored as videos, whose update value must parse as
                        // an int.
                        if(id.length() > 8) {
                            series.setCartoon_id(id);
                            series.setLastup(info.getString("update"));
                        }
                        else {
                            series.setVideo_id(id);
                            series.setCur_num(Integer.parseInt(info.getString("update")));
                        }
                        // The video id is set on every item, including the cartoon ones.
                        series.setVideo_id(id);
                        series.setName(info.getString("name"));
                        series.setCover(info.getString("cover"));
                        seriesDao.updateOrInsert(series);
                    }
                    catch(Exception e) {
                        //直接忽略
                        e.printStackTrace();
                    }

                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    @Override
    protected void onPostExecute(Boolean re) {
        // The handler is notified with what 0 whether the sync succeeded or failed.
        if(handler != null)
            handler.sendEmptyMessage(0);
        if(re) {
            seriesDao.clearDeleted();
            DongManApplication.collectChanged = false;
        }

    }
}
