/*
 * Shows a small wrap-content pop-up offering five score choices (ten, eight, six, four, two) and
 * forwards a tap on any of them to the one listener the caller passes in. The constructor inflates
 * the layout and sets it as content. It then finds the five TextViews and binds them, in that
 * order, because bindListeners needs the views that findViews fills. All choices share one
 * listener, so it must tell them apart from the view it receives.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbero.kandongman.R;

public class ScorePopupWindow extends PopupWindow{

    private View contentView;
    private View.OnClickListener clickListener;
    private Context context;
    private LayoutInflater inflater;
    private TextView scoreTenView,scoreEightView,scoreSixView,scoreFourView,scoreTwoView;


    public ScorePopupWindow(Context context, View.OnClickListener btClickListener) {
        super(context);
        this.context = context;

        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.item_select_data, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        // The int has no alpha byte, so the background is fully transparent.
        ColorDrawable dw = new ColorDrawable(0xcccccc);
        setBackgroundDrawable(dw);

        findViews(contentView);
        bindListeners(btClickListener);
    }

    private void findViews(View view) {
        scoreTenView = (TextView) view.findViewById(R.id.score_ten);
        scoreEightView = (TextView) view.findViewById(R.id.score_eight);
        scoreSixView = (TextView) view.findViewById(R.id.score_six);
        scoreFourView = (TextView) view.findViewById(R.id.score_four);
        scoreTwoView = (TextView) view.findViewById(R.id.score_two);
    }

    /**
     * The same listener object is attached to all five choices.
     */
    private void bindListeners(View.OnClickListener btClickListener) {
        scoreTenView.setOnClickListener(btClickListener);
        scoreEightView.setOnClickListener(btClickListener);
        scoreSixView.setOnClickListener(btClickListener);
        scoreFourView.setOnClickListener(btClickListener);
        scoreTwoView.setOnClickListener(btClickListener);
    }


}
