/*
 * Runs a user registration request in an AsyncTask: doInBackground calls registerUser, which needs
 * a data connection. It sends the device id and an MD5 key built from it to the registration url.
 * A reply whose error field is anything but "1" counts as success: it stores is_user_created in
 * the preferences_is_first preferences and sends message 0 to the handler, if one was given.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.torbero.kandongman.DongManApplication;

/**
 * Registers this device's user off the main thread.
 */
public class UserRegisterTask extends AsyncTask{

    private Context context;
    private Handler handler;
    private SharedPreferences preferences;
    @Override
    protected Object doInBackground(Object[] params) {
        // The Boolean result comes back as a raw Object, and the task's params are ignored.
        return registerUser();
    }

    public UserRegisterTask(Context context, Handler handler){
        this.context=context;
        this.handler=handler;
    }

    protected Boolean registerUser(String... params) {
        if(NetworkUtil.dataConnected(context)){
            // The key hashes the device id placed between a fixed prefix and suffix, so the same
            // id always yields the same key.
            String key=Md5Util.getMD5Str("YOUR_SALT_PREFIX_"+DongManApplication.deviceId+"_YOUR_SALT_SUFFIX");
            String urlPath=AppConstants2.CREATE_COSER_USER_API_URL+"uid="+DongManApplication.deviceId+"&key="+key;
            String re;
            try {
                // Any exception thrown while fetching or reading the reply is printed, and the
                // method then returns false.
                re = NetworkUtil.getJsonObject(urlPath, null, 10000).getString("error");
                Log.i("test",AppConstants2.CREATE_COSER_USER_API_URL+"uid="+DongManApplication.deviceId+"  return:"+re);
                if(!"1".equals(re)){
                    preferences = context.getSharedPreferences("preferences_is_first", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor =preferences.edit();
                    editor.putBoolean("is_user_created", true);
                    editor.commit();
                    // Sent from the background thread; the handler delivers the message on its own
                    // Looper.
                    if(handler != null) handler.sendEmptyMessage(0);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
