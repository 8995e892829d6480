/*
 * Shows stored IMMessage rows newest first, either all of them or those of one category, and lets
 * the user search, open, mark as read and delete them. Pages of 20 rows are read from FinalDb and
 * posted to mHandler, which appends them to msgDataList and refreshes the list: code 0 for the
 * first and reloaded pages, code 1 for more(). onMessageReceived saves each live message and puts
 * it on top when its category name fits. The search overlay filters a snapshot of msgDataList on a
 * worker thread and posts code 2, which replaces searchMsgDataList. Both adapters bind the same
 * IMMessage objects, so marking read and deleting go through the database and refresh both lists.
 */
package com.zenvator.coberim.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.R;
import com.zenvator.coberim.util.StringUtils;
import com.zenvator.coberim.widget.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;

/**
 * Lists stored messages, either all of them or only one category's,
 * and can overlay an in-memory search over the rows loaded so far. A null category means all
 * messages, and the title then shows the fixed text.
 */
public class MsgContentFragment extends BaseFragment implements RefreshListView.RefreshListener, View.OnClickListener {

    private View headerView;
    private View titleBar;
    private View searchContentView;

    private RefreshListView lvMsg;
    private ListView lvSearch;

    private View btnSearchLayout;
    private Button btnCancelSearch;
    private EditText etSearch;

    /**
     * Search threads compare their query against this to tell whether their result is still
     * current; it is null until the first non-empty input.
     */
    private String latestKeyword;

    /**
     * Rows of the search list. Only handler code 2 replaces them as a whole; openSearchLayout
     * empties them and the delete dialog prunes them.
     */
    private List<IMMessage> searchMsgDataList = new ArrayList<IMMessage>();
    /**
     * Loaded rows in display order. Its size is the offset of the next page, so emptying it makes
     * the next load start again at row 0.
     */
    private List<IMMessage> msgDataList = new ArrayList<IMMessage>();

    private MsgAdapter msgAdapter;
    private SearchMsgAdapter searchMsgAdapter;
    /**
     * Created in onActivityCreated before the first load, and used from then on for every load,
     * save, update and delete.
     */
    private FinalDb finalDb;

    /**
     * Null means all messages; otherwise it picks the filter column in the page queries and the
     * name match for live messages.
     */
    private StateCategory category;

    /**
     * Leaves category null, so every stored message is listed under the fixed title.
     */
    public MsgContentFragment(){}

    public MsgContentFragment(final StateCategory category){
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_content_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTitle(view);

        lvMsg = (RefreshListView)view.findViewById(R.id.lv_msg);

        // Inflated with no parent and added here, before onActivityCreated sets the adapter on
        // lvMsg.
        headerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.msg_content_header_view, null);
        lvMsg.addHeaderView(headerView);

        // A new header is inflated for each new view, because the list is new too.
        btnSearchLayout = headerView.findViewById(R.id.search_layout);
        btnSearchLayout.setOnClickListener(this);

        // The overlay with the search field and results; openSearchLayout and closeSearchLayout
        // swap it with the title bar and the main list.
        searchContentView = view.findViewById(R.id.search_operation_layout);

        initSearchContentView();
    }

    private void initSearchContentView(){
        etSearch = (EditText)searchContentView.findViewById(R.id.et_search);
        btnCancelSearch = (Button)searchContentView.findViewById(R.id.btn_search_cancel);
        btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearchLayout();
            }
        });

        lvSearch = (ListView)searchContentView.findViewById(R.id.lv_search_msg);

        // onActivityCreated later replaces this with a new instance and binds that one to
        // lvSearch.
        searchMsgAdapter = new SearchMsgAdapter();

        lvSearch.setAdapter(searchMsgAdapter);

        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher and do
        // nothing.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = s.toString();

                // Empty text starts no query, so clearing the field (as openSearchLayout does)
                // leaves the previous results in place. latestKeyword always holds the latest non-empty
                // search text.
                if(StringUtils.GetInstance(getActivity()).IsEmpty(search) == false){
                    latestKeyword = search;
                    readyToStartQuery(search);
                }
            }
        });
    }

    protected void readyToStartQuery(final String queryContent){
        // The copy is taken on the calling thread, so the worker loop reads a fixed list while new
        // pages or live messages change msgDataList. It is a shallow copy, so matches are the same
        // objects the main list shows.
        final List<IMMessage> rows = new ArrayList<IMMessage>(msgDataList);
        new Thread(){
            @Override
            public void run() {
                // Both sides are lowercased, so typing "AbC" matches content "xxabcxx". Rows
                // loaded after this snapshot are not searched until the text changes again.
                String query = queryContent.toLowerCase();
                List<IMMessage> msgList = new ArrayList<IMMessage>();

                if(rows.size() > 0){
                    for(IMMessage imMsg : rows){
                        // A row matches if its category name, title or content contains the query.
                        if(imMsg.getCateName().toLowerCase().contains(query) || imMsg.getTitle().toLowerCase().contains(query) || imMsg.getContent().toLowerCase().contains(query)){
                            msgList.add(imMsg);
                        }
                    }
                }

                // Results are published only if this query still equals the latest typed text,
                // ignoring case, so a slower thread for an earlier prefix leaves the newer matches
                // in place. Message 2 carries them and refreshes only the search list.
                if(queryContent.equalsIgnoreCase(latestKeyword))
                    mHandler.obtainMessage(2, msgList).sendToTarget();
            }
        }.start();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        msgAdapter = new MsgAdapter();

        // lvMsg calls back into this fragment through more(), refreshing() and refreshed().
        lvMsg.setAdapter(msgAdapter);
        lvMsg.setOnRefreshListener(this);

        // This instance replaces the one made in initSearchContentView, and both searchMsgAdapter
        // and lvSearch use it from here on.
        searchMsgAdapter = new SearchMsgAdapter();

        lvSearch.setAdapter(searchMsgAdapter);


        // Must exist before readyToLoadMessage, because the loading thread uses finalDb at once.
        finalDb = FinalDb.create(getActivity());

        readyToLoadMessage();

    }

    /**
     * Empties the list and redraws it at once, then reloads from row 0, since the offset is taken
     * from the now-empty list.
     */
    public void refreshMsgList(){
        msgDataList.clear();
        msgAdapter.notifyDataSetChanged();

        readyToLoadMessage();
    }

    private void readyToLoadMessage(){
        new Thread(){

            @Override
            public void run() {
                // The offset is read when the worker starts. With 0 rows held it reads rows 0 to
                // 19.
                int startRow = msgDataList.size();
                List<IMMessage> msgList = null;
                if(MsgContentFragment.this.category == null){
                    // "startRow,20" reads as offset then count. With 40 rows loaded, this asks for
                    // up to 20 rows after the 40th, newest first, as live messages are added on top.
                    msgList = finalDb.findAllByWhere(IMMessage.class, null, "timestamp desc", startRow+",20");
                }else{
                    // A category with an empty parentCateId matches rows whose parentCateId is its
                    // cateId. A category that has a parent matches rows whose cateId is its own.
                    if(StringUtils.GetInstance(getActivity()).IsEmpty(MsgContentFragment.this.category.getParentCateId())){
                        msgList = finalDb.findAllByWhere(IMMessage.class, "parentCateId="+sqlLiteral(MsgContentFragment.this.category.getCateId()), "timestamp desc", startRow+",20");
                    }else{
                        msgList = finalDb.findAllByWhere(IMMessage.class, "cateId="+sqlLiteral(MsgContentFragment.this.category.getCateId()), "timestamp desc", startRow+",20");
                    }
                }


                // Message 0 carries the page. It is added and shown through the handler
                // because this runs off the thread that created it.
                mHandler.obtainMessage(0, msgList).sendToTarget();
            }
        }.start();

    }

    /**
     * Quotes the value as an SQL string literal and doubles inner quotes. For example, 7 becomes
     * '7' and O'Neil becomes 'O''Neil'. The where clauses are built by string concatenation, so
     * the value goes through this first.
     */
    private static String sqlLiteral(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void initTitle(View v){
        titleBar = v.findViewById(R.id.top_title_bar);

        View btnMenuList = v.findViewById(R.id.btn_menu_list);
        btnMenuList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null){
                    return;
                }
            }
        });

        View btnMenuRight = v.findViewById(R.id.btn_menu_right);
        btnMenuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null){
                    return;
                }
            }
        });

        TextView tvCatetitle = (TextView)v.findViewById(R.id.tv_cate_title);

        // The title comes from the category name, or the fixed text when there is no category.
        if(category != null){
            tvCatetitle.setText(category.getName());
        }else{
            tvCatetitle.setText("所有消息");
        }
    }

    /**
     * Created without a Looper argument, so it runs handleMessage on the thread that builds the
     * fragment. List and adapter changes from worker threads are made there.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Code 0 is an initial or reloaded page, 1 is a page from more(), and 2 is a search
            // result. Codes 0 and 1 skip a null page but still redraw.
            switch (msg.what){
                case 0:
                    if(msg.obj != null) msgDataList.addAll((List<IMMessage>) msg.obj);
                    msgAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    if(msg.obj != null) msgDataList.addAll((List<IMMessage>) msg.obj);
                    // Closes the list's load-more footer, which more() was called for.
                    lvMsg.finishFootView();
                    msgAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Search results replace the previous ones rather than add to them. The worker
                    // always sends a list, possibly empty, so the obj here is never null.
                    searchMsgDataList.clear();
                    searchMsgDataList.addAll((List<IMMessage>) msg.obj);
                    searchMsgAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onMessageReceived(CChatMessage msg) {

        if(msg != null && msg.getContent() != null){
            CChatMessage.MsgContentRsp rspContent = msg.getContent();
            if(rspContent != null){
                IMMessage message = new IMMessage();
                // Fills the new row from the chat message and saves it before it is shown. The
                // database count then includes it along with the rows on screen, which keeps the
                // next page offset aligned.
                message.copyValue(getActivity(), msg);
                finalDb.save(message);

                String cateName = rspContent.getProducename();

                // With a category, the message's product name must equal the category's own name
                // or its parent's name, ignoring case. For a category "Sports" whose parent is
                // "News", "sports" and "NEWS" both match. Without a category every message is
                // shown.
                if(category != null){
                    if(cateName.equalsIgnoreCase(category.getName()) || cateName.equalsIgnoreCase(category.getParentCateName())){
                        msgDataList.add(0, message);
                        msgAdapter.notifyDataSetChanged();
                    }
                }else{
                    msgDataList.add(0, message);
                    msgAdapter.notifyDataSetChanged();
                }

            }
        }

        // The base class handling runs after the row is stored and shown.
        super.onMessageReceived(msg);
    }

    public IMMessage getIMMsgFromCChatMsg(CChatMessage cMsg){
        return new IMMessage();
    }

    @Override
    public void onGetHistorySuccessful(HistoryRecordModel model) {
        super.onGetHistorySuccessful(model);
    }

    @Override
    public void onGetHistoryFailed(Exception ex) {
        super.onGetHistoryFailed(ex);
    }

    @Override
    public void refreshed(Object obj) {

    }

    @Override
    public Object refreshing() {
        return null;
    }

    /**
     * Appends the next 20 rows after those already held. It uses the same category rules as
     * readyToLoadMessage, and sends code 1 so the footer is closed.
     */
    @Override
    public void more() {
        // Runs the query on whatever thread calls more(), unlike readyToLoadMessage. The result
        // still reaches the list through mHandler.
        int startRow = msgDataList.size();
        List<IMMessage> msgList = null;
        if(MsgContentFragment.this.category == null){
            msgList = finalDb.findAllByWhere(IMMessage.class, null, "timestamp desc", startRow+",20");
        }else{
            if(StringUtils.GetInstance(getActivity()).IsEmpty(MsgContentFragment.this.category.getParentCateId())){
                msgList = finalDb.findAllByWhere(IMMessage.class, "parentCateId="+sqlLiteral(MsgContentFragment.this.category.getCateId()), "timestamp desc", startRow+",20");
            }else{
                msgList = finalDb.findAllByWhere(IMMessage.class, "cateId="+sqlLiteral(MsgContentFragment.this.category.getCateId()), "timestamp desc", startRow+",20");
            }
        }

        mHandler.obtainMessage(1, msgList).sendToTarget();
    }

    /**
     * Binds msgDataList to msg_listview_item rows. Item ids are positions, so they shift when rows
     * are added on top or deleted.
     */
    public class MsgAdapter extends BaseAdapter{
        private LayoutInflater inflater;


        public MsgAdapter(){
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return msgDataList == null ? 0 : msgDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return msgDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are recycled: a new view is inflated only when none is passed in, and its child
            // views are cached in the tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.msg_listview_item, null);
                holder = new ViewHolder();

                holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_read_status);
                holder.tvCategory = (TextView)convertView.findViewById(R.id.tv_category_title);
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_msg_title);
                holder.tvSendTime = (TextView)convertView.findViewById(R.id.tv_msg_send_time);
                holder.tvContent = (TextView)convertView.findViewById(R.id.tv_msg_content);
                holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete_msg);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            final IMMessage msg = msgDataList.get(position);

            // INVISIBLE rather than GONE keeps the unread marker's space, so text stays aligned
            // between read and unread rows.
            if(msg.isReaded()){
                holder.ivStatus.setVisibility(View.INVISIBLE);
            }else{
                holder.ivStatus.setVisibility(View.VISIBLE);
            }

            holder.tvCategory.setText(msg.getCateName());
            holder.tvTitle.setText(msg.getTitle());
            holder.tvSendTime.setText(msg.getSendTime());
            holder.tvContent.setText(msg.getContent());

            // Listeners are set on every bind because a recycled row may now show a different
            // message. Each listener captures this row's msg.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)  {
                    readyToShowDeleteDialog(msg);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only an unread message is written back, so reopening a read one costs no
                    // database update.
                    if(msg.isReaded() == false){
                        msg.setReaded(true);
                        finalDb.update(msg);
                        msgAdapter.notifyDataSetChanged();
                    }

                    // Only the id is passed, and the detail screen loads the row from the database
                    // by that id.
                    Intent intent = new Intent(getActivity(), MsgDetailActivity.class);
                    intent.putExtra(MsgDetailActivity.KEY_EXTRA_MSG_ID, msg.getMsgId());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        public class ViewHolder{
            ImageView ivStatus;
            TextView tvCategory;
            TextView tvTitle;
            TextView tvSendTime;
            TextView tvContent;
            Button btnDelete;
        }

    }

    /**
     * Same row binding as MsgAdapter, but over searchMsgDataList. Its rows are objects that are
     * also in msgDataList.
     */
    public class SearchMsgAdapter extends BaseAdapter{

        private LayoutInflater inflater;


        public SearchMsgAdapter(){
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return searchMsgDataList == null ? 0 : searchMsgDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchMsgDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if(convertView == null){
                convertView = inflater.inflate(R.layout.msg_listview_item, null);
                holder = new ViewHolder();

                holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_read_status);
                holder.tvCategory = (TextView)convertView.findViewById(R.id.tv_category_title);
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_msg_title);
                holder.tvSendTime = (TextView)convertView.findViewById(R.id.tv_msg_send_time);
                holder.tvContent = (TextView)convertView.findViewById(R.id.tv_msg_content);
                holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete_msg);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            final IMMessage msg = searchMsgDataList.get(position);

            if(msg.isReaded()){
                holder.ivStatus.setVisibility(View.INVISIBLE);
            }else{
                holder.ivStatus.setVisibility(View.VISIBLE);
            }

            holder.tvCategory.setText(msg.getCateName());
            holder.tvTitle.setText(msg.getTitle());
            holder.tvSendTime.setText(msg.getSendTime());
            holder.tvContent.setText(msg.getContent());

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)  {
                    readyToShowDeleteDialog(msg);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(msg.isReaded() == false){
                        msg.setReaded(true);
                        finalDb.update(msg);
                        // The same object is shown in the main list, so both lists are redrawn to
                        // show the cleared unread marker.
                        searchMsgAdapter.notifyDataSetChanged();
                        msgAdapter.notifyDataSetChanged();
                    }

                    Intent intent = new Intent(getActivity(), MsgDetailActivity.class);
                    intent.putExtra(MsgDetailActivity.KEY_EXTRA_MSG_ID, msg.getMsgId());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        public class ViewHolder{
            ImageView ivStatus;
            TextView tvCategory;
            TextView tvTitle;
            TextView tvSendTime;
            TextView tvContent;
            Button btnDelete;
        }

    }

    /**
     * Asks for confirmation. The positive button only dismisses the dialog; the negative button
     * deletes the row from the database and then removes the object from both lists.
     */
    private void readyToShowDeleteDialog(final IMMessage msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("是否要删除此消息").setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setNegativeButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                finalDb.delete(msg);
                // Removes the message from both lists, since a search hit is the same object as a
                // row in the main list.
                searchMsgDataList.remove(msg);
                msgDataList.remove(msg);
                msgAdapter.notifyDataSetChanged();
                searchMsgAdapter.notifyDataSetChanged();
            }
        }).create().show();
    }

    @Override
    public void onClick(View v) {
        // Only the search header in the list uses this listener; other ids are ignored.
        switch (v.getId()){
            case R.id.search_layout:
                onButtonSearchLayout(v);
                break;
        }
    }

    private void onButtonSearchLayout(final View v) {
        // Disabling the view while the overlay opens drops repeated taps. The finally block turns
        // it back on even if opening throws, and the error is only logged.
        if (!v.isEnabled())
            return;
        v.setEnabled(false);

        try {
            openSearchLayout();

        } catch (Exception ex) {
            Log.e("MsgContentFragment", "onButtonSearchLayout Exception.", ex);

        } finally {
            v.setEnabled(true);
        }
    }

    /**
     * True while the search overlay is on screen.
     */
    public boolean isDisplaySearch() {
        return searchContentView.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves the search text and results as they are; the next openSearchLayout clears them.
     */
    public void closeSearchLayout() {

        searchContentView.setVisibility(View.GONE);

        titleBar.setVisibility(View.VISIBLE);
        lvMsg.setVisibility(View.VISIBLE);
    }

    public void openSearchLayout() {
        // Clearing the text fires afterTextChanged with an empty string, which starts no query, so
        // the old results are then cleared by hand.
        etSearch.setText("");

        searchMsgDataList.clear();
        searchMsgAdapter.notifyDataSetChanged();
        titleBar.setVisibility(View.GONE);
        lvMsg.setVisibility(View.GONE);

        searchContentView.setVisibility(View.VISIBLE);
    }
}
