/*
 * Lists the product categories the user has applied for, or tells them there are none. init wires
 * the back button and the adapter, then readyToLoadMenuData queries FinalDb on a new thread for
 * StateCategory rows with the applied status and posts the result to mHandler as message 0. The
 * handler copies a non-empty result into dataList, which the adapter reads, and refreshes the
 * list. An empty or null result instead opens a dialog whose only button closes the activity.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.StateCategory;

public class ApplyProductActivity extends BaseActivity {

	private static final String TAG = ApplyProductActivity.class.getSimpleName();

	@ViewInject(id = R.id.lv_apply_product)
	ListView lvApplyProduct;

	private List<StateCategory> dataList = new ArrayList<>();

	private ApplyProductAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_product);
		init();
	}

	private void init(){

		this.findViewById(R.id.btn_menu_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplyProductActivity.this.finish();
			}
		});

		adapter = new ApplyProductAdapter();
		lvApplyProduct.setAdapter(adapter);

		readyToLoadMenuData();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch dataList and the adapter; messages with any other what value are ignored.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				List<StateCategory> list = (List<StateCategory>) msg.obj;
				// A non-empty list replaces the old rows wholesale; for example, three rows from
				// the query give getCount() a value of 3 after the refresh.
				if (list!=null && list.size()>0){
					dataList.clear();
					dataList.addAll(list);

					adapter.notifyDataSetChanged();
				}else{
					readyToShowApplyRem();
				}
				break;
			}
		};
	};

	/**
	 * 准备显示'未申请'提示
	 */
	private void readyToShowApplyRem(){

		// String.format has no arguments here, so the text comes back exactly as written.
		String needApplyStr 		= String.format("您还没有申请任何产品，如果申请产品，请到'未订阅'中申请.") ;

		AlertDialog dialog = new AlertDialog.Builder(ApplyProductActivity.this)
				.setMessage(needApplyStr)
				.setNeutralButton("好", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApplyProductActivity.this.finish();

					}
				})
				.create();

		// Not cancelable, so the only way out is the button, which finishes the activity.
		dialog.setCancelable(false);
		// Showing is skipped when the activity is already finishing, so no dialog is attached to a
		// closing window.
		if(null != dialog && !ApplyProductActivity.this.isFinishing() && !dialog.isShowing())
		{
			dialog.show();
		}
	}

	/**
	 * 准备加载product menu数据
	 */
	private void readyToLoadMenuData(){
		new Thread(){

			@Override
			public void run() {
				FinalDb finalDb = FinalDb.create(ApplyProductActivity.this);
				int status = ApplyStatus.Applied.GetValue();
				// The where clause is built by appending the status enum's numeric value to the
				// column name.
				List<StateCategory> list = finalDb.findAllByWhere(StateCategory.class, "applyStatus=" + status);

				// what is 0 so that it matches the only case the handler handles.
				Message msg = mHandler.obtainMessage(0);
				msg.obj = list;
				mHandler.sendMessage(msg);
			}

		}.start();
	}


	public class ApplyProductAdapter extends BaseAdapter{

		private LayoutInflater inflater;

		public ApplyProductAdapter() {
			inflater = LayoutInflater.from(ApplyProductActivity.this);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size() ;
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position) ;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;
			// Child views are inflated and cached only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				viewholder = new ViewHolder();
				convertView = inflater.inflate(R.layout.product_listview_item, parent, false);

				viewholder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				viewholder.btnApplyStatus = (Button) convertView.findViewById(R.id.btn_apply_status);
				// The status button is hidden because every row on this screen is already applied.
				viewholder.btnApplyStatus.setVisibility(View.GONE);

				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}


			StateCategory item = dataList.get(position);
			viewholder.tvTitle.setText(item.getName());


			return convertView;
		}

		public class ViewHolder {
			TextView tvTitle;
			Button btnApplyStatus ;
		}

	}

}
