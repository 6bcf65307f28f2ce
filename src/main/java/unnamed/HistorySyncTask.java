/*
 * Syncs video play history and comic reading history with the server in both directions.
 * doInBackground puts every local record from both DAOs, plus their deleted-record maps, into one
 * semicolon-separated string and posts it. It then rebuilds both local tables from the JSON array
 * the server returns. onSyncFinished always sends message 0 to the handler. Only on success does
 * it reset the application's historyChanged flag and clear the deleted maps, so the deletions are
 * sent again after a failed sync. The caller must pass the user id and the accesskey as the first
 * two execute arguments.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.torbero.entity.ComicPage;
import com.torbero.entity.PlayHistory;
import com.torbero.entity.TimedItem;
import com.torbero.kandongman.DongManApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步历史记录的AsyncTask<br/>
 */
public class HistorySyncTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private Handler handlerSync;
    private PlayHistoryDao videoHistory;
    private HistoryDao bookHistory;

    public HistorySyncTask(Context context, Handler handler_sync) {
        this.context = context;
        this.handlerSync = handler_sync;
        this.videoHistory = new PlayHistoryDao(context);
        this.bookHistory = new HistoryDao(context);
    }

    @Override
    protected Boolean doInBackground(String... str) {
        boolean re = false;
        try {
            // Clean-up runs before list() so that the payload reflects each DAO's state after
            // clean-up.
            videoHistory.clearOldData();
            bookHistory.clearOldData();
            // Fewer than two arguments throws here; the outer catch turns that into a false
            // result.
            String userId = str[0];
            String accesskey = str[1];
            String url;
            PlayHistory history_video;
            ComicPage history_comic;
            StringBuffer sb;
            /* 每条记录以分号结尾：资源id,1,更新的时间,...;  已删除的记录：资源id,0,...; */
            ArrayList<TimedItem> list_video = videoHistory.list();
            sb = new StringBuffer();
            for (TimedItem item : list_video) {
                history_video = (PlayHistory) item;
                // Video record fields: series id, 1 (present), playtime, resource type, position,
                // episode id, the "集" marker, name, play type, url.
                sb.append(history_video.getSeriesId()).append(",1,").append(history_video.getPlaytime()).append(",")
                        .append(history_video.getResource_type()).append(",")
                        .append(history_video.getPosition()).append(",").append(history_video.getId()).append(",集,")
                        .append(history_video.getVname()).append(",").append(history_video.getPlayType()).append(",")
                        .append(history_video.getUrl()).append(";");
            }
            ArrayList<TimedItem> list_book = bookHistory.list();
            for (TimedItem item : list_book) {
                history_comic = (ComicPage) item;
                // Comic record fields: book id, 1, playtime, episode name, page index, episode id,
                // the "话" marker, book name. There is no play type or url field.
                sb.append(history_comic.getBook_id()).append(",1,").append(history_comic.getPlaytime()).append(",")
                        .append(history_comic.getEpisode_name()).append(",")
                        .append(history_comic.getPage_index()).append(",").append(history_comic.getEpisode_id())
                        .append(",话,").append(history_comic.getBook_name()).append(";");
            }
            Map<String, ?> set_deleted = videoHistory.getDeleted();
            for (String id : set_deleted.keySet()) {
                // Deleted entries carry only id, 0 and the stored map value, then empty fields;
                // for example, id "42" with value 1700 becomes "42,0,1700,,,,,;".
                sb.append(id).append(",0,").append(set_deleted.get(id)).append(",,,,,;");
            }
            set_deleted = bookHistory.getDeleted();
            for (String id : set_deleted.keySet()) {
                sb.append(id).append(",0,").append(set_deleted.get(id)).append(",,,,,;");
            }
            url = AppConstants2.WATCHED_API_URL + "id=" + userId + "&accesskey=" + accesskey;
            HashMap<String, String> map_params = new HashMap<String, String>();
            map_params.put("data", sb.toString());
            String response = NetworkUtil.post(url, map_params);
            // A response that is not a JSON array throws here, before either local table is wiped,
            // and the result stays false.
            JSONArray json_arr = new JSONArray(response);
            if (json_arr != null) {
                // 不记录accesskey
                Log.i("test", AppConstants2.WATCHED_API_URL + "id=" + userId);
                // Both tables are cleared only after a parsable response, so the server's list
                // fully replaces local history.
                videoHistory.deleteAll();
                bookHistory.deleteAll();
                for (int i = 0; i < json_arr.length(); i++) {
                    // Each item has its own try, so a malformed item is skipped and the rest are
                    // still stored.
                    try {
                        PlayHistory historyVideo;
                        ComicPage historyBook;
                        JSONObject item = json_arr.getJSONObject(i);
                        String id = item.getString("id");
                        // Ids shorter than 9 characters are videos and longer ones are comics:
                        // "12345678" is stored as a video, "123456789" as a comic.
                        if (id.length() < 9) {
                            historyVideo = new PlayHistory();
                            historyVideo.setId(item.getString("ep_id"));
                            historyVideo.setSeriesId(id);
                            historyVideo.setVname(item.getString("ep_name"));
                            historyVideo.setResource_type(item.getInt("ep"));
                            historyVideo.setPosition(item.getInt("watchtime"));
                            historyVideo.setPlaytime(item.getLong("time"));
                            historyVideo.setPlayType(item.optInt("playType"));
                            historyVideo.setUrl(item.optString("mUrl"));
                            videoHistory.updateOrInsert(historyVideo);
                        } else {
                            historyBook = new ComicPage();
                            historyBook.setBook_id(id);
                            historyBook.setBook_name(item.getString("ep_name"));
                            historyBook.setEpisode_id(item.getString("ep_id"));
                            // "ep" is a name string for comics but an int resource type for
                            // videos; for comics it also fills history_index.
                            historyBook.setEpisode_name(item.getString("ep"));
                            historyBook.setPage_index(item.getInt("watchtime"));
                            historyBook.setPlaytime(item.getLong("time"));
                            historyBook.setHistory_index(item.getString("ep"));
                            bookHistory.updateOrInsert(historyBook);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result is true even when some items were skipped by the inner catch.
            re = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    protected void onPostExecute(Boolean re) {
        onSyncFinished(re);
    }

    protected void onSyncFinished(Boolean re) {
        // The handler gets what=0 whether the sync succeeded or not.
        if (handlerSync != null)
            handlerSync.sendEmptyMessage(0);
        if (re) {
            DongManApplication.historyChanged = false;
            // Deleted maps are cleared only after success, so a failed sync resends them next
            // time.
            videoHistory.clearDeleted();
            bookHistory.clearDeleted();
        }
    }
}
