/*
 * Loads images for ImageViews off the UI thread and keeps finished drawables in a static map keyed
 * by url or local path. loadImgAsync is the entry point: it drops a request already in flight,
 * tags the view with the url, and calls loadDrawable. loadDrawable returns a cached drawable at
 * once, or marks the url as pending and starts a thread. That thread waits the given delay and
 * loads only if the url is still in the list passed to setVisibleImgs, so that list must be set
 * before any load thread wakes. The result reaches the UI through a Handler and the callback,
 * while recycle and recycleOnExit free bitmaps and drop cache entries.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
    /**
     * A null value means a load is in progress, and a non-null value is the finished drawable.
     * Finished entries stay until recycle or recycleOnExit removes them. The load threads write
     * to it while the UI thread reads it, so access is synchronized.
     */
    private static Map<String, Drawable> imageCache = null;
	private static AsyncImageLoader instance = null;
    /**
     * Urls currently on screen, replaced as a whole by setVisibleImgs; each load thread checks it
     * after its delay and gives up on any url not in it.
     */
    private ArrayList<String> visibleImgs;

    private AsyncImageLoader() {  
        if (imageCache == null) {
            // The map is static, so only the first instance builds it; synchronizedMap makes each
            // single call atomic, which matters because load threads and the UI thread both use
            // it.
            imageCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
        }
    }

    /**
     * 单例模式懒汉式
     */
    public static AsyncImageLoader getInstance() {
        // Created lazily on the first getInstance call; every later call returns that same
        // instance.
        if (instance == null) {
            instance = new AsyncImageLoader();
        }
        return instance;
    }
    
    public void setVisibleImgs(ArrayList<String> visibleImgs) {
        this.visibleImgs = visibleImgs;
    }

    /**
     * Called on the thread that created the Handler in loadDrawable, with the loaded drawable and
     * the url it was loaded for.
     */
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    } 
    
    /*
     * 图片用完后,强迫回收
     */
    public void recycle(String imageUrl) {
        // A pending entry has a null value, so it is only removed and nothing is recycled; an
        // unknown url changes nothing.
        if (imageCache.containsKey(imageUrl)) {
            Drawable drawable = imageCache.get(imageUrl);
            
            // Removing the entry before recycling means a later request for this url reloads the
            // image instead of getting a recycled bitmap.
            imageCache.remove(imageUrl);
            
            // A null value casts to null without error, which is how pending entries pass through
            // the null check below.
            BitmapDrawable bd = (BitmapDrawable)drawable;
            Bitmap bitmap = null;
            if (bd != null) bitmap = bd.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                Log.i("test", "\u56de\u6536Bitmap:" + imageUrl);
                bitmap.recycle();
                System.gc();
            }
        }
    }
    
    /**
     * 预先启动新线程加载图片
     * 
     *  1、已经加载则返回，正在加载排除重复请求
     *  2、启动后延时delay再检测可见再开始处理
     */
    private Drawable loadDrawable(final String imageUrl,final long delay,
            final ImageCallback imageCallback) {

        // A pending url (key present, value null) falls through and would start a second thread;
        // loadImgAsync filters that case out before calling here.
        if (imageCache.containsKey(imageUrl)) {
            Drawable cachedDrawable = imageCache.get(imageUrl);
            if(cachedDrawable != null){
                Log.i("test", "\u4eceimageCache\u4e2d\u83b7\u53d6:" + imageUrl);
                return cachedDrawable;
            }
        }

        // A Handler made with no arguments binds to the calling thread's Looper, so this method
        // must run on a thread that has one, normally the UI thread, where the callback then runs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
            }
        };
        
        /*一进入即放入缓存，避免重复请求*/
        imageCache.put(imageUrl, null);
        new Thread() {  
        	@Override  
        	public void run() { 
        	    Log.i("test", "\u52a0\u5165imageCache\uff1a" + imageUrl);//加入缓存请求
        	    
        	    /*休眠及检测可见*/
        	    try {
                    // An interrupt only cuts the wait short; the visibility check below still
                    // runs.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        	    
        	    /*确认可见时才加载图片及计入缓存*/
        	    if (visibleImgs.contains(imageUrl)) {
                    Drawable drawable;
                    // Any url beginning with "http", so https too, goes over the network; anything
                    // else, such as a file path, is read through FileUtil.
                    if (imageUrl.startsWith("http")) drawable = loadImageFromUrl(imageUrl);
                    else drawable = loadImageFromLocal(imageUrl);
                    
                    if (drawable != null) {
                        // Stored before the message is sent, so the callback and any later request
                        // both find the finished entry.
                        imageCache.put(imageUrl, drawable);
                        
                        // The message's obj carries the drawable, which handleMessage casts back
                        // and passes to the callback.
                        Message message = handler.obtainMessage(0, drawable);

                        handler.sendMessage(message);
                    } else {
                        Log.i("test", "\u653e\u5f03\u5931\u8d25\uff1a" + imageUrl);
                        // The placeholder goes, so a later request for this url tries again.
                        imageCache.remove(imageUrl);
                    }
                } else {//休眠后确认不可见，移除图片加载
                    Log.i("test", "\u653e\u5f03\u8bf7\u6c42\uff1a" + imageUrl);
                    // Dropping the placeholder lets the url be requested again once it becomes
                    // visible.
                    imageCache.remove(imageUrl);
                }
        	}  
        }.start();
              
        // Null covers both a load that will finish later and one that will be dropped after the
        // visibility check; the caller cannot tell these apart.
        return null;
    }  
    
    public Drawable loadImageFromUrl(String url) {  
        Log.i("test", "\u7f51\u7edc\u8bf7\u6c42\uff1a" + url);
        URL connectUrl;
        InputStream inputStream = null;
        try {
            connectUrl = new URL(url);
            // On a malformed url or an I/O failure the exception is printed and inputStream stays
            // null, and that null is still passed to createFromStream.
            inputStream = (InputStream) connectUrl.getContent();  
        } catch (MalformedURLException malformedException) {
            malformedException.printStackTrace();
        } catch (IOException e) {  
            e.printStackTrace();  
        }
        Drawable drawable = Drawable.createFromStream(inputStream, "src");
        // Closing the stream once read releases its connection.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;  
    }
    
    /**
     * Returns null when FileUtil yields no bitmap, which loadDrawable treats as a failed load.
     */
    public Drawable loadImageFromLocal(String uri) {
        Bitmap bitmap = FileUtil.getLocalBitmap(uri);
        BitmapDrawable bd = null;
        if (bitmap != null) bd = new BitmapDrawable(bitmap);
        return bd;
    }
    
    public void loadImgAsync(final Context context, final ImageView imageView, final String imageUrl,long delay) {
        Log.i("test", "loadImgAsync:" + imageUrl);
        // Null or empty urls are ignored without touching the view.
        if (imageUrl == null || imageUrl.equals("")) return;
        //已经预加载但还没加载完成,放弃此次重复请求
        if (imageCache.containsKey(imageUrl) && imageCache.get(imageUrl) == null) {
        	Log.i("test", "\u56fe\u7247\u5df2\u7ecf\u542f\u52a8\u52a0\u8f7d\uff0c\u653e\u5f03\u91cd\u590d\u8bf7\u6c42\uff1a"+imageUrl);
        	return;
        }
        // The tag records the latest url this view wants; the callback compares against it, so a
        // view reused for several urls shows only its newest one.
        if (imageView != null) imageView.setTag(imageUrl);
        Drawable cachedImage = loadDrawable(imageUrl,delay, new ImageCallback() {
            //图片加载完成后回调
            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                // A view reused for another url meanwhile keeps that url's image.
                if (imageView != null && imageDrawable != null && imageUrl.equals(imageView.getTag())) {
                    showImage(imageView, imageDrawable);
                }
            }
        });

        if (imageView != null) {
            if (cachedImage == null) {
                    // While the load runs, the old image is cleared, so a reused view does not
                    // keep showing another url's picture.
                    imageView.setImageDrawable(null);
            } else if (imageView.getTag().equals(imageUrl)){
                showImage(imageView, cachedImage);
                Log.i("test", "\u663e\u793a\u7f13\u5b58\u4e2d\u7684\uff1a" + imageUrl);
            }
        }
    }
    
    /**
     * Keeps the layout width and sets the height to match the drawable's aspect ratio with integer
     * division: width 300 and a 600x400 image give 300*400/600 = 200, and a 600x401 image also
     * gives 200.
     */
    private void showImage(ImageView imageView, Drawable imageDrawable) {
        int srcWidth = imageDrawable.getIntrinsicWidth();
        int srcHeight = imageDrawable.getIntrinsicHeight();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = (params.width * srcHeight)/srcWidth;
        imageView.setLayoutParams(params);
        Log.i("test","\u56fe\u7247\u5bbd\u9ad8\uff1a"+params.width+","+params.height);
        imageView.setImageDrawable(imageDrawable);
    }

    /*
     * 适用于退出时回收，遍历回收全部
     */
    public void recycleOnExit() {
        // Walks a copy of the values so the synchronized map is not iterated directly while load
        // threads write to it; pending null values fail the bd null check and are skipped.
        for (Drawable drawable : new ArrayList<Drawable>(imageCache.values())) {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            Bitmap bitmap = null;
            if (bd != null) bitmap = bd.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        }
        // The recycled drawables go, so a screen opened again loads its images anew.
        imageCache.clear();
    }
}
