/*
 * Shows a grid of emotion images decoded from file paths, with a caption under each cell except in
 * compact mode. setData supplies parallel path and name lists plus a type flag: typeSize 2 gives
 * small cells without captions, and any other value gives larger cells with names.
 */
package com.torbero.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbero.kandongman.R;

import java.util.List;

public class EmotionGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> emotionPaths;
    private List<String> emotionNames;
    private int typeSize;
    private int screenWidth;
    private int extraSize;

    /**
     * Needs an Activity rather than a plain Context to read the screen width from its window
     * manager; that width sets the cell size.
     */
    public EmotionGridAdapter(Activity context) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    /**
     * When type_size is not 2, emotions_name must have an entry for every index of emotios_path,
     * because getView reads both lists at the same position.
     */
    public void setData(List<String> emotios_path, List<String> emotions_name, int type_size) {
        this.emotionPaths = emotios_path;
        this.emotionNames = emotions_name;
        this.typeSize = type_size;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return emotionPaths == null ? 0 : emotionPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return emotionPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_newexpression_grid,
                    null);
            holder.emotionImage = (ImageView) convertView
                    .findViewById(R.id.item_image);
            holder.emotionText = (TextView) convertView
                    .findViewById(R.id.item_text);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.emotionImage.getLayoutParams();
            // On a 1080 px wide screen, type 2 gives 90 px square images and any other type gives
            // 180 px. Size is set only when a cell is inflated, so a recycled cell keeps the size
            // it got at inflation.
            if (typeSize == 2) {
                params.width = screenWidth / 12;
                params.height = screenWidth / 12;
            } else {
                params.width = screenWidth / 6;
                params.height = screenWidth / 6;
            }
            holder.emotionImage.setLayoutParams(params);
            
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The file is decoded again on every bind; if decoding fails, BitmapFactory returns null
        // and the cell shows no image.
        holder.emotionImage.setImageBitmap(BitmapFactory.decodeFile(emotionPaths.get(position)));
        // Visibility is set on every bind because a recycled cell keeps whatever visibility it had
        // before.
        if (typeSize == 2) {
            holder.emotionText.setVisibility(View.GONE);
        } else {
            holder.emotionText.setVisibility(View.VISIBLE);
            holder.emotionText.setText(emotionNames.get(position));
        }
        return convertView;
    }


    private final class ViewHolder {
        private ImageView emotionImage;
        private TextView emotionText;
    }

}
