/*
 * Lists product categories whose apply status is None, read from the local FinalDb store on a
 * worker thread and handed to the main thread through mHandler, which fills dataList and rebuilds
 * the adapter's section tables. The inner adapter groups adjacent rows by parent category id into
 * sticky headers and fast-scroll sections, and each row's button starts an apply request. That
 * request runs NetworkUtil.addChannel off the main thread with a progress dialog up, then posts
 * the outcome back through mHandler. On a "200" code the category is marked Applied locally and
 * the activity result is set to RESULT_OK; once the user confirms a non-cancelable dialog, the row
 * is removed from the list.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class UnorderProductActivity extends BaseActivity {

	private static final String TAG = UnorderProductActivity.class
			.getSimpleName();

	/**
	 * Shared by the handler and the adapter; it is only changed from code running on the main
	 * thread (handler messages, posted runnables and dialog clicks), never from the worker
	 * threads.
	 */
	private List<StateCategory> dataList = new ArrayList<StateCategory>();
	private UnorderProductAdapter adapter;

	@ViewInject(id = R.id.lv_unorder_product)
	StickyListHeadersListView lvUnorderProduct;
	
	/**
	 * Progress dialog shown while an apply request is in flight; hideRemDialog sets it back to
	 * null.
	 */
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unorder_product);
		init();
	}

	private void init() {
		findViewById(R.id.btn_menu_list).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// The adapter must exist before the load starts, because the handler calls
		// refreshHeaderInfo and notifyDataSetChanged on it when the rows arrive.
		adapter = new UnorderProductAdapter();
		lvUnorderProduct.setAdapter(adapter);
		// Until a non-empty result arrives the list has no rows, so this view is shown instead.
		lvUnorderProduct.setEmptyView(findViewById(R.id.empty_view));
		readyToLoadMenuData();

	}

	private void readyToLoadMenuData() {
		// 在后台线程从本地数据库加载未申请的分类
		new Thread() {

			public void run() {
				FinalDb db = FinalDb.create(UnorderProductActivity.this);
				int value = ApplyStatus.None.GetValue();
				// Only rows whose applyStatus equals the None value are read, so categories with
				// any other status do not appear here.
				List<StateCategory> list = db.findAllByWhere(StateCategory.class, "applyStatus="+value);
				// The list travels to the main thread as the message object, because dataList and
				// the adapter must not be touched from this worker thread.
				Message msg = mHandler.obtainMessage(WHAT_LOAD_DATA);
				msg.obj = list;
				mHandler.sendMessage(msg);
			};

		}.start();
	}

	/**
	 * Created with the no-argument constructor while the activity is constructed on the main
	 * thread, so both sent messages and posted runnables run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_LOAD_DATA:
				@SuppressWarnings("unchecked")
				List<StateCategory> datas = (List<StateCategory>) msg.obj;
				// A null or empty result leaves the current rows untouched, so on first load the
				// empty view stays up.
				if (datas != null && datas.size() > 0) {
					dataList.clear();
					dataList.addAll(datas);
					// Section tables must be rebuilt before notifying, since headers and
					// fast-scroll read them on the next layout.
					adapter.refreshHeaderInfo();
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};

	private static final int WHAT_LOAD_DATA = 0;

	/**
	 * Serves rows and supplies sticky headers and SectionIndexer sections from two parallel
	 * arrays: sectionIndices holds the first position of each run of equal parent ids, and
	 * sectionLetters holds the first character of that run's parent name. Both arrays are rebuilt
	 * by refreshHeaderInfo and are null while dataList is empty.
	 */
	public class UnorderProductAdapter extends BaseAdapter implements
			StickyListHeadersAdapter, SectionIndexer {
		private LayoutInflater inflater;
		private int[] sectionIndices;
		private String[] sectionLetters;

		public UnorderProductAdapter() {
			inflater = LayoutInflater.from(UnorderProductActivity.this);
			refreshHeaderInfo();
		}

		public void refreshHeaderInfo() {
			// Indices must be built first because getStartingLetters reads sectionIndices.
			sectionIndices = getSectionIndices();
			sectionLetters = getStartingLetters();
		}

		class HeaderViewHolder {
			TextView tvHeader;
		}

		@Override
		public Object[] getSections() {
			return sectionLetters;
		}

		/**
		 * Clamps out-of-range sections to the first or last one; with sectionIndices [0, 2, 5],
		 * section 7 uses index 2 and returns position 5, and section -1 returns 0.
		 */
		@Override
		public int getPositionForSection(int section) {
			if (section >= sectionIndices.length) {
				section = sectionIndices.length - 1;
			} else if (section < 0) {
				section = 0;
			}
			return sectionIndices[section];
		}

		/**
		 * Finds the first section start beyond position and steps back one; with [0, 2, 5],
		 * position 3 stops at i=2 (3 < 5) and returns 1, while position 5 matches nothing and
		 * returns the last section, 2.
		 */
		@Override
		public int getSectionForPosition(int position) {
			for (int i = 0; i < sectionIndices.length; i++) {
				if (position < sectionIndices[i]) {
					return i - 1;
				}
			}
			return sectionIndices.length - 1;
		}

		@Override
		public View getHeaderView(int i, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.header_view_layout,
						parent, false);
				holder.tvHeader = (TextView) convertView
						.findViewById(R.id.tv_header);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			String cate_name = dataList.get(i).getParentCateName();
			holder.tvHeader.setText(cate_name);

			return convertView;
		}

		/**
		 * Rows sharing a parent get the same numeric header id and so appear under one header; the
		 * id string must be a decimal integer for parseInt.
		 */
		@Override
		public long getHeaderId(int i) {
			String cate_id = dataList.get(i).getParentCateId();
			return Integer.parseInt(cate_id);
		}

		/**
		 * Walks dataList once and records each position whose parent id differs, ignoring case,
		 * from the previous row's; parent ids 10, 10, 20, 20, 20, 30 give [0, 2, 5]. Only adjacent
		 * rows are compared, so a parent id that reappears after another one starts a new section.
		 */
		private int[] getSectionIndices() {
			if (getCount() <= 0) {
				return null;
			}
			ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
			String lastParentId = dataList.get(0).getParentCateId();
			sectionIndices.add(0);
			for (int i = 1; i < dataList.size(); i++) {
				if (!dataList.get(i).getParentCateId()
						.equalsIgnoreCase(lastParentId)) {
					lastParentId = dataList.get(i).getParentCateId();
					sectionIndices.add(i);
				}
			}
			int[] sections = new int[sectionIndices.size()];
			for (int i = 0; i < sectionIndices.size(); i++) {
				sections[i] = sectionIndices.get(i);
			}
			return sections;
		}

		/**
		 * The fast-scroll label for each section is the first character of the parent name at that
		 * section's start position.
		 */
		private String[] getStartingLetters() {
			if (sectionIndices == null || sectionIndices.length == 0) {
				return null;
			}
			String[] letters = new String[sectionIndices.length];
			for (int i = 0; i < sectionIndices.length; i++) {
				letters[i] = dataList.get(sectionIndices[i])
						.getParentCateName().substring(0, 1);
			}
			return letters;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			TextView tvTitle;
			Button btnApplyStatus;
		}

		/**
		 * Maps any position to the first position of its section; with [0, 2, 5], position 4 gives
		 * section 1 and then position 2.
		 */
		public int getSectionStart(int position) {
			return getPositionForSection(getSectionForPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.product_listview_item,
						parent, false);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.btnApplyStatus = (Button) convertView
						.findViewById(R.id.btn_apply_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Captured as final for the click listener below, so a recycled row view's listener
			// always refers to the category bound in the latest getView call.
			final StateCategory sc = dataList.get(position);

			holder.tvTitle.setText(sc.getName());

			ApplyStatus status = ApplyStatus
					.ToApplyStatus(sc.getApplyStatus());
			
			// Starts as the not-yet-applied label, and any status not listed in the switch keeps
			// it.
			String statusName = "点击申请";
			switch(status){
			case None:
				statusName = "点击申请";
				break;
			case Applied:
				statusName = "正在申请";
				break;
			case OK:
				statusName = "已经申请";
				break;
			}
			holder.btnApplyStatus.setText(statusName);

			// A new listener is set on every bind, replacing the one left from the view's previous
			// row.
			holder.btnApplyStatus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					readyToSubmitApply(sc);
				}
			});
			return convertView;
		}
		
		
		/**
		 * Shows the progress dialog on the main thread, then calls the server on a worker thread;
		 * every outcome is posted back through mHandler, and each posted runnable hides the dialog
		 * first.
		 */
		protected void readyToSubmitApply(final StateCategory cate) {

			showRemDialog();
			
			new Thread() {
				public void run() {
					// Sends the stored telephone number with the category id and name; the
					// returned code string picks the branch below.
					String resultCode = new NetworkUtil().addChannel(
							SettingUtils.getInstance(UnorderProductActivity.this).getTelephoneNumber(),
							cate.getCateId(), cate.getName());
					// An empty code and any code other than "200" or "404" show the same generic
					// failure toast, while "404" shows a separate toast about the user.
					if (StringUtil.IsEmpty(resultCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this,
										"申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					} else if ("200".equalsIgnoreCase(resultCode)) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								hideRemDialog();
								try {
									// Changes the same object held in dataList, so a redraw before
									// removal would already show the Applied label.
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									FinalDb db = FinalDb.create(UnorderProductActivity.this);
									db.update(cate);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Runs whether or not the local update succeeded, so any
									// server-accepted request gives RESULT_OK and the confirmation
									// dialog.
									UnorderProductActivity.this.setResult(RESULT_OK);
									readyToShowApplyRem(cate);
								}

							}
						});
					} else if("404".equalsIgnoreCase(resultCode)){
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this,
										"申请失败，用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(UnorderProductActivity.this,
										"申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}

				};
			}.start();

		}
		
		/**
		 * Formats the category name into the confirmation text and shows it as a non-cancelable
		 * dialog, so the only way out is the neutral button, which drops the category from the
		 * list and rebuilds the sections.
		 */
		private void readyToShowApplyRem(final StateCategory cate) {
			String message = String
					.format("申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-000-0000）.",
							cate.getName());
			AlertDialog dlg = new AlertDialog.Builder(
					UnorderProductActivity.this).setMessage(message)
					.setNeutralButton("好", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// remove(Object) matches by equals against the instance that was bound
							// to the clicked row.
							dataList.remove(cate);
							adapter.refreshHeaderInfo();
							adapter.notifyDataSetChanged();
						}
					}).create();
			dlg.setCancelable(false);
			// Not shown while the activity is finishing, in which case the row stays in dataList.
			if (dlg != null && !isFinishing() && !dlg.isShowing()) {
				dlg.show();
			}
		}
	}
	
	/**
	 * Does nothing while finishing, and creates a dialog only when none is showing, so quick taps
	 * on several rows share one dialog.
	 */
	private void showRemDialog(){
		if(isFinishing()){
			return;
		}
		if(pd==null||!pd.isShowing()){
			pd = ProgressDialog.show(UnorderProductActivity.this, "", "");
		}
	}
	
	private void hideRemDialog(){
		if(pd!=null&&pd.isShowing()){
			// pd is cleared after cancelling so the next showRemDialog builds a fresh dialog.
			pd.cancel();
			pd = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any progress dialog still up before teardown; results posted later then find
		// pd null and skip the cancel.
		hideRemDialog();
		super.onDestroy();
	}
}
