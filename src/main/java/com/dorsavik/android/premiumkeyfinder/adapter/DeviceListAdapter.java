/*
 * Holds the BLE device rows shown in a list and turns each into a row view. Callers add or replace
 * entries by matching the device address, and every change calls notifyDataSetChanged so the list
 * redraws. getView reuses row views through a ViewHolder kept in the view tag. It highlights the
 * row at clickPosition in yellow and makes the state icon blink while the device's alarm flag is
 * positive. A single blink animation is shared by all rows.
 */
package com.dorsavik.android.premiumkeyfinder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.domain.BleConnStateData;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;
import com.dorsavik.android.premiumkeyfinder.utility.DebugLogger;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter{
	private final static String TAG = "DeviceListAdapter";
	private final Context mContext;
	private List<BleConnStateData> list;
	/**
	 * Starts at -1, which matches no row, so nothing is highlighted until a caller sets a
	 * position.
	 */
	private int clickPosition;// 点击的条目
	private Animation mAnimation;

	public DeviceListAdapter(Context context, List<BleConnStateData> list) {
		mContext = context;
		this.list = list;
		clickPosition = -1;
		
		// Fades from fully opaque to transparent in 500 ms, then reverses, and repeats forever, so
		// the icon blinks with a one-second cycle.
		mAnimation = new AlphaAnimation(1, 0);
		mAnimation.setDuration(500);        //设置动画持续时间
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);

	}

	/**
	 * Only swaps the reference and does not notify, so the caller must call notifyDataSetChanged
	 * for the list to redraw.
	 */
	public void setList(List<BleConnStateData> list) {
		this.list = list;
	}

	public List<BleConnStateData> getList() {
		return list;
	}

	public int getClickPosition() {
		return clickPosition;
	}

	public void setClickPosition(int clickPosition) {
		this.clickPosition = clickPosition;
	}

	/**
	 * Returns the index of the first entry whose address equals the device's, -1 when none
	 * matches, or -2 when the list, device or address is null; -2 lets callers tell "cannot
	 * compare" apart from "not present".
	 */
	private int contains(BleConnStateData device) {
		if (list == null || device == null || device.getAddress() == null) {
			return -2;
		}

		int position = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getAddress().equals(device.getAddress())) {
				position = i;
				break;
			}
		}

		return position;
	}

	/**
	 * Only replaces an entry that is already listed; an unknown device (-1) or an unusable one
	 * (-2) is ignored, so this never grows the list.
	 */
	public void updateSignalList(BleConnStateData device) {
		DebugLogger.i(TAG, "updateSignalList");
		int i = contains(device);
		DebugLogger.i(TAG, "update updateList: " + i);
		if (i >= 0) {
			updateList(i, device);
			 DebugLogger.i(TAG, "update updateList: " + i);
		}
	}

	public void updateList(BleConnStateData device) {
		DebugLogger.i(TAG, "updateList");
		int i = contains(device);
		// A device with a new address is appended. A result of -2 falls through both branches, so
		// nothing is added.
		if (i == -1) {
			 DebugLogger.i(TAG, "update updateList: " + i);
			list.add(device);
			notifyDataSetChanged();
		} else if (i >= 0) {
			 DebugLogger.i(TAG, "add updateList: " + i);
			updateList(i, device);
		}
	}

	/**
	 * The position must be within 0 and size-1, or the list throws IndexOutOfBoundsException.
	 */
	public void updateList(int position, BleConnStateData device) {
		list.set(position, device);
		notifyDataSetChanged();
	}

	public void removeDevice(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private ImageView devState;
		private TextView devName;
	}

	/**
	 * Any state other than STATE_CONNECTED, including unknown values, gets the disconnected icon.
	 */
	private int getConnectIcon(BleConnStateData connStateData){
		if(connStateData.getConnState() != Constant.STATE_CONNECTED)
			return R.drawable.bt_disconnect_white;
		else
			return R.drawable.bt_connect_white;
	}
	
	private int getSelectConnectIcon(BleConnStateData connStateData){
		if(connStateData.getConnState() != Constant.STATE_CONNECTED)
			return R.drawable.bt_disconnect_yellow;
		else
			return R.drawable.bt_connect_yellow;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after removeDevice.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewHolder holder = null;
		BleConnStateData device = list.get(position);
		// A new row is inflated only when there is no recycled view; the holder saved as the tag
		// saves repeated findViewById calls on later reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_list_row, parent,
					false);

			holder = new ViewHolder();
			holder.devState = (ImageView) convertView
					.findViewById(R.id.listview_dev_state);
			holder.devName = (TextView) convertView
					.findViewById(R.id.listview_dev_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Recycled rows may still carry a running animation from another device, so it is cleared
		// explicitly when the alarm flag is zero or negative.
		if(device.getAlarmFlag() > 0){
			holder.devState.startAnimation(mAnimation);
		} else {
			holder.devState.clearAnimation();
		}
		
		holder.devName.setText(device.getName());
		
		// Both branches set the background, icon and text colour, because a recycled view may keep
		// the highlight from a row it showed before.
		if (position == clickPosition) {
			convertView.setBackgroundResource(R.drawable.bg_devicelistcell_highlight);
			holder.devState.setImageResource(getSelectConnectIcon(device));
			holder.devName.setTextColor(Color.YELLOW);
		} else {
			convertView.setBackgroundResource(R.drawable.bg_devicelistcell_normal);
			holder.devState.setImageResource(getConnectIcon(device));
			holder.devName.setTextColor(Color.WHITE);
		}
		
		DebugLogger.i(TAG, "update updateList: " + device.toString());
		return convertView;
	}

}
