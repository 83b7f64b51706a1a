/*
 * Binds each Item to a ListView row and reuses inflated rows through a ViewHolder stored as a view
 * tag under R.id.holder. When a directory path is given, rows whose names contain a recording
 * extension show that file's size; other rows show the item number. Each row's checked look is
 * copied from the ListView's check state, and row ids come from Item.getId.
 */
package fr.velletro.selectablelisttutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvilor.smartcallrecorderfree.Item;
import com.norvilor.smartcallrecorderfree.R;

import fr.velletro.widget.CheckableRelativeLayout;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ItemListAdapter extends ArrayAdapter<Item> {

	/**
	 * Caches the four child views of one row, so recycled rows skip repeated findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView id;
		public TextView caption;
		public ImageView iv;
		public CheckableRelativeLayout layout;

		public ViewHolder(View base) {
			id = (TextView) base.findViewById(R.id.itemId);
			caption = (TextView) base.findViewById(R.id.itemCaption);
			iv = (ImageView) base.findViewById(R.id.iv);
			layout = (CheckableRelativeLayout) base.findViewById(R.id.layout);
		}
	}

	Context					context;
	AsyncTask<String, Void, Bitmap>	contactPhotoTask;
	/**
	 * Directory that is put before item names to find recording files; an empty string turns size
	 * captions off.
	 */
	String					recordingOrType;

	private LayoutInflater	li;

	public ItemListAdapter(Context context, List<Item> list, String rec) {
		super(context, 0, list);
		this.li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		recordingOrType = rec;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Item item = getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = this.li.inflate(R.layout.item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.id.holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.holder);
		}
		
		holder.id.setText(item.getItemName());
		try {
			// Recording files show their size; everything else shows the item number
			if (recordingOrType.equals("")
					|| (!item.getItemName().contains(".3gp")
							&& !item.getItemName().contains(".mp4") && !item
							.getItemName().contains(".amr")))
				holder.caption.setText(item.getItemNo());
			else {
				// Sizes under 1,000,000 bytes are divided by 1024 and shown as kb, and larger ones
				// are divided by 1,000,000 and shown as mb. So 512000 bytes gives 500.00kb and
				// 2500000 gives 2.50mb; a missing file has length 0 and shows 0.00kb.
				File myRecording = new File(recordingOrType + "/"
						+ item.getItemName());
				if (myRecording.length() < 1000000)
					holder.caption.setText(context.getResources().getString(
							R.string.file_size)
							+ ": "
							+ new DecimalFormat("####0.00")
									.format((double) myRecording.length() / 1024)
							+ "kb");
				else
					holder.caption.setText(context.getResources().getString(
							R.string.file_size)
							+ ": "
							+ new DecimalFormat("####0.00")
									.format((double) myRecording.length() / 1000000)
							+ "mb");
			}
		} catch (Exception e) {
			// Any failure, such as a null path string, falls back to the item number.
			holder.caption.setText(item.getItemNo());
		}
		
		holder.id.setTextSize(18);
		holder.id.setTextColor(Color.parseColor("#525252"));
		holder.id.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		holder.id.setText(item.getItemName());

		holder.caption.setTextSize(16);
		holder.caption.setTextColor(Color.BLACK);
		
		holder.iv.setImageDrawable(context.getResources().getDrawable(
				R.drawable.blank_avatar));

		// The parent must be a ListView, or this cast throws.
		final ListView lv = (ListView) parent;
		// Set on every call, because a recycled row still holds the checked state of the item it
		// showed before.
		holder.layout.setChecked(lv.isItemChecked(position));

		return convertView;
	}

	/**
	 * Stable ids let the ListView track checked rows by Item.getId, so those ids should be unique
	 * per item.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}
}
