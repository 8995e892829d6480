/*
 * Lists the product categories of one type from the local FinalDb, with a search panel and a
 * per-row subscribe button. loadProducts reads the rows on a worker thread and posts them as
 * message 10 to mHandler. On the UI thread the handler hands them to both adapters and stores a
 * persistent color per category name. Each non-empty keyword typed in the search field starts its
 * own query thread, and only the result for the latest keyword is shown. Subscribing calls
 * NetworkUtil on a worker thread; a "200" reply adds the category id to orderedList, persists it
 * through GsonUtil and sets RESULT_OK. init creates both adapters before loadProducts starts,
 * because the handler writes into them.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.GsonUtil;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.StringUtil;

public class ProductDetailActivity extends BaseFragmentActivity implements View.OnClickListener {

	@ViewInject(id = R.id.lv_product_List)
	ListView lv_product_List;

	@ViewInject(id = R.id.tv_top_header_title)
	TextView tvTitle;

	@ViewInject(click = "onButtonBackClick", id = R.id.btn_back)
	TextView btnBack;
	/**
	 * Read from the "Type" intent extra, with -1 when it is absent; queries match parentCateId
	 * against typeValue + 1, so type 0 selects parentCateId '1' and a missing extra selects '0'
	 * and leaves the title unset.
	 */
	private int typeValue = 0;// 0:化工 1:油品2煤化工3化肥4橡塑

	private List<Map<StateCategory, List<StateCategory>>> categoryDataList;
	private ProductDetailAdapter adapter;

	/**
	 * Null until message 10 arrives; the adapter built from it still shows zero rows because
	 * getCount treats null as empty.
	 */
	private List<StateCategory> dataList;

	private ListView lvSearch;
	private EditText etSearch;
	private Button btnCancelSearch;
	/**
	 * Set to the full category list by message 10, so the search list shows every row until a
	 * query's results replace the adapter data.
	 */
	private List<StateCategory> searchMsgDataList;
	private ProductDetailAdapter searchMsgAdapter;
	private View searchContentView;
	public static StateCategory category;

	/**
	 * Last non-empty keyword typed; each query thread compares its own key with this on the UI
	 * thread, so if "ab" finishes after "abc" was typed, the "ab" rows are discarded.
	 */
	private String latestKeyword;
	private TextView search_text_id;

	private View headerView;
	private LinearLayout btnSearchLayout;

	/**
	 * Palette for the per-name circle colors; "#708090" appears twice, so a random pick lands on
	 * it twice as often as on the others.
	 */
	private String arrColor[] = { "#DB7093", "#778899", "#5F9EA0", "#008000", "#40E0D0", "#20B2AA", "#48D1CC", "#FFA07A",
			"#9932CC", "#3CB371", "#FF6347", "#00CED1", "#F4A460", "#708090", "#228B22", "#DAA520", "#FA8072",
			"#708090", "#008080", "#6A5ACD", "#008B8B", "#FFA500", "#1E90FF", "#8B008B", "#2F4F4F" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_productndetail);
		typeValue = getIntent().getIntExtra("Type", -1);
		init();
	}

	private void init() {
		// The header is added only once, so calling init again does not stack a second search
		// header above the list.
		if (null == headerView) {
			headerView = LayoutInflater.from(this).inflate(R.layout.msg_content_header_view, null);
			lv_product_List.addHeaderView(headerView);
		}
		btnSearchLayout = (LinearLayout) headerView.findViewById(R.id.search_layout);
		btnSearchLayout.setOnClickListener(this);
		search_text_id = (TextView) headerView.findViewById(R.id.search_text_id);
		search_text_id.setText("搜索");
		searchContentView = findViewById(R.id.search_operation_layout);

		// dataList is still null here; rows appear only after message 10 calls setData and
		// notifyDataSetChanged.
		adapter = new ProductDetailAdapter(dataList);
		lv_product_List.setAdapter(adapter);

		initSearchContentView();

		if (typeValue == 0) {
			tvTitle.setText("化工");
		} else if (typeValue == 1) {
			tvTitle.setText("油品");
		} else if (typeValue == 2) {
			tvTitle.setText("煤化工");
		} else if (typeValue == 3) {
			tvTitle.setText("化肥");
		} else if (typeValue == 4) {
			tvTitle.setText("橡塑");
		}

		// Ids of subscribed categories; getView reads it to mark rows, and a successful subscribe
		// appends to it and saves it back.
		orderedList = GsonUtil.getInstance().getStrToList(this);

		loadProducts();
	}

	/**
	 * Sorts by parentCateId, then by cateId, then folds each run of equal parent ids into a
	 * one-entry map from a synthetic parent to its children, posted as message 20; parents
	 * "1","1","2" give two maps holding two and one children.
	 */
	protected void readyToCheckCateList(final List<StateCategory> cateList) {
		Thread thread = new Thread() {
			public void run() {
				// Sort the list.
				java.util.Collections.sort(cateList, new Comparator<StateCategory>() {
					@Override
					public int compare(StateCategory lhs, StateCategory rhs) {
						String leftParent = lhs.getParentCateId();
						String rightParent = rhs.getParentCateId();
						if (!leftParent.equalsIgnoreCase(rightParent)) {
							return leftParent.compareTo(rightParent);
						}
						return lhs.getCateId().compareTo(rhs.getCateId());
					}
				});

				StateCategory parent = null;
				List<StateCategory> list = null;
				List<Map<StateCategory, List<StateCategory>>> result = new ArrayList<Map<StateCategory, List<StateCategory>>>();
				// The grouping depends on the sort: one map is opened per run of equal parent ids,
				// and sorting makes every parent id form a single run.
				for (StateCategory cate : cateList) {
					// We'll find the parent if not created.
					if (parent != null) {
						if (!cate.getParentCateId().equalsIgnoreCase(parent.getCateId())) {
							parent = null;
							list = null;
						}
					}
					// The synthetic parent carries only the child's parentCateId and
					// parentCateName, and each map holds exactly one key.
					if (parent == null) {
						parent = new StateCategory();
						parent.setCateId(cate.getParentCateId());
						parent.setName(cate.getParentCateName());
						Map<StateCategory, List<StateCategory>> item = new HashMap<StateCategory, List<StateCategory>>();
						list = new ArrayList<StateCategory>();
						item.put(parent, list);
						result.add(item);
					}
					list.add(cate);
				}

				// Send the update notification message.
				Message msg = mHandler.obtainMessage(20);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button) searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSearchLayout();
			}
		});
		lvSearch = ((ListView) searchContentView.findViewById(R.id.lv_search_msg));
		searchMsgAdapter = new ProductDetailAdapter(searchMsgDataList);
		lvSearch.setAdapter(searchMsgAdapter);

		final Drawable searchDrawable = getResources().getDrawable(R.drawable.ic_menu_search_n);
		searchDrawable.setBounds(0, 0, searchDrawable.getMinimumWidth(), searchDrawable.getMinimumHeight());

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-zero count means characters were inserted, so the search icon is hidden
				// while text is present.
				if (count != 0)
					etSearch.setCompoundDrawables(null, null, null, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field restores the icon; the empty check below then returns, so no
				// query runs and the previous results stay in the list.
				if (TextUtils.isEmpty(s)) {
					etSearch.setCompoundDrawables(searchDrawable, null, null, null);
				}
				String keyword = s.toString();
				if (StringUtils.GetInstance(ProductDetailActivity.this).IsEmpty(keyword)) {
					return;
				}
				// The query thread's result is shown only while its keyword is still this field.
				latestKeyword = keyword;
				readyToStartQuery(keyword);
			}
		});
	}

	private void readyToStartQuery(final String key) {
		Thread thread = new Thread() {
			public void run() {
				FinalDb finalDb = FinalDb.create(ProductDetailActivity.this);
				// Quotes are doubled so the keyword stays inside the SQL literal.
				String likeStr = "%" + key.replace("'", "''") + "%";
				// The query uses the same parentCateId filter as loadProducts, so search never
				// leaves the current type.
				int type = typeValue + 1;
				List<StateCategory> allByWhere = finalDb.findAllByWhere(StateCategory.class,
						"parentCateId='" + type + "' and (name like '" + likeStr + "')");
				// The data is swapped on the UI thread, and only while this thread's key is still
				// the latest keyword.
				runOnUiThread(new Runnable() {
					public void run() {
						if (key.equalsIgnoreCase(latestKeyword)) {
							searchMsgAdapter.setData(allByWhere);
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Reverses openSearchLayout: hides the panel and shows the header and product list again.
	 */
	public void closeSearchLayout() {
		searchContentView.setVisibility(View.GONE);
		this.findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
		lv_product_List.setVisibility(View.VISIBLE);
	}

	public void onButtonBackClick(View btnView) {
		// Disabling the button until finish returns drops repeat taps; finally re-enables it even
		// if finish throws.
		if (!btnView.isEnabled())
			return;

		btnView.setEnabled(false);
		try {
			this.finish();
		} catch (Exception e) {
			Log.e("Tag", "onButtonBackClick Exception.", e);
		} finally {
			btnView.setEnabled(true);
		}
	}

	// 点击搜索
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		}
	}

	/**
	 * Same guard pattern as the back button, so a double tap opens the panel only once.
	 */
	private void onButtonSearchLayout(View btnView) {

		if (!btnView.isEnabled())
			return;

		btnView.setEnabled(false);
		try {

			openSearchLayout();

		} catch (Exception e) {
			Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
		} finally {
			btnView.setEnabled(true);
		}
	}

	public void openSearchLayout() {
		// Clearing the text fires afterTextChanged with an empty value, which restores the icon
		// and starts no query.
		etSearch.setText("");
		this.findViewById(R.id.conversation_header).setVisibility(View.GONE);
		lv_product_List.setVisibility(View.GONE);
		searchContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Worker thread reads every category whose parentCateId is typeValue + 1; the rows reach the
	 * UI thread as message 10 because the adapters are only touched there.
	 */
	public void loadProducts() {
		Thread thread = new Thread() {
			public void run() {
				FinalDb finalDb = FinalDb.create(ProductDetailActivity.this);
				int type = typeValue + 1;
				List<StateCategory> cateList = finalDb.findAllByWhere(StateCategory.class, "parentCateId='" + type + "'");
				Message msg = mHandler.obtainMessage(10);
				msg.obj = cateList;
				mHandler.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * Created during construction on the activity's thread, so handleMessage and every posted
	 * Runnable run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				List<StateCategory> list = (List<StateCategory>) msg.obj;
				// Both adapters get the same list object, not copies.
				searchMsgDataList = list;
				dataList = list;
				SharedPreferences sharedPrefColor = getSharedPreferences("colorArray", MODE_PRIVATE);
				if (null != sharedPrefColor) {
					for (int i = 0; i < dataList.size(); i++) {
						// A color is drawn only for names that have none stored, so a name keeps
						// its color across launches; commit writes each entry synchronously.
						if (sharedPrefColor.getString(dataList.get(i).getName(), "").equals("")) {
							SharedPreferences.Editor editorColor = sharedPrefColor.edit();
							editorColor.putString(dataList.get(i).getName(),
									arrColor[(int) (Math.random() * arrColor.length)]);
							editorColor.commit();
						}
					}
				} else {
					SharedPreferences.Editor editorColor = sharedPrefColor.edit();
					for (int i = 0; i < dataList.size(); i++) {
						editorColor.putString(dataList.get(i).getName(),
								arrColor[(int) (Math.random() * arrColor.length)]);
						editorColor.commit();
					}
				}
				adapter.setData(dataList);
				searchMsgAdapter.setData(searchMsgDataList);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private List<String> orderedList;

	/**
	 * Serves both the product list and the search list; it holds the list it is given, so setData
	 * swaps the reference without copying.
	 */
	public class ProductDetailAdapter extends BaseAdapter {

		private List<StateCategory> Mydata;

		ProgressDialog pd;

		public ProductDetailAdapter(List<StateCategory> data) {
			Mydata = data;
		}

		public void setData(List<StateCategory> data) {
			Mydata = data;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Null-safe, so an adapter built before data arrives reports zero rows.
			return Mydata != null ? Mydata.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return Mydata.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when no recycled one is given; recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ProductDetailActivity.this).inflate(R.layout.item_product_detail, null);
				holder.product_title_id = (CircleView) convertView.findViewById(R.id.product_title_id);
				holder.analysis_title_id = (TextView) convertView.findViewById(R.id.analysis_title_id);
				holder.book_id = (TextView) convertView.findViewById(R.id.book_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SharedPreferences sharedPrefColor = getSharedPreferences("colorArray", MODE_PRIVATE);
			String color = "";
			if (null != sharedPrefColor) {
				// The circle color is looked up by category name from the same preferences the
				// handler filled.
				color = sharedPrefColor.getString(Mydata.get(position).getName(), "");
				if (!color.equals("")) {

					holder.product_title_id.setBackgroundColor(Color.parseColor(color));
				}
			}

			String shortName;
			try {
				// Keeps at most two leading characters of the name; an unsupported encoding leaves
				// the circle text empty.
				shortName = substring(Mydata.get(position).getName(), 4, "GB2312");
			} catch (Exception e) {
				shortName = "";
			}
			holder.product_title_id.setText(shortName);
			holder.analysis_title_id.setText(Mydata.get(position).getName());
			// Rows whose cateId is in orderedList get the subscribed label and background; all
			// others get the subscribe style.
			if (null != orderedList && orderedList.contains(Mydata.get(position).getCateId())) {
				holder.book_id.setText("已订阅");
				holder.book_id.setBackgroundResource(R.drawable.corner_product_ordered);
			} else {
				holder.book_id.setText("订阅");
				holder.book_id.setBackgroundResource(R.drawable.corner_product);
			}
			// The category is captured per bind, so the click acts on the row bound at that
			// moment.
			final StateCategory cate = Mydata.get(position);
			final TextView bookBtn = holder.book_id;
			bookBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 如果已经申请过，直接返回.
					if (null == orderedList || orderedList.contains(Mydata.get(position).getCateId()))
						return;

					readyToSubmitApply(typeValue, position, cate);
				}
			});
			return convertView;
		}

		/**
		 * Shows the progress dialog, then calls addChannel on a worker thread with the stored
		 * phone number, category id and name; every outcome is posted to mHandler, so the dialog
		 * and toasts are handled on the UI thread. Empty or unknown codes show the retry toast,
		 * and "404" shows the user-not-found toast.
		 */
		protected void readyToSubmitApply(final int groupPos, final int childPos, final StateCategory cate) {
			showRemDialog();

			Thread thread = new Thread() {
				public void run() {
					NetworkUtil util = new NetworkUtil();
					String userName = SettingUtils.getInstance(ProductDetailActivity.this).getTelephoneNumber();
					String code = util.addChannel(userName, cate.getCateId(), cate.getName());
					if (StringUtil.IsEmpty(code)) {
						ProductDetailActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
						return;
					} else if ("200".equalsIgnoreCase(code)) {
						ProductDetailActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								// 成功,直接刷新界面
								hideRemDialog();
								try {
									// The id is added before notifyDataSetChanged so the rebound
									// row shows as subscribed; if saving throws, finally still
									// sets RESULT_OK and shows the confirmation.
									orderedList.add(cate.getCateId());
									GsonUtil.getInstance().saveListToStr(ProductDetailActivity.this, orderedList);
									notifyDataSetChanged();
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									StateCategoryDBHandler.getInstance(ProductDetailActivity.this).saveProduct(cate);
								} catch (Exception e) {
									// 保存到数据库失败，不影响结果。
									e.printStackTrace();
								} finally {
									ProductDetailActivity.this.setResult(Activity.RESULT_OK);
									readyToShowApplyRem(groupPos, childPos, cate);
								}
							}
						});
						return;
					} else if ("404".equalsIgnoreCase(code)) {
						ProductDetailActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this, "申请失败，用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						ProductDetailActivity.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								Toast.makeText(ProductDetailActivity.this, "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
			thread.start();
		}

		private void showRemDialog() {
			// At most one dialog per adapter: nothing is shown while the activity is finishing or
			// a dialog is already up.
			if (ProductDetailActivity.this.isFinishing())
				return;
			if (null != pd && pd.isShowing())
				return;

			pd = ProgressDialog.show(ProductDetailActivity.this, "", "");
		}

		private void hideRemDialog() {
			if (null != pd && pd.isShowing()) {
				pd.cancel();
				// Clearing pd lets the next showRemDialog create a fresh dialog.
				pd = null;
			}
		}

		private void readyToShowApplyRem(final int groupPos, final int childPos, final StateCategory cate) {
			// The category name fills %1$s in the confirmation text.
			String message = String.format("申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-555-0100）."	, cate.getName());
			// Confirmation popup with an empty title and cancel label; both listeners do nothing,
			// so either button just closes it.
			new XPopup.Builder(ProductDetailActivity.this).asConfirm("", message, "","好", new OnConfirmListener() {
				@Override
				public void onConfirm() {
				}
			}, new OnCancelListener() {
				@Override
				public void onCancel() {
					// 不做任何处理
				}
			}, true).bindLayout(R.layout.dialog_confirm).show();
		}

		public class ViewHolder {
			CircleView product_title_id;
			TextView analysis_title_id;
			TextView book_id;
		}

		/**
		 * Walks the characters, adding each one's byte length in the given encoding; a one-byte
		 * character also lowers the limit by one, so every character costs two units. With limit
		 * 4, "abcdef" stops at "ab" (third char: len 3 > limit 1), two two-byte characters fit
		 * exactly, and the third gives 6 > 4.
		 */
		public String substring(String t, int _subLen, String encodeName) throws UnsupportedEncodingException {
			// Null input returns null rather than an empty string.
			if (t == null)
				return null;
			StringBuilder sb = new StringBuilder();
			char[] cs = t.toCharArray();

			int len = 0;
			for (char c : cs) {
				String s = String.valueOf(c);
				int cl = s.getBytes(encodeName).length;
				len += cl;
				if (String.valueOf(c).getBytes(encodeName).length == 1) {
					_subLen = _subLen - 1;
				}
				if (len > _subLen) {
					break;
				}
				sb.append(c);
			}

			return sb.toString();
		}

		public boolean hasObject(StateCategory message) {
			return false;
		}

		public void modifyNewMessage(IMMessage message) {
		}
	}

}
