/*
 * Shows product categories as title rows, filled one at a time through addData or in bulk by
 * loadProducts. loadProducts reads the list from the local category database on a worker thread
 * and posts it to a Handler. The Handler then replaces dataList on the thread that built the view
 * and refreshes the adapter. An empty result shows a reminder dialog instead and keeps the current
 * rows.
 */
package com.zenvator.coberim.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.StateCategory;

public class ApplyOrderProductListPanel extends ListView {

	private ApplyProductAdapter adapter;
	private Context ctx;
	/**
	 * Backing list shared by the adapter, addData and the handler. Every change must be followed
	 * by notifyDataSetChanged on the view's thread, because the adapter reads this list directly.
	 */
	private List<StateCategory> dataList;
	private User self;

	public ApplyOrderProductListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.dataList = new ArrayList<StateCategory>();

		init(context);
	}

	public ApplyOrderProductListPanel(Context context) {
		super(context);
		this.dataList = new ArrayList<StateCategory>();

		init(context);
	}

	private void init(Context context) {
		ctx = context;

		self = SettingUtils.getInstance(ctx).getCurrentUser();

		adapter = new ApplyProductAdapter();
		setAdapter(adapter);
	}

	public class ApplyProductAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ApplyProductAdapter() {
			inflater = LayoutInflater.from(ctx);
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public int getCount() {
			if (dataList == null) {
				return 0;
			}

			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			TextView tvTitle;
			Button btnApplyStatus;
		};

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.product_listview_item,
						parent, false);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.btnApplyStatus = (Button) convertView
						.findViewById(R.id.btn_apply_status);
				// The status button is hidden only when a row is first inflated, and recycled rows
				// keep that state.
				holder.btnApplyStatus.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StateCategory product = dataList.get(position);
			holder.tvTitle.setText(product.getName());

			return convertView;
		};

	}

	/**
	 * Appends sc unless an existing item has the same cateId, compared ignoring case. For example,
	 * "A1" after "a1" is dropped and the adapter is not notified. Existing items' cateIds must be
	 * non-null.
	 */
	public void addData(StateCategory sc) {
		boolean isExisted = false;

		for (StateCategory item : dataList) {
			if (item.getCateId().equalsIgnoreCase(sc.getCateId())) {
				isExisted = true;
				break;
			}
		}

		if (!isExisted) {
			dataList.add(sc);
			adapter.notifyDataSetChanged();
		}
	}

	public void loadProducts() {
		new Thread() {
			@Override
			public void run() {
				List<StateCategory> products = StateCategoryDBHandler
						.getInstance(ctx).getApplyOrderProductList();
				// Code 20 is the only one the handler acts on. The message carries the possibly
				// null list back to the view's thread.
				Message msg = mHandler.obtainMessage(20);
				msg.obj = products;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 20: {
				List<StateCategory> products = (List<StateCategory>) msg.obj;
				// A null or empty result shows the reminder and leaves the current rows untouched
				// rather than clearing them.
				if (products == null || products.size() <= 0) {
					readyToShowApplyRem();
				} else {
					dataList.clear();
					dataList.addAll(products);
					adapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
			}

		};
	};

	/**
	 * ctx must be an Activity, since it is cast for the isFinishing check. The dialog is not shown
	 * while that Activity is finishing.
	 */
	private void readyToShowApplyRem() {
		String rem = String.format("您还没有申请任何产品，如果申请产品，请到'申请订阅'中申请.");
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).setMessage(rem)
				.setNeutralButton("好", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();

		// Back presses and outside touches cannot dismiss the dialog; only its button, which
		// cancels it, can.
		alertDialog.setCancelable(false);
		if (alertDialog != null && !((Activity) ctx).isFinishing()
				&& !alertDialog.isShowing()) {
			alertDialog.show();
		}
	}
}
