/*
 * Generic base adapter: a subclass gives the row layout id and fills each row in convert through a
 * CommonViewHolder, which inflates or recycles the row and caches its child views. The adapter
 * also keeps a per-position selection map, all false, rebuilt whenever data is set, and a list of
 * every holder that getView hands out.
 */
package com.torbero.kandongman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CommonAdapter<T> extends BaseAdapter{
	protected Context context;
	protected List<T>data;
	protected LayoutInflater inflater ;
	protected final int layoutId;
	private Map<Integer, Boolean> selectedMap;
	private List<CommonViewHolder> holderList;
	
	public void setData(List<T> list){
		this.data = list;	
		initSelectedMap();
		notifyDataSetChanged();	
	}
	public CommonAdapter(Context context, List<T> mDatas, int mItemLayoutId) {

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.data = mDatas;
	
		layoutId = mItemLayoutId;
		initSelectedMap();
	}
	
	@Override
	public int getCount() {
		
		return data == null ? 0 : data.size();
	}
	
	@Override
	public Object getItem(int position) {
		
		return data.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	/**
	 * Rebuilds both the selection map and the holder list; data must not be null here, since its
	 * size is read.
	 */
	private void initSelectedMap() {
		selectedMap = new HashMap<Integer, Boolean>();
		holderList = new ArrayList<CommonViewHolder>();
		for (int i = 0; i < data.size(); i++) {
			selectedMap.put(i, false);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		CommonViewHolder mHolder = createHolder(position, convertView, parent);
		// Appended on every bind, so a recycled holder is listed again each time it is reused.
		holderList.add(mHolder);
		convert(mHolder,(T)getItem(position),position);
		return mHolder.getConvertView();
	}
	
	
	private CommonViewHolder createHolder(int position, View convertView,
			ViewGroup parent) {
		CommonViewHolder holder = CommonViewHolder.get(context, convertView, parent, layoutId, position);
		return holder;
	}
	
	
	public abstract void convert(CommonViewHolder holder,T t,int position);

	public Map<Integer, Boolean> getSelectedMap() {
		return selectedMap;
	}
	public List<CommonViewHolder> getHolderList() {
		return holderList;
	}

}
