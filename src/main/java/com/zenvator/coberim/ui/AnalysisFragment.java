/*
 * Shows analysis messages as a list and offers a keyword search over them, with each message
 * category marked by a persistent colour. Loading, searching, badge counting and bulk deletion
 * each run their database query on a new thread. Each one then posts its result back through
 * runOnUiThread, where the Vector behind an adapter is replaced or changed and the adapter is
 * notified. Each category name is mapped to a random colour from arrColor and stored in the
 * "AnalysiscolorArray" preferences the first time the name is seen, and getView later reads that
 * colour. Tapping a row clears its new mark and opens the message's link in WebUrlActivity. The
 * row buttons inside the adapter toggle a saved-favourite flag or delete the single message.
 */
package com.zenvator.coberim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * The fragment itself handles the delete button and the search header through onClick, and handles
 * taps and long presses on the main list through the item listeners.
 */
public class AnalysisFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener{
    /**
     * Backs the main list and is shared by reference with adapter, so it is only changed on the UI
     * thread and each change is followed by adapter.notifyDataSetChanged().
     */
    private Vector<IMMessage> dataList = new Vector<IMMessage>();
    /**
     * Adapter for the main conversation list, wrapping dataList.
     */
    private ConversationAdapter adapter;
    /**
     * Adapter for the search results list, wrapping searchMsgDataList.
     */
    private ConversationAdapter searchMsgAdapter;
    /**
     * Unread badge that lives outside this fragment's layout and is assigned only by
     * SetUnReadLabel, so that method must run before anything calls showNewMsgLable.
     */
    private TextView newMsgLabel;
    @ViewInject(id = R.id.tv_top_header_title)
    TextView tvTitle;
    @ViewInject(id = R.id.lv_conversation_List)
    ListView conversationListView;
    @ViewInject(id = R.id.right_delete_id)
    TextView right_delete_id;

    /**
     * Created when the fragment is constructed and bound to that thread's looper; it is used only
     * to delay the font refresh.
     */
    private Handler mHandler = new Handler();
    private LinearLayout btnSearchLayout;
    private TextView search_text_id;
    private View headerView;
    private View searchContentView;

    /**
     * Palette of 25 colour strings; a category's colour is picked with (int)(Math.random() * 25),
     * which gives an index from 0 to 24.
     */
    private String[] arrColor = {
            "#DB7093", "#778899", "#5F9EA0", "#008000", "#40E0D0", "#20B2AA",
            "#48D1CC", "#FFA07A", "#9932CC", "#3CB371", "#FF6347", "#00CED1",
            "#F4A460", "#708090", "#228B22", "#DAA520", "#FA8072", "#708090",
            "#008080", "#6A5ACD", "#008B8B", "#FFA500", "#1E90FF", "#8B008B",
            "#2F4F4F"
    };

    private EditText etSearch;
    private ListView lvSearch;
    private Button btnCancelSearch;
    /**
     * Backs the search list; it is replaced only on the UI thread, and only when a query's key
     * still matches latestKeyword.
     */
    private Vector<IMMessage> searchMsgDataList = new Vector<IMMessage>();
    /**
     * The most recent non-empty search text, used to discard results of queries that finish out of
     * order.
     */
    private String latestKeyword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tab_analysis, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header list row is added before setAdapter runs, so every main-list click position
        // is one higher than its index in dataList.
        tvTitle.setText("分析");

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.msg_content_header_view, null);
        conversationListView.addHeaderView(headerView);

        // The search header row opens the search panel through onClick; right_delete_id routes to
        // the clear-all dialog.
        btnSearchLayout = (LinearLayout) headerView.findViewById(R.id.search_layout);
        btnSearchLayout.setOnClickListener(this);
        search_text_id = (TextView)headerView.findViewById(R.id.search_text_id);
        search_text_id.setText("搜索分析");
        right_delete_id.setOnClickListener(this);
        // The search panel is part of the fragment layout, hidden or shown in place of the
        // conversation list.
        searchContentView = view.findViewById(R.id.search_operation_layout);
        initSearchContentView();

        adapter = new ConversationAdapter(dataList);
        conversationListView.setAdapter(adapter);
        conversationListView.setOnItemClickListener(this);
        conversationListView.setOnItemLongClickListener(this);
    }

    /**
     * Waits 300 ms and then re-binds the visible rows so that getView re-reads the large-font
     * setting and applies the matching text sizes.
     */
    public void delayToRefreshFontSize(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }, 300);
    }

    /**
     * Binds the search panel's views. Cancel closes the panel and reloads the main list; taps on
     * results open the message; each non-empty text change starts a query.
     */
    private void initSearchContentView() {
        etSearch = (EditText) searchContentView.findViewById(R.id.et_search);
        btnCancelSearch = (Button) searchContentView
                .findViewById(R.id.btn_search_cancel);
        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchLayout();
                loadMessage();
            }
        });

        lvSearch = (ListView) searchContentView.findViewById(R.id.lv_search_msg);
        searchMsgAdapter = new ConversationAdapter(searchMsgDataList);
        lvSearch.setAdapter(searchMsgAdapter);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Disabling the row while the tap is handled stops a second tap from starting the
                // activity twice; finally re-enables the row even if something throws.
                if (!view.isEnabled())
                    return;
                view.setEnabled(false);
                try {
                    try{
                        // Search results have no header row, so position indexes searchMsgDataList
                        // directly. A failure to clear the new mark is caught here so the link
                        // still opens.
                        MessageDBHandler.getInstance(getActivity()).clearNewMarkById(searchMsgDataList.get(position).getCateId(), searchMsgDataList.get(position).getMsgId());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getActivity(), WebUrlActivity.class);
                    intent.putExtra(WebUrlActivity.KEY_TAP, "分析");
                    intent.putExtra(WebUrlActivity.KEY_URL, searchMsgDataList.get(position).getAdlink());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    view.setEnabled(true);
                }
            }
        });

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
                // Empty text starts no query, so clearing the field leaves the last results
                // listed.
                if (!StringUtils.GetInstance(getActivity()).IsEmpty(key)) {
                    latestKeyword = key;
                    readyToStartQuery(key);
                }
            }
        });
    }

    /**
     * 开启一个线程执行查询功能
     *
     * @param key
     */
    private void readyToStartQuery(final String key) {
        // Captures the activity on the UI thread so the worker thread doesn't call getActivity
        // later. The query, the colour assignment and the list update form one pass; every match
        // is assigned a colour before its row can be drawn.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                List<IMMessage> searchMsgs = MessageDBHandler.getInstance(activity).searchAnalysisMessage(key);

                final List<IMMessage> found = new ArrayList<IMMessage>();
                if (searchMsgs != null && searchMsgs.size() > 0) {
                    found.addAll(searchMsgs);
                }

                // A name counts as unseen when getString returns the "null" default; only then is
                // a random colour written and committed, so a category keeps its first colour
                // across searches and reloads.
                SharedPreferences sharedPreferences = activity.getSharedPreferences("AnalysiscolorArray", Context.MODE_PRIVATE);
                if(sharedPreferences != null) {
                    for (int  i = 0; i < found.size(); i++) {
                        if (sharedPreferences.getString(found.get(i).getCateName(), "null").equals("null")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(found.get(i).getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                            editor.commit();
                        }
                    }
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    for (int  i = 0; i < found.size(); i++) {
                        editor.putString(found.get(i).getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                        editor.commit();
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Discards stale results. If the user types "ab" and then "abc", and the
                        // "ab" query finishes last, latestKeyword is already "abc", so the "ab"
                        // results are dropped. The comparison ignores case.
                        if (key.equalsIgnoreCase(latestKeyword)) {
                            searchMsgDataList.clear();
                            searchMsgDataList.addAll(found);
                            searchMsgAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * True while the search panel replaces the conversation list.
     */
    public boolean isDisplaySearch() {
        return searchContentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reverses openSearchLayout. It shows the header and the list again and asks the hosting
     * MainActivity to show its bottom bar, so the host must be a MainActivity.
     */
    public void closeSearchLayout() {
        searchContentView.setVisibility(View.GONE);
        getView().findViewById(R.id.conversation_header).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showBottomBar();
        conversationListView.setVisibility(View.VISIBLE);


    }

    /**
     * Clearing the text fires afterTextChanged with an empty string, which starts no query, and
     * the old results are cleared by hand right after it.
     */
    public void openSearchLayout() {
        etSearch.setText("");
        searchMsgDataList.clear();
        searchMsgAdapter.notifyDataSetChanged();
        getView().findViewById(R.id.conversation_header).setVisibility(View.GONE);
        conversationListView.setVisibility(View.GONE);

        ((MainActivity) getActivity()).hideBottomBar();
        searchContentView.setVisibility(View.VISIBLE);
    }


    /**
     * Opens the search panel with the same disable-and-re-enable guard used for row taps, and logs
     * any failure instead of throwing.
     */
    private void onButtonSearchLayout(View v) {
        if (!v.isEnabled())
            return;
        v.setEnabled(false);
        try {
            openSearchLayout();
        } catch (Exception e) {
            Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", e);
        } finally {
            v.setEnabled(true);
        }
    }

    /**
     * Expects a view that contains R.id.unread_msg_label and keeps that label as the badge updated
     * by showNewMsgLable and by deletions.
     */
    public void SetUnReadLabel(View v) {
        newMsgLabel = (TextView)v.findViewById(R.id.unread_msg_label);
    }

    @Override
    public void onResume() {
        // Reloads the list and the badge each time the fragment returns to the foreground, so
        // changes made in WebUrlActivity show up.
        loadMessage();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fetches all analysis conversations on a worker thread, gives unseen categories a colour, and
     * then replaces dataList on the UI thread. The badge refresh starts right after the thread
     * starts and doesn't wait for this load.
     */
    private void loadMessage() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // A null or empty result leaves loaded empty, which clears the list on the UI
                // thread.
                List<IMMessage> conversations = ConversationDBHandler.getInstance(activity).getAnalysisConversation();
                final List<IMMessage> loaded = new ArrayList<IMMessage>();
                if (conversations != null && conversations.size() > 0) {
                    loaded.addAll(conversations);
                }

                SharedPreferences sharedPreferences = activity.getSharedPreferences("AnalysiscolorArray", Context.MODE_PRIVATE);
                if(sharedPreferences != null) {
                    for (int  i = 0; i < loaded.size(); i++) {
                        if (sharedPreferences.getString(loaded.get(i).getCateName(), "null").equals("null")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(loaded.get(i).getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                            editor.commit();
                        }
                    }
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    for (int  i = 0; i < searchMsgDataList.size(); i++) {
                        editor.putString(searchMsgDataList.get(i).getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                        editor.commit();
                    }
                }

                // Clearing and refilling happen in one UI-thread step, so the adapter never sees
                // the list half loaded.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataList.clear();
                        dataList.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();

        showNewMsgLable();
    }

    /**
     * Appends on the calling thread and notifies the adapter at once, so the caller must be on the
     * UI thread; the badge count is then re-queried.
     */
    public void showNewMessage(IMMessage message) {
        dataList.add(message);
        adapter.notifyDataSetChanged();
        showNewMsgLable();
    }

    /**
     * Counts new-marked analysis messages off the UI thread and shows the count on newMsgLabel. A
     * sum of 5 shows "5", 120 shows "99+", and 0 hides the label with GONE.
     */
    private void showNewMsgLable() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                final int sum = MessageDBHandler.getInstance(activity).queryAnalysisNewMarkSum();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sum > 0) {
                            newMsgLabel.setText(sum > 99 ? "99+" : String.valueOf(sum));
                            newMsgLabel.setVisibility(View.VISIBLE);
                        } else {
                            newMsgLabel.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Main-list taps are shifted by one for the header row: position 1 maps to dataList index 0.
     * The new mark is cleared first, and then the message's link opens with the same tab label
     * used for search results.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (!view.isEnabled())
            return;

        view.setEnabled(false);
        try {
            try{
                MessageDBHandler.getInstance(getActivity()).clearNewMarkById(dataList.get(position - 1).getCateId(), dataList.get(position -1).getMsgId());
            }catch (Exception e){
                e.printStackTrace();
            }

            Intent intent = new Intent(getActivity(), WebUrlActivity.class);
            intent.putExtra(WebUrlActivity.KEY_TAP, "分析");
            intent.putExtra(WebUrlActivity.KEY_URL, dataList.get(position - 1).getAdlink());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            view.setEnabled(true);
        }
    }

    /**
     * Asks for confirmation; only the confirm button starts the bulk delete, and the cancel
     * callback does nothing.
     */
    private void showDeleteDialog(List<IMMessage> mDataList) {
        new XPopup.Builder(getContext())
                .asConfirm("", "是否要清除所有消息？","取消","清除", () -> {
                    readyToDeleteAnalysisMsg();
                }, () -> {
                }, false)
                .bindLayout(R.layout.dialog_confirm)
                .show();

    }

    /**
     * Deletes every analysis message on a worker thread. Only on success are the list and the
     * badge cleared; on failure a toast appears and the rows stay.
     */
    private void readyToDeleteAnalysisMsg() {
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                boolean isSuc = MessageDBHandler.getInstance(activity).deleteAllAnalysisMessage();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuc) {
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            newMsgLabel.setVisibility(View.GONE);
                        } else
                            Toast.makeText(activity, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Only messages whose content type is "1" are added to this list; others just pass on to
     * super. The received message is copied into an IMMessage and its category gets a colour
     * before it is appended.
     */
    @Override
    public void onMessageReceived(CChatMessage im) {
        if(im != null && im.getContent().getType() != null && im.getContent().getType().equals("1")) {
            IMMessage instance = new IMMessage();
            instance.copyValue(getActivity(), im);

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AnalysiscolorArray", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                if (sharedPreferences.getString(instance.getCateName(), "null").equals("null")) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(instance.getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                    editor.commit();
                }
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(instance.getCateName(), arrColor[(int)(Math.random() * arrColor.length)]);
                editor.commit();
            }

            try {
                // An exception while appending is caught so that super.onMessageReceived still
                // runs.
                showNewMessage(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onMessageReceived(im);
    }


    /**
     * Dispatches by view id; any other id falls through with no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.right_delete_id:
                showDeleteDialog(dataList);
                break;
            case R.id.search_layout:
                onButtonSearchLayout(v);
                break;
        }
    }

    /**
     * Returning true consumes the long press, so it doesn't also count as a normal item click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * Binds IMMessage rows into the item_analysis_record layout and holds the collect and delete
     * actions of each row. It reads from the Vector it is given, without copying it, so changes
     * the fragment makes to that Vector appear after notifyDataSetChanged.
     */
    public class ConversationAdapter extends BaseAdapter {

        private Vector<IMMessage> Mydata;

        public boolean hasObject(StateCategory sc) {
            return false;
        }

        public void modifyNewMessage(IMMessage message) {
        }

        public ConversationAdapter(Vector<IMMessage> Mydata) {
            super();
            this.Mydata = Mydata;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of throwing.
            return Mydata != null ? Mydata.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return Mydata.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change when rows are removed.
            return position;
        }

        /**
         * Reuses recycled rows through ViewHolder tags. Every field and listener is set again on
         * each call, because a recycled view may still hold the state and the closures of another
         * message.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_analysis_record, null);

                viewHolder.small_title_id = (CircleView) view.findViewById(R.id.small_title_id);
                viewHolder.tvNew = (ImageView) view.findViewById(R.id.unread_id);
                viewHolder.tvCateTitle = (TextView) view.findViewById(R.id.analysis_title_id);
                viewHolder.tvMsgContent = (TextView) view.findViewById(R.id.analysis_content_id);
                viewHolder.tvSendTime = (TextView) view.findViewById(R.id.analysis_time_id);
                viewHolder.tvcollect = (TextView) view.findViewById(R.id.analysis_collect_id);
                viewHolder.tvdelete = (TextView) view.findViewById(R.id.analysis_delete_id);
                viewHolder.divide_id = (TextView) view.findViewById(R.id.divide_id);

                convertView = view;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Large-font mode sets title and content to 28 and 24 sp, and normal mode to 19 and 16
            // sp; send time stays 14 sp in both modes.
            SettingUtils settingUtil = SettingUtils.getInstance(getActivity());
            if(settingUtil.isFontLargeSizeEnable()){
                viewHolder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                viewHolder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                viewHolder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }else{
                viewHolder.tvCateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                viewHolder.tvMsgContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                viewHolder.tvSendTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            final IMMessage imMessage = (IMMessage) getItem(position);

            // A missing colour returns "" and leaves the circle's current background, which on a
            // recycled row may be the previous message's colour.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("AnalysiscolorArray", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                String color = sharedPreferences.getString(imMessage.getCateName(), "");
                if (!color.equals("")) {
                    viewHolder.small_title_id.setBackgroundColor(Color.parseColor(color));
                }
            }

            String cateName = "";
            try {
                 // Shortens the category name for the small circle, using the byte-count rule in
                 // substring. Any exception leaves the name empty.
                 cateName = substring(imMessage.getCateName(), 4, "GB2312");
            }catch (Exception e){

            }
            viewHolder.small_title_id.setText(cateName);

            // Favouriting updates the collect table through ConversationDBHandler first, and only
            // if that succeeds are the message row flag ("1" or "0") and the in-memory flag
            // changed. The row is then redrawn to swap the icon. These calls run on the UI thread.
            viewHolder.tvcollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imMessage.isCollect()) {
                        boolean isDelete = ConversationDBHandler.getInstance(getActivity()).deleteCollect(imMessage);
                        if (isDelete) {
                            Toast.makeText(getActivity().getApplicationContext(), "取消收藏", Toast.LENGTH_LONG).show();

                            SQLiteDatabase conversationDB = MessageDBHandler.getInstance(getActivity()).getCurrentUserDataBase();
                            MessageDBHandler.getInstance(getActivity()).updateCollect(conversationDB, imMessage, "0");
                            imMessage.setCollect(false);
                            ConversationAdapter.this.notifyDataSetChanged();
                        }
                    } else {
                        boolean isSave = ConversationDBHandler.getInstance(getActivity()).saveCollect(imMessage);
                        if (isSave) {
                            Toast.makeText(getActivity().getApplicationContext(), "收藏成功", Toast.LENGTH_LONG).show();

                            SQLiteDatabase conversationDB = MessageDBHandler.getInstance(getActivity()).getCurrentUserDataBase();
                            MessageDBHandler.getInstance(getActivity()).updateCollect(conversationDB, imMessage, "1");
                            imMessage.setCollect(true);
                            ConversationAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });
            // After a successful database delete the row is removed from Mydata. An unread message
            // also has its new mark cleared, and the badge is then re-counted.
            viewHolder.tvdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isDelete = MessageDBHandler.getInstance(getActivity()).deleteById(imMessage.getMsgId(), imMessage.getCateId());
                    if (isDelete) {
                        Toast.makeText(getActivity().getApplicationContext(), "删除成功", Toast.LENGTH_LONG).show();
                        Mydata.remove(imMessage);
                        if (!imMessage.isReaded()) {
                            try{
                                MessageDBHandler.getInstance(getActivity()).clearNewMarkById(imMessage.getCateId(), imMessage.getMsgId());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        showNewMsgLable();

                        ConversationAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            // drawablebount 布局大小
            Drawable collectIcon;
            // setCompoundDrawables needs explicit bounds, so each icon is sized to its minimum
            // width and height before it is attached.
            if(imMessage.isCollect()) {
                collectIcon = getActivity().getResources().getDrawable(R.drawable.collect_selected2x);
                collectIcon.setBounds(0, 0, collectIcon.getMinimumWidth(), collectIcon.getMinimumHeight());
                viewHolder.tvcollect.setCompoundDrawables(collectIcon, null, null, null);
            }else {
                collectIcon = getActivity().getResources().getDrawable(R.drawable.collect);
                collectIcon.setBounds(0, 0, collectIcon.getMinimumWidth(), collectIcon.getMinimumHeight());
                viewHolder.tvcollect.setCompoundDrawables(collectIcon, null, null, null);
            }

            // Hides the divider under the last row only.
            if(position == (Mydata.size() - 1)){
                viewHolder.divide_id.setVisibility(View.GONE);
            }else{
                viewHolder.divide_id.setVisibility(View.VISIBLE);
            }


            viewHolder.tvCateTitle.setText(imMessage.getTitle());
            // INVISIBLE keeps the space of the unread dot, so the text doesn't shift between read
            // and unread rows.
            if (imMessage.isReaded()) {
                viewHolder.tvNew.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tvNew.setVisibility(View.VISIBLE);
            }

            if (imMessage != null) {
                // Content over 40 characters gets a 7-character suffix: three dots plus a
                // four-character tap hint. For content of 50 characters, num is 50. The content
                // spans 0 to 50 at 16 dp in the item colour, and the suffix spans 50 to 57 at 12
                // dp in red. Shorter content is rendered as HTML instead.
                if (imMessage.getContent().length() > 40) {
                    int num = imMessage.getContent().toCharArray().length;
                    Spannable textSpan = new SpannableString(imMessage.getContent() + "..." + "详情点击");
                    textSpan.setSpan(new AbsoluteSizeSpan(16, true), 0, num, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textSpan.setSpan(new AbsoluteSizeSpan(12, true), num, num + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textSpan.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.item_content_text_color)), 0, num, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textSpan.setSpan(new ForegroundColorSpan(Color.RED), num, num + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.tvMsgContent.setText(textSpan);
                } else {
                    viewHolder.tvMsgContent.setText(Html.fromHtml(imMessage.getContent()));
                }
                // Shows only the first ten characters of the send time string.
                viewHolder.tvSendTime.setText(imMessage.getSendTime().substring(0, 10));
            } else {
                viewHolder.tvMsgContent.setText("");
                viewHolder.tvSendTime.setText("");
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the view tag so that recycled rows skip findViewById.
         */
        public class ViewHolder {
            CircleView small_title_id;
            ImageView tvNew;
            TextView tvCateTitle;
            TextView tvMsgContent;
            TextView tvSendTime;
            TextView tvcollect;
            TextView tvdelete;
            TextView divide_id;
        }

        /**
         * Tags tvMark with the category id before the count starts, so that the task can later
         * tell whether the view was re-used for another category.
         */
        private void refreshNewMarkSum(String cateId, TextView tvMark) {
            tvMark.setTag(cateId);
            new NewMarkSumAsynTask(tvMark).execute(cateId);
        }

        /**
         * 功能：字符串截取(可截取中文字符串)
         *
         * @param origin       ：原始字符串
         * @param length       ：截取长度(一个中文算2个字符)
         * @param characterset ：字符编码
         * @return 截取后的字符串
         * @throws UnsupportedEncodingException
         */
        public   String substring(String origin, int length, String characterset) throws UnsupportedEncodingException {
            // Walks the characters, adding each one's encoded byte length to num. Each single-byte
            // character also lowers the limit by one, so it costs two units against length. The
            // walk stops before the first character that would push num past the limit. With
            // length 4, "ABCDE" gives "AB": after B, num is 2 and the limit is 2. C makes num 3
            // against a limit of 1. With four two-byte characters, the first two fit and the third
            // makes num 6, so two characters are kept.
            if (origin == null) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            char c[] = origin.toCharArray();
            int num = 0;
            for (char temp : c) {
                num = num + String.valueOf(temp).getBytes(characterset).length;
                if (String.valueOf(temp).getBytes(characterset).length == 1) {
                    length--;
                }
                if (num > length) {
                    break;
                }
                result.append(temp);
            }
            return result.toString();
        }
    }

    /**
     * Loads one category's new-mark count in the background and shows it on a badge view. The
     * result is applied only while the view's tag still equals the queried category id.
     */
    public class NewMarkSumAsynTask extends AsyncTask<String, Integer, Integer> {
        private TextView tvMark;
        private String key = null;

        public NewMarkSumAsynTask(TextView tvMark) {
            this.tvMark = tvMark;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stores the key so that onPostExecute can compare it with the view's tag, which may
            // have changed while the query ran.
            key = params[0];
            return MessageDBHandler.getInstance(getActivity()).queryNewMarkSum(key);
        }

        @Override
        protected void onPostExecute(Integer sum) {
            // A view that has lost its tag or now holds a different category id is left untouched,
            // so a late result cannot overwrite a recycled badge.
            Object tag = tvMark.getTag();
            if (tag != null) {
                String cateId = tag.toString();
                if (key.equalsIgnoreCase(cateId)) {
                    // Zero or less hides the badge with INVISIBLE, which keeps its space. Counts
                    // above 99 show "99+": 150 shows "99+" and 7 shows "7".
                    if (sum <= 0) {
                        tvMark.setVisibility(View.INVISIBLE);
                    } else {
                        tvMark.setText(sum > 99 ? "99+" : sum + "");
                        tvMark.setVisibility(View.VISIBLE);
                    }
                }
            }
            super.onPostExecute(sum);
        }
    }
}
