/*
 * Loads one page of stored messages in the background and merges it into the list of a
 * MsgListActivity. The query key is the first execute argument. The page number, message list,
 * adapter and list view are fields of the activity that this task reads and changes, so the
 * activity must set currentPage before calling execute.
 */
package com.zenvator.coberim.ui;

import android.os.AsyncTask;

import com.zenvator.coberim.db.MessageDBHandler;

import java.util.Collections;
import java.util.List;

import org.brileno.lib.bean.IMMessage;

public class LoadLocalPagingRecordTask extends AsyncTask<String, Void, List<IMMessage>> {

  private boolean isParentCategory = false;
  private boolean isLoadPrevious = false;

  private MsgListActivity mActivity;

  public LoadLocalPagingRecordTask(MsgListActivity activity, boolean isLoadPrevious,
      boolean isParentCategory) {

    this.mActivity = activity;
    this.isLoadPrevious = isLoadPrevious;
    this.isParentCategory = isParentCategory;
  }

  @Override
  protected List<IMMessage> doInBackground(String... params) {

    // Only params[0] is used; currentPage is read at the time the background work runs.
    return MessageDBHandler.getInstance(mActivity).queryMessage(params[0], isParentCategory,
        mActivity.currentPage);

  }

  @Override
  protected void onPostExecute(List<IMMessage> result) {

    // Called before any result check, so it also runs for empty results.
    mActivity.lvChatMsg.previousComplete();

    if (result != null && !result.isEmpty()) {
      // Page 1 replaces the list; later pages are added to it, and the whole list is resorted with
      // ChatRecordTimeAscComparator.
      if (mActivity.currentPage == 1) {
        mActivity.chatMsgList.clear();
      }

      mActivity.chatMsgList.addAll(result);
      Collections.sort(mActivity.chatMsgList, new ChatRecordTimeAscComparator());
      mActivity.chatListViewAdapter.notifyDataSetChanged();

      if (isLoadPrevious) {
        mActivity.lvChatMsg.setSelection(mActivity.lvChatMsg.getTop());
      } else {
        if (mActivity.currentPage == 1) {
          mActivity.lvChatMsg.setSelection(mActivity.lvChatMsg.getBottom());
        } else {
          // Positions the list at the index equal to the number of rows just loaded; with 20 new
          // rows, that is index 20.
          mActivity.lvChatMsg.setSelection(result.size());
        }
      }

    } else {
      // An empty page steps currentPage back by one, so the next load asks for the same page
      // number again.
      mActivity.currentPage--;
    }

    this.cancel(true);

    super.onPostExecute(result);
  }
}
