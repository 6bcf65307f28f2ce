/*
 * Decodes an image file into a PhotoView at a requested size in the background and caches the
 * decoded bitmap by path. A ProgressBar is shown meanwhile when ImageUtils reports a non-zero
 * picture degree.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.easemob.util.ImageUtils;
import com.torbero.chat.Utils.ImageCache;
import com.torbero.chat.widget.photeview.PhotoView;
import com.torbero.kandongman.R;

public class PhotoLoadTask extends AsyncTask<Void, Integer, Bitmap> {
    private Context context;
    private int width;
    private int height;
    private String path;
    private PhotoView photoView;
    private ProgressBar progressBar;



    public PhotoLoadTask(Context context, String path,PhotoView photoView,ProgressBar pb,int width,int height) {
        this.context = context;
        this.path = path;
        this.photoView = photoView;
        this.progressBar = pb;
        this.width=width;
        this.height=height;
    }
   	@Override
	protected Bitmap doInBackground(Void... params) {
		return decodeImage(params);
	}
    @Override
    protected void onPostExecute(Bitmap result) {
    	
        showResult(result);
    }
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
        // A zero degree shows the view at once with the bar hidden. Any other degree hides the
        // view until showResult runs.
        int degree = ImageUtils.readPictureDegree(path);
        if (degree != 0) {
			progressBar.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.INVISIBLE);
        }else {
			progressBar.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
		}

    }
    protected Bitmap decodeImage(Void ... params) {
    	
        // width and height come from the constructor and serve as the scaling target.
        Bitmap bitmap =ImageUtils.decodeScaleImage(path, width, height);
      
        return bitmap;
        
    }
	/**
	 * Always hides the bar and shows the view. Only a decoded bitmap is cached under path; a null
	 * result is replaced by the item_default drawable, which is shown but not cached.
	 */
	protected void showResult(Bitmap result) {
		super.onPostExecute(result);
			progressBar.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
         	if(result!=null)
         	{
         		ImageCache.getInstance().put(path, result);
         	}else {
					result = BitmapFactory.decodeResource(context.getResources(), R.drawable.item_default);
			}
         	photoView.setImageBitmap(result);
	}

}
