/*
 * Runs a paged video search through DongManApiClient in the background and posts the result map to
 * resultHandler.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class VideoSearchTask extends AsyncTask<String, Integer, Map<String,Object>> {
    private Context context;

    /**
     * Public and set by the constructor. searchVideos reads them only when the task runs, so
     * values changed before execute are the ones used.
     */
    public  Handler resultHandler;
    public  int choiceType;
    public  String keyWords;
	public  int currentPage;



    public VideoSearchTask(Context context, Handler handle_search_results, String key_words, int current_page, int choice_type) {
        this.context = context;
        this.resultHandler = handle_search_results;
        this.keyWords=key_words;
		this.currentPage=current_page;
        this.choiceType=choice_type;

    }
    @Override
    protected Map<String, Object> doInBackground(String... params) {
        return searchVideos(params);
    }

    /**
     * The handler hears only about non-null results. A null map or an exception leaves it without
     * a message, and the task returns the map or null.
     */
    protected Map<String, Object>  searchVideos(String... strs) {
        Map<String, Object> map=null;
        try {
            DongManApiClient parse=new DongManApiClient(this.context);
            map=parse.getSearchResult(keyWords,currentPage,choiceType);
			if (map!=null) {
				Message msg = new Message();
				msg.obj = map;
				resultHandler.sendMessage(msg);
			}

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }



}
