/*
 * Lists the user's ordered product categories and opens the message list for a tapped one.
 * loadProducts reads ordered products from the local category database on a worker thread and
 * posts them as code 0. The handler replaces dataList only for a non-empty result and always ends
 * the pull-to-refresh. A pull triggers readyToLoadProductFromServer, which fetches the user's
 * products over HTTP, rewrites their ordered status in the local database, then posts code 1. Code
 * 1 makes the handler reload from the database, so the rows are always drawn from the database and
 * the server step only updates it.
 */
package com.zenvator.coberim.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.charon.pulltorefreshlistview.PullToRefreshListView;
import com.google.gson.Gson;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.bean.OrderedProductResponse;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.ui.MsgListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;

public class OrderedProductListPanel extends PullToRefreshListView implements
		AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {

	private CategoryAdapter categoryAdapter;

	/**
	 * Created in initial on the constructing thread, so every dataList change and adapter
	 * notification happens there.
	 */
	private Handler mHandler;

	private List<StateCategory> dataList;

	private Context context;

	public OrderedProductListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		dataList = new ArrayList<StateCategory>();
		initial(context);
	}

	public OrderedProductListPanel(Context context) {
		super(context);
		dataList = new ArrayList<StateCategory>();
		initial(context);
	}

	private void initial(Context context) {
		this.context = context;

		mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0: {
					List<StateCategory> list = (List<StateCategory>) msg.obj;
					// A null or empty result keeps the previous rows, but onRefreshComplete still
					// runs so the refresh ends.
					if (list != null && list.size() > 0) {
						dataList.clear();
						dataList.addAll(list);
						categoryAdapter.notifyDataSetChanged();
					}
					onRefreshComplete();
					break;
				}
				// Ignores msg.obj and reloads from the database, which ends the refresh chain
				// through case 0.
				case 1: {
					loadProducts();
					break;
				}
				default:
					break;
				}

			};
		};

		categoryAdapter = new CategoryAdapter();
		setAdapter(categoryAdapter);
		setOnItemClickListener(this);
		setOnRefreshListener(this);
	}

	public void loadProducts() {
		new Thread() {
			@Override
			public void run() {
				List<StateCategory> products = StateCategoryDBHandler
						.getInstance(context).getOrderedProductList();

				Message msg = mHandler.obtainMessage(0);
				msg.obj = products;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sorts the caller's list in place by parent id, then by id. Each run of equal parent ids
	 * becomes a single-entry map, keyed by a new parent StateCategory built from the child's
	 * parent id and name. For example, (P1,c2),(P2,c3),(P1,c1) gives [P1:[c1,c2]] and [P2:[c3]].
	 * The result is posted as code 1.
	 */
	protected void readyToCheckCateList(final List<StateCategory> cateList) {
		new Thread() {
			@Override
			public void run() {
				Collections.sort(cateList, new Comparator<StateCategory>() {

					@Override
					public int compare(StateCategory sc1, StateCategory sc2) {
						String pCateId1 = sc1.getParentCateId();
						String pCateId2 = sc2.getParentCateId();

						if (!pCateId1.equalsIgnoreCase(pCateId2)) {
							return pCateId1.compareTo(pCateId2);
						} else {
							return sc1.getCateId().compareTo(sc2.getCateId());
						}
					}
				});

				List<Map<StateCategory, List<StateCategory>>> tmpList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
				StateCategory preCate = null;
				List<StateCategory> tmpCateList = null;
				for (StateCategory sc : cateList) {
					// A child whose parent id differs from the current group's id closes that
					// group, and the next check opens a new one.
					if (preCate != null
							&& !sc.getParentCateId().equalsIgnoreCase(
									preCate.getCateId())) {
						preCate = null;
						tmpCateList = null;
					}

					if (preCate == null) {
						preCate = new StateCategory();
						preCate.setCateId(sc.getParentCateId());
						preCate.setName(sc.getParentCateName());

						Map<StateCategory, List<StateCategory>> tmpMap = new HashMap<StateCategory, List<StateCategory>>();
						tmpCateList = new ArrayList<StateCategory>();
						tmpMap.put(preCate, tmpCateList);
						tmpList.add(tmpMap);
					}

					tmpCateList.add(sc);
				}

				Message msg = mHandler.obtainMessage(1);
				msg.obj = tmpList;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is not a data row, so tapped row n reads dataList index n-1.
		if (position > 0) {
			StateCategory sc = (StateCategory) categoryAdapter
					.getItem(position - 1);
			Intent intent = new Intent(context, MsgListActivity.class);
			// The category reaches the activity through a static field set before the start.
			// context must be an Activity for the cast below.
			MsgListActivity.category = sc;
			((Activity) context).startActivity(intent);
		}
	}

	public class CategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public CategoryAdapter() {
			inflater = LayoutInflater.from(context);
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

		public View getView(int position, View convertView, ViewGroup parent) {
			View childView;
			if (convertView == null) {
				childView = inflater.inflate(R.layout.child_listview_item, null);
			} else {
				childView = convertView;
			}

			TextView tvCateChildTitle = (TextView) childView
					.findViewById(R.id.tv_child_cate_title);
			StateCategory sc = (StateCategory) getItem(position);
			// Recycled rows are reused as is, and a null entry shows an empty title.
			tvCateChildTitle.setText(sc == null ? "" : sc.getName());

			return childView;
		};
	}

	@Override
	public void onRefresh() {
		readyToLoadProductFromServer();
	}

	public void readyToLoadProductFromServer() {
		new Thread() {
			public void run() {
				String getURL = "https://push.example/GetUserInfo.ashx?handphone="
						+ SettingUtil.GetInstance().GetUserId(context);

				FinalHttp fh = new FinalHttp();
				// The request is synchronous, which is why it runs on this worker thread.
				Object result = fh.getSync(getURL);
				// Stays empty and is sent only as a placeholder; case 1 ignores it.
				List<StateCategory> productList = new ArrayList<StateCategory>();

				if (result != null) {
					String json = result.toString();

					try {
						Gson gson = new Gson();
						OrderedProductResponse response = gson.fromJson(json,
								OrderedProductResponse.class);
						List<OrderedProductResponse.OrderedProduct> list = null;

						if (response != null && response.getProduce() != null) {
							list = response.getProduce();
							// Ordered flags are reset only when the server returns at least one
							// product. An empty or unparsable response leaves local state as it
							// was.
							if (list.size() > 0) {
								StateCategoryDBHandler
										.getInstance(context)
										.resetAllOrderedProducts();
								FinalDb finalDb = FinalDb.create(context);
								for (OrderedProductResponse.OrderedProduct op : list) {
									String cateId = op.getId();

									// Single quotes in the id are doubled so the value stays
									// inside the SQL string literal. For example, O'K becomes
									// O''K.
									List<StateCategory> scList = finalDb
											.findAllByWhere(
													StateCategory.class,
													"cateId='" + String.valueOf(cateId).replace("'", "''") + "'");
									if (scList != null && scList.size() > 0) {
										for (StateCategory sc : scList) {
											sc.setApplyStatus(ApplyStatus.OK
													.GetValue());
											StateCategoryDBHandler.getInstance(
													context).saveProduct(sc);
										}
									} else {
										// Unknown products go under a catch-all parent category
										StateCategory tmpCategory = new StateCategory();
										tmpCategory.setCateId(op.getId());
										tmpCategory.setName(op.getName());
										tmpCategory.setParentCateId("-1000");
										tmpCategory.setParentCateName("其他");

										// The new row is stored through FinalDb first, then marked
										// OK and saved again through the category handler.
										finalDb.save(tmpCategory);

										tmpCategory.setApplyStatus(ApplyStatus.OK
												.GetValue());
										StateCategoryDBHandler.getInstance(
												context).saveProduct(
												tmpCategory);
									}
								}
							}
						}
					} catch (Exception e) {
						// Parse and database errors are only logged, and the reload below still
						// runs.
						Log.e("OrderedProdListPanel",
								"readyToLoadProductFromServer Exception.", e);
					}
				}

				// Sent whether or not parsing succeeded, so the handler reloads from the database
				// and the refresh ends.
				Message msg = mHandler.obtainMessage(1);
				msg.obj = productList;
				mHandler.sendMessage(msg);
			};
		}.start();
	}
}
