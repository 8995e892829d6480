/*
 * Shows the messages of one category, taken from the static category field, in a paged chat list
 * with a popup that filters by day. onCreate builds the views, starts a thread that calls
 * batchReadMessage for the category, and only after that call returns does it post loadChatRecord
 * back to the UI thread. It then fills the popup labels. Picking a label replaces chatMsgList with
 * a database query for that day, and onPreviou starts a paging task for the next page. Incoming
 * messages for the same category are added, sorted by time and scrolled into view, and finish
 * calls batchReadMessage again on a background thread.
 */
package com.zenvator.coberim.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.widget.ChatListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.annotation.view.ViewInject;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

public class MsgListActivity extends BaseFragmentActivity implements View.OnClickListener, ChatListView.OnPreviouListener {
    private static final String TAG = MsgListActivity.class.getSimpleName();
    /**
     * Static and set from outside, so it has to be assigned before this activity starts. When it
     * is null, init sets no title and loads nothing, while onPreviou and the popup's item click
     * call category.getCateId() without a null check.
     */
    public static StateCategory category;

    @ViewInject(id = R.id.tv_msg_title)
    TextView tvTitle;

    @ViewInject(id = R.id.listview)
    ChatListView lvChatMsg;

    @ViewInject(click = "onButtonBackClick", id = R.id.btn_back)
    TextView btnBack;

    protected ChatListViewAdapter chatListViewAdapter;
    /**
     * The chat adapter is built with this same Vector, so any change here shows up only after
     * chatListViewAdapter.notifyDataSetChanged().
     */
    protected Vector<IMMessage> chatMsgList = null;
    /**
     * Both hold "yyyy-MM-dd" strings set in loadhistory; they are the query dates behind the "今天"
     * and "昨天" labels.
     */
    String today; //today-date
    String yestoday; //yestoday-date
    private PopupWindow mPopupWindow;
    private TextView msg_select_id;
    private TextView msg_all_id;
    /**
     * Popup labels, always 13 entries: the all-messages label, today, yesterday, then ten dates
     * going from 2 to 11 days back.
     */
    private List<String> mydata;
    /**
     * Stays 0 until the first onWindowFocusChanged, and the popup takes its size from these two
     * fields.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Page counter for the paging task; it starts at 1 and onPreviou raises it before each older
     * page is requested.
     */
    public int currentPage=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        init();
        loadhistory();
    }

    private void init() {
        // A ColorDrawable of 0 is fully transparent, so tapped rows show no selector highlight.
        lvChatMsg.setSelector(new ColorDrawable(0));
        lvChatMsg.setOnPreviouListener(this);
        lvChatMsg.setFocusable(false);
        chatMsgList = new Vector<IMMessage>();
        msg_all_id = (TextView) findViewById(R.id.msg_all_id);
        msg_select_id = (TextView) findViewById(R.id.msg_select_id);
        msg_all_id.setOnClickListener(this);
        msg_select_id.setOnClickListener(this);
        chatListViewAdapter = new ChatListViewAdapter(this, chatMsgList);
        lvChatMsg.setAdapter(chatListViewAdapter);
        if (category != null) {
            tvTitle.setText(category.getName());

            // The database call runs off the UI thread. Any exception is only printed, and
            // loadChatRecord still runs afterwards.
            new Thread() {
                @Override
                public void run() {
                    try {
                        MessageDBHandler dbHandler = MessageDBHandler.getInstance(MsgListActivity.this);
                        dbHandler.batchReadMessage(category.getCateId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadChatRecord();
                        }
                    });
                }
            }.start();
        }
    }

    private void loadChatRecord() {
        //加载聊天记录
        StringUtils su = StringUtils.GetInstance(MsgListActivity.this);
        // The third task argument is true when the category has no parent cate id by
        // StringUtils.IsEmpty; the second argument is false here and true in onPreviou.
        boolean parentEmpty = su.IsEmpty(category.getParentCateId());
        LoadLocalPagingRecordTask loadChatRecordTask = new LoadLocalPagingRecordTask(this, false, parentEmpty);
        loadChatRecordTask.execute(category.getCateId());
    }

    //加载时间
    private void loadhistory() {
        mydata = new ArrayList<String>();
        // The same pattern yields both the labels and the query arguments, so a label from the
        // loop can be passed to queryMyMessage unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        final Calendar c = new GregorianCalendar();
        c.setTime(curDate);
        today = formatter.format(curDate);

        // c starts at now, so one step back gives yesterday. Each loop pass then steps one more
        // day back: pass i=2 adds the date 2 days ago and pass i=11 adds the date 11 days ago.
        c.add(Calendar.DATE, -1);
        yestoday = formatter.format(c.getTime());

        mydata.add("全部消息");
        mydata.add("今天");
        mydata.add("昨天");
        for (int i = 2; i <= 11; i++) {
            c.add(Calendar.DATE, -1);
            Date date = c.getTime();
            mydata.add(formatter.format(date));
            Log.d("++Tag++", "++++++++formatter.format(curDate)+++++++" + formatter.format(date));

        }
    }

    public void onButtonBackClick(View v) {
        // Disabling the view blocks repeat taps while finish runs; the finally block turns it back
        // on even if finish throws.
        if (!v.isEnabled()) {
            return;
        }

        v.setEnabled(false);
        try {
            finish();
        } catch (Exception e) {
            Log.e(TAG, "onButtonBackClick Exception.", e);
        } finally {
            v.setEnabled(true);
        }
    }

    //点击下拉框弹出查询历史聊天记录栏
    @Override
    public void onClick(View v) {
        // Both ids share one branch. A tap while the popup is open closes it, and otherwise a new
        // popup is built with the current screen size and shown below the tapped view.
        switch (v.getId()) {
            case R.id.msg_all_id:
            case R.id.msg_select_id:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    initmPopupWindowView();
                    mPopupWindow.showAsDropDown(v, 0, 0);
                }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full display size in pixels, used later as the popup's width and height.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public void initmPopupWindowView() {
        // 获取自定义布局文件popview_item.xml的视图
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.popview_item, null, false);
        ListView listView = (ListView) customView.findViewById(R.id.msg_listview_id);
        // 自定义适配器
        final MsgHistoryAdapter adapter = new MsgHistoryAdapter(MsgListActivity.this, mydata);

        listView.setAdapter(adapter);
        // 监听每个选项的点击事件，按所选日期查询聊天记录
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label goes into msg_all_id, whose text MsgHistoryAdapter compares
                // against each row to decide which row to highlight.
                msg_all_id.setText(mydata.get(position));
                chatMsgList.clear();
                // "全部消息" queries with an empty date, "今天" and "昨天" use the stored date strings,
                // and any other label is already a yyyy-MM-dd date. Every query uses the current
                // cate id and 0 as the last argument, and runs on the UI thread.
                if (mydata.get(position).equals("全部消息")) {
                    chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage("", category.getCateId(), 0));
                } else if (mydata.get(position).equals("今天")) {
                    chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(today, category.getCateId(), 0));
                } else if (mydata.get(position).equals("昨天")) {
                    chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(yestoday, category.getCateId(), 0));
                } else
                    chatMsgList.addAll(MessageDBHandler.getInstance(MsgListActivity.this).queryMyMessage(mydata.get(position), category.getCateId(), 0));

                adapter.notifyDataSetChanged();
                chatListViewAdapter.notifyDataSetChanged();
                mPopupWindow.dismiss();

            }
        });

        // 创建PopupWindow实例,宽高为屏幕宽高
        mPopupWindow = new PopupWindow(customView, screenWidth, screenHeight);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
    }

    /**
     * Adapter for the popup's day labels. It highlights the row whose text equals the label now
     * shown in msg_all_id.
     */
    public class MsgHistoryAdapter extends BaseAdapter {
        private List<String> dataList;
        private Context context;

        public MsgHistoryAdapter(Context context, List<String> dataList) {
            this.context = context;
            this.dataList = dataList;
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

        public boolean removeChatMsg(IMMessage msg) {
            if (msg != null) {
                if (dataList != null && dataList.size() > 0) {
                    return dataList.remove(msg);
                }
            }
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_msg_history, null);
                // The row view is cast to TextView, so the item layout's root has to be one. Its
                // original colors are kept as the tag and put back on rows that are not selected,
                // because a recycled row can still carry the highlight color.
                convertView.setTag(((TextView) convertView).getTextColors());
            }

            TextView msg_day_id = (TextView) convertView.findViewById(R.id.msg_day_id);
            msg_day_id.setText(dataList.get(position));
            if (dataList.get(position).equals(msg_all_id.getText())){
                msg_day_id.setTextColor(getResources().getColor(R.color.search_text_color));
            } else {
                msg_day_id.setTextColor((ColorStateList) convertView.getTag());
            }
            return convertView;
        }

        public List<String> getDataList() {
            return dataList;
        }

        public void setDataList(List<String> dataList) {
            this.dataList = dataList;
        }
    }

    //加载更多的聊天记录
    @Override
    public void onPreviou() {
        // The page number goes up before the task starts, and the true argument marks this as a
        // load of earlier records.
        currentPage++;

        StringUtils su = StringUtils.GetInstance(MsgListActivity.this);
        boolean parentEmpty = su.IsEmpty(category.getParentCateId());
        LoadLocalPagingRecordTask loadChatRecordTask = new LoadLocalPagingRecordTask(this, true, parentEmpty);
        loadChatRecordTask.execute(category.getCateId());

        chatListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageReceived(final CChatMessage msg) {
        final IMMessage message = new IMMessage();
        message.copyValue(this, msg);

        String cateId = message.getCateId();
        // A message is shown only when its cate id matches the open category, ignoring case.
        // Messages from other categories reach only the super call.
        if (category != null && category.getCateId() != null &&
                category.getCateId().equalsIgnoreCase(cateId)) {

            //check if the message is belong to the current session.
            chatMsgList.add(message);
            // Sorting puts a message that arrived out of order into its time slot, and selecting
            // the last row scrolls the list to the bottom.
            Collections.sort(chatMsgList, new ChatRecordTimeAscComparator());
            chatListViewAdapter.notifyDataSetChanged();
            lvChatMsg.setSelection(lvChatMsg.getCount() - 1);

            // minusNewMark runs off the UI thread for the message that was just shown.
            new Thread(){
                @Override
                public void run(){
                    if (category != null) {
                        MessageDBHandler mhandler = MessageDBHandler.getInstance(MsgListActivity.this);
                        mhandler.minusNewMark(message.getMsgId());
                    }
                }
            }.start();
            if(chatMsgList.size() == 1 && currentPage==0){
                currentPage++;
            }
        }
        // Runs for every received message, whether or not it belongs to this category.
        super.onMessageReceived(msg);
    }

    @Override
    public void finish() {
        // The thread is started before super.finish(), so batchReadMessage can still be running
        // after the activity has closed.
        new Thread() {
            @Override
            public void run() {
                if (category != null) {
                    MessageDBHandler mhandler = MessageDBHandler.getInstance(MsgListActivity.this);
                    mhandler.batchReadMessage(category.getCateId());
                }
            }
        }.start();
        super.finish();
    }
}
