/*
 * Shows emotion images loaded by URL and holds touch handling for previewing a face in a popup.
 * The touch listener records the down position and passes the event to the gesture detector. The
 * detector's long-press callback shows the popup at that offset, and lifting the finger dismisses
 * it. Each gesture callback also shows a toast with its own name.
 */
package com.torbero.chat.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbero.entity.EmotionFace;
import com.torbero.kandongman.R;
import com.torbero.kandongman.views.GifEmotionDetailPopup;

import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.ToastUtil;

/**
 * 表情适配器
 */
public class EmotionAdapter extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private EmotionHolder holder;
    private List<EmotionFace> faces;
    private GifEmotionDetailPopup popup;

    public EmotionAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // gestureListener is an instance field initializer, so it has already run and is non-null
        // when the constructor body passes it here.
        gestureDetector = new GestureDetector(context, gestureListener);
        popup = new GifEmotionDetailPopup(context);
    }

    /**
     * 设置数据
     *
     * @param faces_list
     */
    public void setData(List<EmotionFace> faces_list) {
        this.faces = faces_list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getView index faces directly and rely on this
        // count.
        return faces == null ? 0 : faces.size();
    }

    @Override
    public Object getItem(int i) {
        return faces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            holder = new EmotionHolder();
            view = inflater.inflate(R.layout.emotion_load_adapter_item, null);
            holder.emotionImage = (ImageView) view.findViewById(R.id.image_emotion);
            view.setTag(holder);
        } else {
            holder = (EmotionHolder) view.getTag();
        }
        ImageLoader.getInstance().displayImage(faces.get(i).getUrl(),holder.emotionImage);
        return view;
    }

    private class EmotionHolder {
        private ImageView emotionImage;
    }

    /**
     * The down position of the last touch, in the touched view's coordinates, used as the popup's
     * drop-down offset.
     */
    private int touchX,touchY;

    private GestureDetector gestureDetector;



    GestureDetector.OnGestureListener gestureListener=new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            ToastUtil.makeText(context, "onDown", Toast.LENGTH_SHORT).show();
            // Returning true from onDown lets the detector keep tracking the gesture that follows.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            ToastUtil.makeText(context, "onShowPress", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            ToastUtil.makeText(context, "onSingleTapUp", Toast.LENGTH_SHORT).show();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            ToastUtil.makeText(context, "onScroll", Toast.LENGTH_SHORT).show();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            ToastUtil.makeText(context, "onLongPress", Toast.LENGTH_SHORT).show();
            // The popup anchors to the image in the holder field, which is the one most recently
            // bound in getView, offset by the recorded touch point.
            popup.showAsDropDown(holder.emotionImage,touchX,touchY);
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            ToastUtil.makeText(context, "onFling", Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    /**
     * Returning false leaves the long click unconsumed.
     */
    View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Toast.makeText(context,"4354",Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    View.OnTouchListener touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    ToastUtil.makeText(context,"ACTION_DOWN",Toast.LENGTH_SHORT).show();
                    // Only down events reach the detector. The coordinates are stored right after
                    // forwarding, and onLongPress fires later, after a timeout, so it sees them.
                    gestureDetector.onTouchEvent(motionEvent);
                    touchX= (int) motionEvent.getX();
                    touchY= (int) motionEvent.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    ToastUtil.makeText(context,"ACTION_UP",Toast.LENGTH_SHORT).show();
                    popup.dismiss();
                    break;
            }
            // Every event is consumed, so the view's own click and long-click handling never
            // receives it.
            return true;
        }
    };
}
