/*
 * Shows the products tab: a list of subscribed products read from the local database, five
 * category entries that open ProductDetailActivity with a type code, and a search panel that
 * matches local categories by name as the user types. Database, network and preference work runs
 * on new threads. Results return to the UI thread through runOnUiThread or through mHandler, which
 * is bound to the thread that creates the fragment. A colour for each product name is kept in the
 * "colorArray" preferences: it is picked at random once, and the adapter reads it when drawing a
 * row. A server refresh on activity creation rewrites subscription status in the database and then
 * triggers a reload of the subscribed list, while tapping a row's subscribe button posts a request
 * and marks the category applied on a "200" reply.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.bean.OrderedProductResponse;
import com.zenvator.coberim.bean.OrderedProductResponse.OrderedProduct;
import com.zenvator.coberim.db.StateCategoryDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;
import org.brileno.lib.util.StringUtil;

public class ProductFragmentNew extends BaseFragment implements OnClickListener{
	@ViewInject(id=R.id.tv_top_header_title)
	TextView tvTitle;
	/**
	 * Category entries; each one is routed through onClick to ProductDetailActivity with its own
	 * Type code.
	 */
	private TextView oil_id,
		chemical_id,
		fertilizer_id,
		coalification,
		plastic_rubber_id;
    private ListView booked_listview_id;
    /**
     * Adapter for the subscribed list; it is built with bookVisible false, so its rows hide the
     * subscribe button.
     */
    private ProductDetailAdapter  OrderAdapter;
    @ViewInject(id = R.id.search_layout)
    LinearLayout btnSearchLayout;
    @ViewInject(id = R.id.right_delete_id)
    TextView right_delete_id;
    private TextView search_label;
	private View searchContentView;
	private EditText etSearch;
	private Button btnCancelSearch;
	/**
	 * Backing list for the search results; readyToStartQuery and the handler's case 10 replace
	 * this reference and hand it to searchMsgAdapter through setData.
	 */
	private List<StateCategory> searchMsgDataList = new ArrayList<StateCategory>();
	/**
	 * Starts empty; after the first load, OrderAdapter holds the database list instead of this
	 * one.
	 */
	private List<StateCategory> OrderList = new ArrayList<StateCategory>();
	private ListView lvSearch;
	private ProductDetailAdapter searchMsgAdapter;
    private TextView search_text_id;
	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_productnew, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		tvTitle.setText("产品");
		btnSearchLayout.setOnClickListener(this);
		search_label = (TextView) findViewById(R.id.search_text_id);
        search_label.setText("搜索产品");
        searchContentView = findViewById(R.id.search_operation_layout);
		right_delete_id.setVisibility(View.GONE);
        chemical_id = (TextView) findViewById(R.id.chemical_id);
        oil_id = (TextView) findViewById(R.id.oil_id);
        fertilizer_id = (TextView) findViewById(R.id.fertilizer_id);
        coalification = (TextView) findViewById(R.id.coalification);
        plastic_rubber_id = (TextView) findViewById(R.id.plastic_rubber_id);
        booked_listview_id = (ListView) findViewById(R.id.booked_listview_id);
        OrderAdapter = new ProductDetailAdapter(OrderList, false);
        booked_listview_id.setAdapter(OrderAdapter);
        chemical_id.setOnClickListener(this);
        oil_id.setOnClickListener(this);
        fertilizer_id.setOnClickListener(this);
        coalification.setOnClickListener(this);
        plastic_rubber_id.setOnClickListener(this);
		// Must run before openSearchLayout is reachable, since that method uses etSearch and
		// searchMsgAdapter, which are set here.
		initSearchContentView();
        // onResume also calls loadOrderProducts, so on first display the subscribed list is read
        // twice.
        loadOrderProducts();
	}
	
	private void initSearchContentView() {
		etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
		btnCancelSearch = (Button) searchContentView.findViewById(R.id.btn_search_cancel);
		btnCancelSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeSearchLayout();
			}
		});
		lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
		searchMsgAdapter = new ProductDetailAdapter(searchMsgDataList, true);
		lvSearch.setAdapter(searchMsgAdapter);
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String key = s.toString();
				// Blank input returns early, so clearing the box keeps the last results on screen
				// and leaves latestKeyword unchanged.
				if(StringUtils.GetInstance(getActivity()).IsEmpty(key))
						return;
				// latestKeyword always holds the latest non-empty input. The UI callback of
				// readyToStartQuery compares its key against it.
				latestKeyword = key;
				readyToStartQuery(key);
		        
			}
		});
	}
	
	/**
	 * Reads the subscribed products on a worker thread and makes sure each name has a stored
	 * colour. It then swaps the adapter's data on the UI thread, so getView finds a colour for
	 * every row.
	 */
	public void loadOrderProducts() {
		final Activity activity = getActivity();
		new Thread() {


			public void run() {

				List<StateCategory> list = StateCategoryDBHandler.getInstance(activity).getOrderedProductList();
				SharedPreferences sharedPreferences = activity
						.getSharedPreferences("colorArray", Activity.MODE_PRIVATE);
				// Only names with no stored colour get a random pick, so a product's colour stays
				// the same across loads; commit writes synchronously on this worker thread.
				if (sharedPreferences != null) {
					for (int i = 0; i < list.size(); i++) {
						if (sharedPreferences
								.getString(list.get(i).getName(), "")
								.equals("")) {
							Editor editor = sharedPreferences.edit();
							// Math.random() is in [0,1), so multiplying by the array length (25)
							// and truncating gives an index from 0 to 24.
							editor.putString(list.get(i).getName(), arrColor[(int) (Math.random()*arrColor.length)]);
							editor.commit();
						}
					}
				} else {
					Editor editor = sharedPreferences.edit();
					for (int i = 0; i < list.size(); i++) {

						editor.putString(list.get(i).getName(), arrColor[(int) (Math.random()*arrColor.length)]);
						editor.commit();
					}
				}
				// The list is swapped and the adapter notified on the UI thread.
				activity.runOnUiThread(new Runnable() {

					public void run() {

						OrderAdapter.setData(list);
						OrderAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
		
	}
	  private String latestKeyword;
	/**
	 * Colour strings parsed by Color.parseColor in getView; "#708090" appears twice, so that
	 * colour is picked twice as often as the others.
	 */
	private String[] arrColor = { "#DB7093", "#778899", "#5F9EA0",
			"#008000", "#40E0D0", "#20B2AA", "#48D1CC", "#FFA07A",
			"#9932CC", "#3CB371", "#FF6347", "#00CED1", "#F4A460",
			"#708090", "#228B22", "#DAA520", "#FA8072", "#708090",
			"#008080", "#6A5ACD", "#008B8B", "#FFA500", "#1E90FF",
			"#8B008B", "#2F4F4F" };
	/**输入查找
	 * @param key 最新输入值
	 */
	private void readyToStartQuery(String key) {
		
		// Captured before the thread starts, because the worker thread then uses this reference
		// and does not call getActivity itself.
		final Activity activity = getActivity();
		new Thread() {
			@Override
			public void run() {

				FinalDb db = FinalDb.create(activity);
				// Queries this thread's own key; only the latest key's rows reach the list below.
				// Single quotes are doubled for the SQL literal and the text is wrapped in %:
				// "a'b" becomes "%a''b%". Any % or _ typed by the user acts as a wildcard.
				String likeStr = "%"+key.replace("'", "''")+"%";
				List<StateCategory> dataList = db.findAllByWhere(
						StateCategory.class, "name like '" + likeStr + "'");

				SharedPreferences sharedPreferences = activity
				.getSharedPreferences("colorArray", Activity.MODE_PRIVATE);
		// Same colour assignment as loadOrderProducts, so search rows get a stable colour even for
		// categories that are not subscribed.
		if (sharedPreferences != null) {
			for (int i = 0; i < dataList.size(); i++) {
				if (sharedPreferences
						.getString(dataList.get(i).getName(), "")
						.equals("")) {
					Editor editor = sharedPreferences.edit();
					editor.putString(dataList.get(i).getName(), arrColor[(int) (Math.random()*arrColor.length)]);
					editor.commit();
				}
			}
		} else {
			Editor editor = sharedPreferences.edit();
			for (int i = 0; i < dataList.size(); i++) {

				editor.putString(dataList.get(i).getName(), arrColor[(int) (Math.random()*arrColor.length)]);
				editor.commit();
			}
		}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 保证读取结果还是之前输入产生的
						if(key.equalsIgnoreCase(latestKeyword)) {
							// Empties the list object the adapter held before the field and the
							// adapter are pointed at the new result; the comparison above is
							// case-insensitive, so a result for "ABC" is kept while the latest
							// input is "abc".
							searchMsgDataList.clear();
							searchMsgDataList = dataList;
							searchMsgAdapter.setData(searchMsgDataList);
							searchMsgAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}
	/**
	 * Undoes openSearchLayout: it hides the search panel and shows the three header sections and
	 * the bottom bar again.
	 */
	public void closeSearchLayout() {
		searchContentView.setVisibility(View.GONE);
		findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
		findViewById(R.id.product_id).setVisibility(View.VISIBLE);
		findViewById(R.id.booked_id).setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).showBottomBar();
	}
	@Override
	public void onClick(View v) {
		Intent mIntent = null;
		// The Type extra sent to ProductDetailActivity is 0 for chemical, 1 for oil, 2 for
		// coalification, 3 for fertilizer and 4 for plastic/rubber.
		switch (v.getId()) {
		case R.id.oil_id:
			  mIntent = new Intent(getActivity(), ProductDetailActivity.class);
			  mIntent.putExtra("Type", 1);
			  startActivity(mIntent);
			break;
		case R.id.chemical_id:
			  mIntent = new Intent(getActivity(), ProductDetailActivity.class);
			  mIntent.putExtra("Type", 0);
			  startActivity(mIntent);
			break;
		case R.id.fertilizer_id:
			  mIntent = new Intent(getActivity(), ProductDetailActivity.class);
			  mIntent.putExtra("Type", 3);
			  startActivity(mIntent);
			break;
		case R.id.coalification:
			  mIntent = new Intent(getActivity(), ProductDetailActivity.class);
			  mIntent.putExtra("Type", 2);
			  startActivity(mIntent);
			break;
		case R.id.plastic_rubber_id:
			  mIntent = new Intent(getActivity(), ProductDetailActivity.class);
			  mIntent.putExtra("Type", 4);
			  startActivity(mIntent);
			break;
		case R.id.search_layout:
			onButtonSearchLayout(v);
			break;
		default:
			break;
		}

	}

	/**
	 * A Handler built with no Looper binds to the creating thread's looper, so handleMessage and
	 * posted runnables run on that thread, which lets them touch views and dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by readyToLoadProductFromServer; it reloads from the database instead of using
			// msg.obj. The getActivity check skips the reload once the fragment is detached.
			case 1:
				if (getActivity() != null) loadOrderProducts();
				break;
			// Replaces the search data without calling notifyDataSetChanged, so the list redraws
			// only when the adapter is next refreshed.
			case 10:
				List<StateCategory> list = (List<StateCategory>) msg.obj;
				searchMsgDataList  = list;
				searchMsgAdapter.setData(searchMsgDataList);
				break;
			}
		
		}
	};
		

    /**
     * 获取最新的列表
     */
     public void readyToLoadProductFromServer(){
		// Fetches the user's subscribed products from the server and marks them subscribed in the
		// local database, then asks mHandler to reload the visible list.
		final Activity activity = getActivity();
		new Thread(){
			public void run(){
				String userId = SettingUtil.GetInstance().GetUserId(activity);
				FinalHttp fh = new FinalHttp();
				String url =  "https://push.service.example/GetUserInfo.ashx?handphone=" + userId;
				// getSync blocks this worker thread until the request finishes; a null result
				// skips all parsing and goes straight to the reload message.
				Object productListObj = fh.getSync(url);
				// Stays empty; it rides along as msg.obj, but case 1 does not read it.
				List<StateCategory> list = new ArrayList<StateCategory>();
				if(productListObj != null){
					String productListStr = productListObj.toString();
					try{
						Gson gson = new Gson();
						OrderedProductResponse opr = gson.fromJson(productListStr, OrderedProductResponse.class);
						if(opr != null && opr.getProduce() != null){
							List<OrderedProduct> produce = opr.getProduce();
							// An empty product list leaves the database untouched, so existing
							// subscription status is cleared only when the server returns at least
							// one product.
							if(produce.size() > 0){
								// 清空订阅产品的状态字段，表示订阅产品最新情况以opr为准
								StateCategoryDBHandler.getInstance(activity)
									.resetAllOrderedProducts();
								FinalDb db = FinalDb.create(activity);
								for(OrderedProduct op : produce){
									String cateId = op.getId();
									// Quotes are doubled for the SQL literal; a null id makes the
									// concatenation produce the text cateId='null'.
									String cateIdLiteral = cateId == null ? null : cateId.replace("'", "''");
									List<StateCategory> category = db.findAllByWhere(StateCategory.class, "cateId='" + cateIdLiteral + "'");
									if(category != null && category.size() > 0){
										// 数据库中设定为已订阅
										for(StateCategory sc : category){
											sc.setApplyStatus(ApplyStatus.OK.GetValue());
											StateCategoryDBHandler.getInstance(activity).saveProduct(sc);
										}
									}
									else{
										// An id not found locally becomes a new category under the
										// fixed parent "-1000". It is inserted by db.save and then
										// saved again through the handler with status OK.
										StateCategory statecategory = new StateCategory();
										statecategory.setCateId(op.getId());
										statecategory.setName(op.getName());
										statecategory.setParentCateId("-1000");
										statecategory.setParentCateName("其他");
										db.save(statecategory);
										statecategory.setApplyStatus(ApplyStatus.OK.GetValue());
										StateCategoryDBHandler.getInstance(activity).saveProduct(statecategory);
										
									}
								}
								
							}
							
						}
					}
					catch(Exception e){
						// Any parse or database failure is only logged; the reload message below
						// is still sent.
						Log.e("OrderedProdListPanel", "readyToLoadProductFromServer Exception.", e);
					}
				}
				// Sent whether or not the request succeeded, so the list is always reloaded from
				// the database afterwards.
				Message message = mHandler.obtainMessage(1);                 
				message.obj = list;
				mHandler.sendMessage(message);
			}
		}.start();
	}
    
    /**
     * 打开搜索界面。
     * 
     * @param v	点击View
     */
    private void onButtonSearchLayout(View v) {
    	// Disabling the view ignores repeated taps while the panel opens; the finally block turns
    	// it back on even if opening throws.
    	if(!v.isEnabled())
    		return;
    	v.setEnabled(false);
		try {
			openSearchLayout();
			
		} catch (Exception e) {
			Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
		}
		finally {
			v.setEnabled(true);
		}
    }
    
	public void openSearchLayout() {
		// Clearing the text fires afterTextChanged, but the empty-key check there stops a query
		// from starting.
		this.etSearch.setText("");
		searchMsgDataList.clear();
		searchMsgAdapter.notifyDataSetChanged();
		findViewById(R.id.conversation_header).setVisibility(View.GONE);
		findViewById(R.id.product_id).setVisibility(View.GONE);
		findViewById(R.id.booked_id).setVisibility(View.GONE);
		
		((MainActivity)getActivity()).hideBottomBar();
		searchContentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs the server refresh each time the host activity is created; the local reload from
		// onResume does not wait for it.
		this.readyToLoadProductFromServer();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadOrderProducts();
	}
  /**
   * Serves both the subscribed list and the search results; bookVisible decides whether each row
   * shows the subscribe button.
   */
  public class ProductDetailAdapter extends BaseAdapter {
  public boolean hasObject(StateCategory message) {
      return false;
  }
  
  public void modifyNewMessage(IMMessage message) {
     
  }
	/**
	 * May be null; getCount then returns 0, although getItem and getView would still index into
	 * it.
	 */
	private List<StateCategory> Mydata;
	/**
	 * Holds at most one progress dialog; showRemDialog and hideRemDialog create and clear it.
	 */
	ProgressDialog pd;
	  private boolean bookVisible = true;
	public ProductDetailAdapter(List<StateCategory> data,boolean bookVisible) {
		super();
		this.Mydata = data;
          this.bookVisible = bookVisible;
	}
   public void setData(List<StateCategory> data){
       this.Mydata = data;
   }
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		if (Mydata != null) {
			return Mydata.size();
		} else
			return 0;
	}

	@Override
	public Object getItem(int position) {

		return Mydata.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder = null;
		// Inflates a row only when there is no recycled view; otherwise the ViewHolder stored in
		// the tag avoids repeated findViewById calls.
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_product_detail, null);

			viewholder.product_title_id = (CircleView) convertView.findViewById(R.id.product_title_id);
			viewholder.analysis_title_id = (TextView) convertView.findViewById(R.id.analysis_title_id);
			viewholder.book_id = (TextView) convertView.findViewById(R.id.book_id);
			convertView.setTag(viewholder);
		} else {

			viewholder = (ViewHolder) convertView.getTag();
		}

		// Set in both branches because a recycled row may carry the visibility from another
		// adapter state.
		if(!bookVisible){
	          viewholder.book_id.setVisibility(View.GONE);
		}else{
	          viewholder.book_id.setVisibility(View.VISIBLE);
		}
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("colorArray", Activity.MODE_PRIVATE);
		if (sharedPreferences != null) {

			// A name with no stored colour leaves the background as the recycled row had it.
			String color = sharedPreferences.getString(Mydata.get(position)
					.getName(), "");
			if (!color.equals("")) {
				viewholder.product_title_id.setBackgroundColor(Color.parseColor(color));
			}
		}
		String shortName = "";
		try {
			// Takes a short label of four GB2312 byte units for the circle; if the encoding fails,
			// the label stays empty.
			shortName= substring(Mydata.get(position).getName(),4,"GB2312");
		} catch (Exception e) {
		}
		viewholder.product_title_id.setText(shortName);

		viewholder.analysis_title_id.setText(Mydata.get(position)
				.getName());
		// Captured as final so the click listener submits the category of this row even after the
		// row view is recycled.
		final StateCategory cate = Mydata.get(position);
        viewholder.book_id.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				  // groupPosition is fixed at 1 and the row position is passed as childPosition;
				  // both are only forwarded to readyToShowApplyRem.
				  readyToSubmitApply(1,position,cate);
			}
		});
		
		return convertView;
	}
	/**
	 * Shows a progress dialog, sends the subscription request on a worker thread, then uses
	 * mHandler to hide the dialog and report the outcome on the UI thread.
	 */
	protected void readyToSubmitApply(int groupPosition, int childPosition, final StateCategory cate) {

		showRemDialog();
		new Thread() {
			@Override
			public void run() {
				String telNumber = SettingUtils.getInstance(getActivity()).getTelephoneNumber();
				NetworkUtil nu = new NetworkUtil();
				// The reply is a status string: empty means no answer, "200" success, "404"
				// unknown user, and anything else a generic failure.
				String retStr = nu.addChannel(telNumber, cate.getCateId(), cate.getName());
				if (StringUtil.IsEmpty(retStr)) {
					mHandler.post(new Runnable() {
						
						public void run() {
							hideRemDialog();
							Toast.makeText(getActivity(), "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else{
					if("200".equalsIgnoreCase(retStr)){

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								hideRemDialog();
								try {
									// Marks the category Applied and saves it; a failure is only
									// printed, and the finally block still sets the activity
									// result and shows the confirmation.
									cate.setApplyStatus(ApplyStatus.Applied.GetValue());
									StateCategoryDBHandler.getInstance(getActivity())
									.saveProduct(cate);
								} catch (Exception e) {
									e.printStackTrace();
								}finally{

								getActivity().setResult(Activity.RESULT_OK);
								readyToShowApplyRem(groupPosition, childPosition, cate);
								}
							}
						});
					}
					else if("404".equalsIgnoreCase(retStr)){
						mHandler.post(new Runnable() {
							
							public void run() {
								hideRemDialog();
								Toast.makeText(getActivity(), "申请失败，用户不存在", Toast.LENGTH_SHORT).show();
							}
						});
					}
					else{
						mHandler.post(new Runnable() {
							
							public void run() {
								hideRemDialog();
								Toast.makeText(getActivity(), "申请失败，请稍后再试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}.start();
	
	}
	private void showRemDialog() {
		// Creates a new dialog only when none is showing and the activity is not finishing, so
		// repeated taps don't stack dialogs.
		if (!getActivity().isFinishing() && (pd == null || !pd.isShowing())) {
			pd = ProgressDialog.show(getActivity(), "", "");
		}
	}
	private void hideRemDialog() {
		if(pd != null && pd.isShowing()){
			pd.cancel();
			// Cleared after cancelling so that the next showRemDialog call builds a fresh dialog.
			pd = null;
		}
	}
	private void readyToShowApplyRem(int groupPosition, int childPosition,
			StateCategory cate) {
		// %1$s is replaced by the category name, giving the confirmation text for the submitted
		// request.
		String remString = String.format("申请开通%1$s已提交到服务器，我们会尽快给您开通，如有疑问，请尽快拨打免费客服电话（400-0000-000）.", cate.getName());
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setMessage(remString)
			.setNeutralButton("好", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();
		// Not cancelable, so only the neutral button closes it; its listener does nothing beyond
		// the default dismiss.
		dlg.setCancelable(false);
		if(dlg == null || getActivity().isFinishing() || dlg.isShowing())
			return;
		dlg.show();
		
	}
	public class ViewHolder {
		CircleView product_title_id;
		TextView analysis_title_id;
		TextView book_id;
	}
    /**
     * Cuts s to a byte budget in the given charset, and each single-byte character also lowers the
     * budget by one, so it costs two units. With length 4 and GB2312, "化工产品" gives "化工" (2, then 4
     * bytes, and 6 > 4 stops), and "abcd" gives "ab" (after 'c', curLen 3 exceeds length 1). Null
     * input returns null.
     */
    public String substring(String s, int length,String charset) 
    throws UnsupportedEncodingException 
    {
        if (s == null) 
            return null;
        StringBuilder sb = new StringBuilder();
        int curLen = 0;
        for (char c : s.toCharArray()) {
            // Each character is encoded on its own to find its byte size, such as 1 for ASCII and
            // 2 for a GB2312 Chinese character.
            curLen += String.valueOf(c).getBytes(charset).length;
            if (String.valueOf(c).getBytes(charset).length == 1) 
                length--;
            // Stops at the first character that would go over the budget, so the result never ends
            // with a partly counted character.
            if (curLen > length) 
                break;
            sb.append(c);
        }
        return sb.toString();
    }
}
 }
