/*
 * Lists the collected messages that ConversationDBHandler returns, reloading them on every
 * onResume and whenever reload is called. Tapping the search layout in the list header hides the
 * title bar and the list and shows a search panel. Each non-empty edit in that panel starts a
 * background search, and its results are applied only if the keyword is still the latest. A tap on
 * a row in either list opens a CollectionDialog anchored at the bottom of the screen. Both lists
 * use CollectionAdapter. It sets font sizes from the large-font setting, shows a short category
 * label cut to a GB2312 byte budget, and shows either a title-and-content block or HTML content
 * depending on the message type.
 */
package com.zenvator.coberim.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MyCollectActivity extends BaseActivity implements ClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
    @ViewInject(id = R.id.tv_msg_title)
    TextView tvTitle;

    @ViewInject(id = R.id.lv_collect_List)
    ListView collectListView;
    @ViewInject(click = "onButtonBackClick", id = R.id.btn_back)
    TextView btnBack;

    /**
     * Added once as the main list's header, so every list position is shifted by the header count,
     * which onItemClick subtracts.
     */
    private View headerView;
    private LinearLayout btnSearchLayout;

    private EditText etSearch;
    private Button btnCancelSearch;

    private View searchContentView;
    private ListView lvSearch;
    private CollectionAdapter searchMsgAdapter;

    private CollectionAdapter adapter;
    /**
     * Each Vector is handed by reference to its own CollectionAdapter. Refilling a list and then
     * calling notifyDataSetChanged is how either list gets refreshed.
     */
    private Vector<IMMessage> dataList = new Vector<IMMessage>();
    private Vector<IMMessage> searchMsgDataList = new Vector<IMMessage>();

    /**
     * Null until the first non-empty search text, and it is not reset when the search panel is
     * opened or closed.
     */
    private String latestKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_list);
        initViews();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        tvTitle.setText("我的收藏");
        // The null check keeps a second call from adding the header twice. The header is also
        // added before setAdapter, which older Android versions require.
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.msg_content_header_view, null);
            collectListView.addHeaderView(headerView);
        }
        btnSearchLayout = (LinearLayout) headerView.findViewById(R.id.search_layout);
        btnSearchLayout.setOnClickListener(this);
        // The search panel belongs to the activity layout, not to the header, and it stays hidden
        // until openSearchLayout shows it.
        searchContentView = findViewById(R.id.search_operation_layout);
        initSearchContentView();

        adapter = new CollectionAdapter(dataList);
        collectListView.setOnItemClickListener(this);
        collectListView.setAdapter(adapter);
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
        lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
        searchMsgAdapter = new CollectionAdapter(searchMsgDataList);
        lvSearch.setAdapter(searchMsgAdapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search list has no header, so the position indexes searchMsgDataList
                // directly.
                IMMessage msg = (IMMessage) searchMsgAdapter.getItem(position);
                CollectionDialog referenceIdDetail = new CollectionDialog(MyCollectActivity.this, MyCollectActivity.this, msg, R.style.Dialog, null);
                Window dialogWindow = referenceIdDetail.getWindow();
                dialogWindow.getAttributes();
                // Gravity.BOTTOM anchors the dialog's window at the bottom of the screen; the same
                // steps are repeated for the main list in onItemClick.
                dialogWindow.setGravity(Gravity.BOTTOM);
                referenceIdDetail.show();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String key = editable.toString();
                if (!StringUtils.GetInstance(MyCollectActivity.this).IsEmpty(key)) {
                    // latestKeyword holds the latest non-empty keyword. Empty text starts no query, so
                    // clearing the box leaves the previous results in place.
                    latestKeyword = key;
                    readyToStartQuery(key);
                }
            }
        });
    }

    //搜索功能
    private void readyToStartQuery(final String keyword) {
        new Thread() {
            @Override
            public void run() {
                // Runs on its own thread, so several searches can be running at once if the user
                // keeps typing.
                final List<IMMessage> list = MessageDBHandler.getInstance(MyCollectActivity.this).searchCollectMessage(keyword);
                // A search can finish after a newer one has started. Results replace the list, and
                // the adapter is notified, on the UI thread and only while this thread's keyword
                // still equals latestKeyword (ignoring case), so late results from older keywords are
                // dropped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (keyword.equalsIgnoreCase(latestKeyword)) {
                            searchMsgDataList.clear();
                            // A null or empty result leaves the list cleared, so the panel shows
                            // no rows for that keyword.
                            if (list != null && list.size() > 0) {
                                searchMsgDataList.addAll(list);
                            }
                            searchMsgAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Same guard as onButtonBackClick: the view stays disabled while the panel opens and is turned
     * back on in the finally block.
     */
    private void onButtonSearchLayout(View v) {
        if (!v.isEnabled()) {
            return;
        }

        v.setEnabled(false);
        try {
            openSearchLayout();
        } catch (Exception e) {
            Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
        } finally {
            v.setEnabled(true);
        }
    }

    public void openSearchLayout() {
        // Clearing the text fires afterTextChanged with an empty key, which starts no query. The
        // old results are then cleared here so the panel opens empty.
        etSearch.setText("");
        searchMsgDataList.clear();
        searchMsgAdapter.notifyDataSetChanged();
        findViewById(R.id.top_title_bar).setVisibility(View.GONE);
        collectListView.setVisibility(View.GONE);
        searchContentView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the visibility changes. The text and results stay as they are until the next
     * openSearchLayout resets them.
     */
    public void closeSearchLayout() {
        searchContentView.setVisibility(View.GONE);
        findViewById(R.id.top_title_bar).setVisibility(View.VISIBLE);
        collectListView.setVisibility(View.VISIBLE);
    }

    //加载存储在数据库中的收藏数据
    private void loadMessage() {
        // The query runs on the calling thread. The list is emptied before refilling, so a null or
        // empty result shows an empty list.
        List<IMMessage> list = ConversationDBHandler.getInstance(this).getCollectConversation();
        dataList.clear();
        if (list != null && list.size() > 0) {
            dataList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

	//Defines the back button event handler
    public void onButtonBackClick(View v) {
        if (!v.isEnabled()) {
            return;
        }

        v.setEnabled(false);
        try {
            finish();
        } catch (Exception e) {
            Log.e("Tag", "onButtonBackClick Exception.", e);
        } finally {
            v.setEnabled(true);
        }
    }

    //Defines the collection list adapter
    public class CollectionAdapter extends BaseAdapter {
        private Vector<IMMessage> Mydata;

        public CollectionAdapter(Vector<IMMessage> dataList) {
            this.Mydata = dataList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        public void modifyNewMessage(IMMessage msg) {
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows; getItem does not check for null.
            return Mydata != null ? Mydata.size() : 0;
        }

        public boolean hasObject(StateCategory category) {
            return false;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder catHolder = null;
            if (convertView == null) {
                catHolder = new ViewHolder();
                view = LayoutInflater.from(MyCollectActivity.this).inflate(
                        R.layout.item_collect_record, null
                );
                catHolder.collect_small_title_id = (TextView) view.findViewById(R.id.collect_small_title_id);
                catHolder.collect_title_id = (TextView) view.findViewById(R.id.collect_title_id);
                catHolder.collect_content_id = (TextView) view.findViewById(R.id.collect_content_id);
                catHolder.collect_sendtime = (TextView) view.findViewById(R.id.collect_sendtime);
				catHolder.analysis_ll_id = (RelativeLayout)view.findViewById(R.id.analysis_ll_id);
				catHolder.analysis_product_name = (TextView)view.findViewById(R.id.analysis_product_name);
				catHolder.analysis_content = (TextView)view.findViewById(R.id.analysis_content);
                view.setTag(catHolder);
            } else {
                catHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            // The large-font setting is read on every row bind, so a change shows up when the rows
            // are drawn again. Large gives 24/19/19 sp, otherwise 18/14/14 sp.
            if (SettingUtils.getInstance(MyCollectActivity.this).isFontLargeSizeEnable()) {
                catHolder.collect_title_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                catHolder.collect_content_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                catHolder.collect_sendtime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            } else {
                catHolder.collect_title_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                catHolder.collect_content_id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                catHolder.collect_sendtime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            IMMessage msg = (IMMessage) getItem(position);
            String abbr = "";
            try {
                // The label is cut to a budget of 4. If substring throws, for example on an
                // unsupported encoding, the label stays empty.
                abbr = substring(msg.getCateName(), 4, "GB2312");
            } catch (Exception e) {
            }
            catHolder.collect_small_title_id.setText(abbr);
            catHolder.collect_title_id.setText(msg.getCateName());
            catHolder.collect_sendtime.setText(msg.getSendTime());

			// Type "1" hides the plain content and shows the title and content in the analysis
			// block. Any other type, including null, shows the content parsed as HTML.
			if(msg.getType() !=null && msg.getType().equals("1")){
				catHolder.collect_content_id.setVisibility(View.GONE);
				catHolder.analysis_ll_id.setVisibility(View.VISIBLE);
				catHolder.analysis_product_name.setText(msg.getTitle());
				catHolder.analysis_content.setText(msg.getContent());
			}else {
				catHolder.analysis_ll_id.setVisibility(View.GONE);
				catHolder.collect_content_id.setVisibility(View.VISIBLE);
				catHolder.collect_content_id.setText(Html.fromHtml(msg.getContent()));
			}
            return view;
        }

        /**
         * Cuts src to a GB2312 byte budget, returning null for null src. Each char
         * adds its encoded length to len, and each one-byte char also lowers the budget by one, so
         * one-byte chars count twice. With a budget of 4, "ABC" keeps "AB" (len 2 against budget
         * 2, then 3 > 1), and three two-byte chars keep the first two (len 4, then 6 > 4). It
         * stops at the first char that goes over the budget.
         */
        public String substring(String src, int budget, String codeType) throws UnsupportedEncodingException {
            if (src == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            char[] chars = src.toCharArray();
            int len = 0;


            for (char c : chars) {
                len += String.valueOf(c).getBytes(codeType).length;
                if (String.valueOf(c).getBytes(codeType).length == 1) {
					 budget--;
				}
                if (len > budget) {
                    break;
                }
                builder.append(c);
            }
            return builder.toString();
        }

        /**
         * Holds the row's views, found once when the row is inflated and kept as its tag, so
         * recycled rows skip the findViewById calls.
         */
        public class ViewHolder {
            TextView collect_small_title_id;
            TextView collect_title_id;
            TextView collect_content_id;
            TextView collect_sendtime;

			RelativeLayout analysis_ll_id;
			TextView analysis_product_name;
			TextView analysis_content;
        }
    }

    //绑定收藏栏的点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // With one header, position 0 is the header and gives idx -1, which is ignored, while
         // position 1 maps to dataList item 0.
         int idx = position - collectListView.getHeaderViewsCount();
         if (idx >= 0) {
             IMMessage msg = (IMMessage) adapter.getItem(idx);

             CollectionDialog referenceIdDetail = new CollectionDialog(MyCollectActivity.this, MyCollectActivity.this, msg, R.style.Dialog, null);
             //设置弹出框显示在底部
             Window dialogWindow = referenceIdDetail.getWindow();
             dialogWindow.getAttributes();
             dialogWindow.setGravity(Gravity.BOTTOM);
             referenceIdDetail.show();
         }
    }

    @Override
    public void reload() {
         // Reloads the collection from the database, the same refresh that onResume performs.
         loadMessage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the header's search layout is registered with this listener; any other id falls
            // through.
            case R.id.search_layout:
                onButtonSearchLayout(v);
                break;
        }
    }

    @Override
    public void onResume() {
        // The list is reloaded each time the activity comes to the foreground, before
        // super.onResume runs.
        loadMessage();
        super.onResume();
    }
}
