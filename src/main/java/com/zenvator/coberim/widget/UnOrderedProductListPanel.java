/*
 * Shows the products that are not yet ordered or applied for as an expandable list grouped by
 * parent category, and lets the user apply for one. loadProducts reads the remaining rows on a
 * worker thread and posts them to mHandler as message 10. The handler passes them to
 * readyToCheckCateList, which sorts and groups them on another thread and posts message 20. The
 * handler then fills groupCateList and childCateListMap, which the inner adapter reads directly. A
 * row's button submits an application off the main thread, and a success dialog removes that
 * product from the shared collections; the context must be an Activity, since dialogs and
 * setResult cast it.
 */
package com.zenvator.coberim.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class UnOrderedProductListPanel extends ExpandableListView implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	public UnOrderedProductListPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UnOrderedProductListPanel(Context context) {
		super(context);
		init(context);
	}

	// 10: 数据库查询结果; 20: 按父分类分组后的结果
	private Handler mHandler = new Handler(){
		// The handler is built without a Looper, so it runs on the thread that created the view,
		// normally the main thread; both worker threads return results and touch UI only through
		// it.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// A null or empty query result is dropped here, so the list keeps whatever it already
			// shows.
			case 10:
				List<StateCategory> resultList = (List<StateCategory>) msg.obj;
				if(resultList != null && resultList.size() > 0){
					readyToCheckCateList(resultList);
				}
				break;
			case 20:
				// Each list element is a single-entry map from a group to its children; flattening
				// keeps group order and keys the children by the same group instance.
				categoryDataList = (List<Map<StateCategory, List<StateCategory>>>) msg.obj;
				if(categoryDataList != null && categoryDataList.size() > 0){
					List<StateCategory> groupCateList = new ArrayList<StateCategory>();
					Map<StateCategory, List<StateCategory>> childCateListMap = new HashMap<StateCategory, List<StateCategory>>();
					for(Map<StateCategory, List<StateCategory>> map : categoryDataList){
						childCateListMap.putAll(map);
						for(StateCategory groupCate : map.keySet()){
							groupCateList.add(groupCate);
						}
					}
					// The first result installs the new collections; later results refill the
					// existing ones in place.
					if(UnOrderedProductListPanel.this.groupCateList == null){
						UnOrderedProductListPanel.this.groupCateList = groupCateList;
					}else{
						UnOrderedProductListPanel.this.groupCateList.clear();
						UnOrderedProductListPanel.this.groupCateList.addAll(groupCateList);
					}
					if(UnOrderedProductListPanel.this.childCateListMap == null)
						UnOrderedProductListPanel.this.childCateListMap = childCateListMap;
					else{
						UnOrderedProductListPanel.this.childCateListMap.clear();
						UnOrderedProductListPanel.this.childCateListMap.putAll(childCateListMap);
					}
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * Runs on its own thread and sorts the passed list in place; the grouped result comes back as
	 * message 20.
	 */
	protected void readyToCheckCateList(final List<StateCategory> resultList) {
		new Thread(){
			public void run() {
				// Orders by parent id, then by category id, so all categories sharing a parent
				// form one consecutive run, which the grouping loop below relies on.
				Collections.sort(resultList, new Comparator<StateCategory>() {
					@Override
					public int compare(StateCategory lhs, StateCategory rhs) {
						String parentCateId_1 = lhs.getParentCateId();
						String parentCateId_2 = rhs.getParentCateId();
						if(!parentCateId_1.equalsIgnoreCase(parentCateId_2)){
							return parentCateId_1.compareTo(parentCateId_2);
						}
						return lhs.getCateId().compareTo(rhs.getCateId());
					}
				});
				List<Map<StateCategory, List<StateCategory>>> categoryDataList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
				StateCategory groupCate = null;
				List<StateCategory> cateList = null;
				for(StateCategory cate : resultList){
					// A new group starts whenever the parent id (ignoring case) differs from the
					// current group's id; for example, sorted parents A, A, B give group A with
					// two children and group B with one.
					if(groupCate != null && !cate.getParentCateId().equalsIgnoreCase(groupCate.getCateId())){
						groupCate = null;
						cateList = null;
					}
					if(groupCate == null){
						// The group entry is a synthetic StateCategory built from the child's
						// parent id and parent name, not a stored row.
						groupCate = new StateCategory();
						groupCate.setCateId(cate.getParentCateId());
						groupCate.setName(cate.getParentCateName());
						Map<StateCategory, List<StateCategory>> map = new HashMap<StateCategory, List<StateCategory>>();
						cateList = new ArrayList<StateCategory>();
						map.put(groupCate, cateList);
						categoryDataList.add(map);
					}
					cateList.add(cate);
				}
				Message msg = mHandler.obtainMessage(20);
				msg.obj = categoryDataList;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private Context context;
	private List<Map<StateCategory, List<StateCategory>>> categoryDataList;
	private List<StateCategory> groupCateList;
	private Map<StateCategory, List<StateCategory>> childCateListMap;
	private UnorderProductAdapter adapter;

	private void init(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * Public, so calling it again swaps in a fresh adapter over the same fields and re-registers
	 * this view as both click listeners.
	 */
	public void init(){
		adapter = new UnorderProductAdapter();
		setAdapter(adapter);
		setOnChildClickListener(this);
		setOnGroupClickListener(this);
	}
	
	/**
	 * Returning false keeps the default handling, so tapping a group still expands or collapses
	 * it.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}
	
	// 加载未开通产品
	public void loadProducts() {
		// Database reads stay off the main thread; the result list is handed to mHandler as
		// message 10.
		new Thread() {
			public void run() {
				String orderedAndAppliedProductIds = StateCategoryDBHandler
						.getInstance(context).getOrderedAndAppliedProductIds();
				FinalDb finalDB = FinalDb.create(context);
				List<StateCategory> resultList = null;
				// With no ordered or applied ids every row is loaded; otherwise the id string is
				// pasted unchanged into a not-in clause, so it has to be a comma-separated list
				// that is valid in that SQL.
				if (StringUtil.IsEmpty(orderedAndAppliedProductIds)) {
					resultList = finalDB.findAll(StateCategory.class);
				} else {
					resultList = finalDB.findAllByWhere(StateCategory.class,
							"cateId not in (" + orderedAndAppliedProductIds
									+ ")");
				}
				Message msg = mHandler.obtainMessage(10);
				msg.obj = resultList;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Reads the panel's groupCateList and childCateListMap on every call, so it shows whatever the
	 * handler or the success dialog last stored; pd holds the progress dialog shown during a
	 * submission.
	 */
	public class UnorderProductAdapter extends BaseExpandableListAdapter {
		ProgressDialog pd;
		private LayoutInflater inflater;
		@Override
		public int getGroupCount() {
			// Null until the first message 20 arrives, so the list stays empty before then.
			return groupCateList == null ? 0 : groupCateList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childCateListMap.get(groupCateList.get(groupPosition))
					.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupCateList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childCateListMap.get(groupCateList.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group rows are inflated without a parent; the arrow drawable follows the expanded
			// state each time the row is bound.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.group_listview_item, null);
			}
			TextView groupTitleTv = (TextView) convertView.findViewById(R.id.tv_group_cate_title);
			StateCategory groupCate = (StateCategory) getGroup(groupPosition);
			groupTitleTv.setText(groupCate == null ? "" : groupCate.getName());
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
			if(isExpanded){
				iv.setBackgroundResource(R.drawable.ic_listitem_arrow_down);
			}else{
				iv.setBackgroundResource(R.drawable.ic_listitem_arrow_right);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child rows cache their views in a ViewHolder tag so recycled rows skip the lookups.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.product_listview_item, parent, false);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.btnApplyStatus = (Button) convertView.findViewById(R.id.btn_apply_status);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final StateCategory cate = (StateCategory) getChild(groupPos, childPos);
			holder.tvTitle.setText(cate.getName());
			// Any status other than Applied or OK takes the default label, which invites the user
			// to apply.
			ApplyStatus applyStatus = ApplyStatus.ToApplyStatus(cate.getApplyStatus());
			String applyStatusStr;
			switch (applyStatus) {
			default:
				applyStatusStr = "点击申请";
				break;
			case Applied:
				applyStatusStr = "正在申请";
				break;
			case OK:
				applyStatusStr = "已经申请";
				break;
			}
			holder.btnApplyStatus.setText(applyStatusStr);
			// The listener is replaced on every bind so that a recycled row submits the product it
			// currently shows.
			holder.btnApplyStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readyToSubmitApply(groupPos, childPos, cate);
				}
			});
			return convertView;
		}
		
		public class ViewHolder{
			TextView tvTitle;
			Button btnApplyStatus;
		}

		protected void readyToSubmitApply(final int groupPos, final int childPos, final StateCategory cate) {
			// The progress dialog appears before the worker thread starts, and every branch below
			// hides it again.
			showRemDialog();
			new Thread(){
				public void run() {
					NetworkUtil netWorkUtil = new NetworkUtil();
					String phoneNumber = SettingUtils.getInstance(context).getTelephoneNumber();
					// The server call runs on the worker thread; each outcome is posted to
					// mHandler so dialogs and toasts are touched only on that handler's thread.
					String response = netWorkUtil.addChannel(phoneNumber,
							cate.getCateId(), cate.getName());
					if (StringUtil.IsEmpty(response)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(context, "申请失败，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else if ("200".equalsIgnoreCase(response)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								// A failure to save is only printed; the finally block still sets
								// RESULT_OK on the Activity and shows the confirmation dialog.
								try {
									cate.setApplyStatus(ApplyStatus.Applied
											.GetValue());
									StateCategoryDBHandler.getInstance(context)
											.saveProduct(cate);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									((Activity) context).setResult(Activity.RESULT_OK);
									readyToShowApplyRem(groupPos, childPos, cate);
								}
							}
						});
					} else if ("404".equalsIgnoreCase(response)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(context, "申请失败，用户不存在",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(context, "申请失败，请稍后再试",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}

		/**
		 * Nothing is shown while the Activity is finishing or a dialog is already up, so repeated
		 * taps share a single dialog.
		 */
		private void showRemDialog() {
			if (!((Activity) context).isFinishing()
					&& (pd == null || !pd.isShowing())) {
				pd = ProgressDialog.show(context, "", "");
			}
		}

		private void hideRemDialog() {
			// pd is cleared after cancelling so the next showRemDialog creates a new dialog.
			if (pd != null && pd.isShowing()) {
				pd.cancel();
				pd = null;
			}
		}

		private void readyToShowApplyRem(final int groupPos, final int childPos, final StateCategory cate) {
			String msgFmt = "申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-0000-000).";
			String msg = String.format(msgFmt, cate.getName());
			AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(msg)
					.setNeutralButton("好", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the product from its group and, once that group is empty,
							// drops the group from all three collections, using the positions
							// captured when the row was bound.
							StateCategory groupCate = groupCateList.get(groupPos);
							List<StateCategory> childCateList = childCateListMap.get(groupCate);
							childCateList.remove(cate);
							if(childCateList.size() == 0){
								categoryDataList.remove(groupPos);
								groupCateList.remove(groupCate);
								childCateListMap.remove(groupCate);
							}
							notifyDataSetChanged();
						}
					}).create();
			// The dialog cannot be dismissed with back, so the list only shrinks through its
			// button.
			alertDialog.setCancelable(false);
			if (alertDialog != null && !((Activity) context).isFinishing()
					&& !alertDialog.isShowing()) {
				alertDialog.show();
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * The inflater comes from the panel's context, which init stores before it creates the
		 * adapter.
		 */
		public UnorderProductAdapter() {
			inflater = LayoutInflater.from(context);
		}
	}
}
