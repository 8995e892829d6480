/*
 * Shows one row per category with its latest message and unread count, plus a search panel that
 * lists stored messages matching the typed text. Reading, searching and deleting each run on a new
 * thread, which hands its result to the UI thread. Only the UI thread changes the Vector lists and
 * the count map that the adapters read. The list is reloaded on every resume, on each received
 * message not of type "1", and when the search panel closes. Two ConversationAdapter instances,
 * one over the list and one over the search results, send clicks to onItemClick, which passes the
 * row's category to MsgListActivity through a static field.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lxj.xpopup.XPopup;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * 消息: the latest message of each category with its unread count. Messages of type "1" belong to
 * AnalysisFragment.
 */
public class ConversationFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Each entry is a one-element map from a category to its latest message. The adapter and
     * onItemClick read only that first key.
     */
    private Vector<HashMap<StateCategory, IMMessage>> dataList = new Vector<HashMap<StateCategory, IMMessage>>();
    /**
     * Holds the results of the query for latestKeyword. It is cleared when the search panel opens.
     */
    private Vector<HashMap<StateCategory, IMMessage>> searchMsgDataList = new Vector<HashMap<StateCategory, IMMessage>>();
    /**
     * Holds unread counts keyed by cateId. loadMessage replaces the whole map on the UI thread
     * instead of changing it in place.
     */
    private Map<String, Integer> newMarkSums = new HashMap<String, Integer>();
    private ConversationAdapter adapter;
    private ConversationAdapter searchMsgAdapter;
    @ViewInject(id = R.id.tv_top_header_title)
    TextView tvTitle;
    @ViewInject(id = R.id.lv_conversation_List)
    ListView conversationListView;
    @ViewInject(id = R.id.right_delete_id)
    TextView right_delete_id;

    /**
     * Created with the fragment, so the tasks it posts run on the thread that built the fragment.
     */
    private Handler mHandler = new Handler();
    private View headerView;
    private View searchContentView;
    private EditText etSearch;
    /**
     * Holds the last non-empty search text. A query result is shown only if its key still matches
     * this value.
     */
    private String latestKeyword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tab_conversation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle.setText("消息");

        // headerView is a field, so it is inflated and added only the first time onViewCreated
        // runs for this fragment instance.
        if (headerView == null) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.msg_content_header_view, null);
            conversationListView.addHeaderView(headerView);
        }
        headerView.findViewById(R.id.search_layout).setOnClickListener(this);
        ((TextView) headerView.findViewById(R.id.search_text_id)).setText("搜索消息");
        right_delete_id.setOnClickListener(this);

        // The adapter wraps dataList itself, not a copy, so changes to that Vector show after
        // notifyDataSetChanged.
        adapter = new ConversationAdapter(dataList);
        conversationListView.setAdapter(adapter);
        conversationListView.setOnItemClickListener(this);

        searchContentView = view.findViewById(R.id.search_operation_layout);
        etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
        searchContentView.findViewById(R.id.btn_search_cancel).setOnClickListener(this);
        ListView lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
        searchMsgAdapter = new ConversationAdapter(searchMsgDataList);
        lvSearch.setAdapter(searchMsgAdapter);
        lvSearch.setOnItemClickListener(this);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String key = s.toString();
                // Empty text starts no query, leaves the last results on screen and keeps
                // latestKeyword unchanged.
                if (!StringUtils.GetInstance(getActivity()).IsEmpty(key)) {
                    latestKeyword = key;
                    readyToStartQuery(key);
                }
            }
        });
    }

    /**
     * Redraws the rows 300 ms later so that getView applies the current font setting. It does
     * nothing if the view was never created, because adapter is still null then.
     */
    public void delayToRefreshFontSize() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 300);
    }

    /**
     * Searches the stored messages that are not of type "1"; only the latest typed text shows.
     */
    private void readyToStartQuery(final String key) {
        // The activity is captured on the calling thread so the worker uses it for both the
        // database and the UI callback.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                final List<HashMap<StateCategory, IMMessage>> searchMsgs = MessageDBHandler.getInstance(activity).searchChatMessage(key);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Typing "ab" then "abc" starts two queries. If the "ab" result arrives
                        // last, latestKeyword is already "abc", so that result is discarded. The
                        // comparison ignores case.
                        if (key.equalsIgnoreCase(latestKeyword)) {
                            searchMsgDataList.clear();
                            searchMsgDataList.addAll(searchMsgs);
                            searchMsgAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    public boolean isDisplaySearch() {
        return searchContentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Undoes openSearchLayout: it hides the panel and shows the header, bottom bar and list again.
     * The host must be a MainActivity, or the cast throws ClassCastException.
     */
    public void closeSearchLayout() {
        searchContentView.setVisibility(View.GONE);
        getView().findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showBottomBar();
        conversationListView.setVisibility(View.VISIBLE);
    }

    public void openSearchLayout() {
        // Clearing the text fires afterTextChanged with empty text, which starts no query.
        etSearch.setText("");
        searchMsgDataList.clear();
        searchMsgAdapter.notifyDataSetChanged();
        getView().findViewById(R.id.conversation_header).setVisibility(View.GONE);
        conversationListView.setVisibility(View.GONE);

        ((MainActivity) getActivity()).hideBottomBar();
        searchContentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Each resume reads the rows and counts from the database again.
        loadMessage();
        super.onResume();
    }

    /**
     * Reads the latest message of every category and the unread count of each off the main
     * thread, then shows them.
     */
    private void loadMessage() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                final List<HashMap<StateCategory, IMMessage>> conversations = ConversationDBHandler.getInstance(activity).getRecentConversation();
                final Map<String, Integer> sums = new HashMap<String, Integer>();
                for (HashMap<StateCategory, IMMessage> conversation : conversations) {
                    // Each conversation map holds one key, its category, whose cateId keys the
                    // count.
                    String cateId = conversation.keySet().iterator().next().getCateId();
                    // Runs one count query per category, all on this worker thread.
                    sums.put(cateId, MessageDBHandler.getInstance(activity).queryNewMarkSum(cateId));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rows and their counts are swapped in together before a single
                        // notify, so the adapter never binds new rows against old counts.
                        dataList.clear();
                        dataList.addAll(conversations);
                        newMarkSums = sums;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    private void showDeleteDialog() {
        // Only the confirm button, "清除", starts the delete. Cancelling passes no listener and does
        // nothing.
        new XPopup.Builder(getContext())
                .asConfirm("", "是否要清除所有消息？", "取消", "清除", () -> {
                    readyToDeleteChatMsg();
                }, null, false)
                .bindLayout(R.layout.dialog_confirm)
                .show();
    }

    /**
     * Deletes the messages not of type "1" together with their conversation rows.
     */
    private void readyToDeleteChatMsg() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // Success is reported as a boolean. On failure the list stays as it was and a
                // toast is shown.
                final boolean isSuc = MessageDBHandler.getInstance(activity).deleteAllMessage();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuc) {
                            dataList.clear();
                            newMarkSums.clear();
                            adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(activity, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * The message is already stored with its conversation row, so the list is read again.
     */
    @Override
    public void onMessageReceived(CChatMessage im) {
        // Null messages, messages without content and type "1" messages leave the list unchanged.
        // super still runs for every message.
        if (im != null && im.getContent() != null && !"1".equals(im.getContent().getType())) {
            loadMessage();
        }
        super.onMessageReceived(im);
    }

    /**
     * Serves the list and the search results: a row opens its category's messages.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header row in the main list. The header has no data, so it
        // yields null here, and clicking it opens nothing.
        HashMap<StateCategory, IMMessage> item = (HashMap<StateCategory, IMMessage>) parent.getItemAtPosition(position);
        if (item != null) {
            // The category is set on MsgListActivity's static field before that activity starts.
            MsgListActivity.category = item.keySet().iterator().next();
            startActivity(new Intent(getActivity(), MsgListActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_delete_id:
                showDeleteDialog();
                break;
            case R.id.search_layout:
                openSearchLayout();
                break;
            case R.id.btn_search_cancel:
                closeSearchLayout();
                // The list was hidden during the search, so it is read again when the panel
                // closes.
                loadMessage();
                break;
        }
    }

    /**
     * Binds a Vector of one-entry maps to rows. It holds the given Vector, so the fragment's
     * changes appear after notifyDataSetChanged.
     */
    public class ConversationAdapter extends BaseAdapter {

        private Vector<HashMap<StateCategory, IMMessage>> Mydata;

        public ConversationAdapter(Vector<HashMap<StateCategory, IMMessage>> Mydata) {
            this.Mydata = Mydata;
        }

        @Override
        public int getCount() {
            return Mydata.size();
        }

        @Override
        public Object getItem(int position) {
            return Mydata.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A new row inflates the layout and keeps its views in a ViewHolder
            // tag, and a reused row takes them back from the tag, so each call rewrites the views
            // it binds.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_conversation_record, null);
                viewHolder = new ViewHolder();
                viewHolder.small_title_id = (CircleView) convertView.findViewById(R.id.small_title_id);
                viewHolder.tvCateTitle = (TextView) convertView.findViewById(R.id.tv_category_title);
                viewHolder.tvMsgContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_msg_send_time);
                viewHolder.tvMark = (TextView) convertView.findViewById(R.id.unread_msg_label);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The font size follows the setting on every bind, which is how delayToRefreshFontSize
            // takes effect: 28/24 sp when large, 19/16 sp otherwise.
            if (SettingUtils.getInstance(getActivity()).isFontLargeSizeEnable()) {
                viewHolder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                viewHolder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            } else {
                viewHolder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                viewHolder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

            Map.Entry<StateCategory, IMMessage> entry = Mydata.get(position).entrySet().iterator().next();
            IMMessage imMessage = entry.getValue();
            // A null category name becomes "", so the circle, the title and the colour lookup all
            // see an empty string.
            String cateName = imMessage.getCateName() == null ? "" : imMessage.getCateName();

            // The product tab's colour of the category, when it has one.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("colorArray", Activity.MODE_PRIVATE);
            // Colours are keyed by category name. A missing name gives "", which leaves the circle
            // with the colour it already had.
            String color = sharedPreferences.getString(cateName, "");
            if (!color.equals("")) {
                viewHolder.small_title_id.setBackgroundColor(Color.parseColor(color));
            }
            // The circle shows at most the first two characters, so "Weather" gives "We", while a
            // name of two characters or fewer shows whole.
            viewHolder.small_title_id.setText(cateName.length() > 2 ? cateName.substring(0, 2) : cateName);
            viewHolder.tvCateTitle.setText(cateName);
            viewHolder.tvMsgContent.setText(imMessage.getContent());
            viewHolder.tvSendTime.setText(imMessage.getSendTime());

            // A count that is missing or zero hides the badge with INVISIBLE, so the row keeps its
            // layout. Counts above 99 show as "99+", so 150 reads "99+" and 7 reads "7".
            Integer sum = newMarkSums.get(entry.getKey().getCateId());
            if (sum == null || sum <= 0) {
                viewHolder.tvMark.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvMark.setText(sum > 99 ? "99+" : String.valueOf(sum));
                viewHolder.tvMark.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Keeps a row's views so that findViewById runs only when the row is first inflated.
         */
        public class ViewHolder {
            CircleView small_title_id;
            TextView tvCateTitle;
            TextView tvMsgContent;
            TextView tvSendTime;
            TextView tvMark;
        }
    }
}
