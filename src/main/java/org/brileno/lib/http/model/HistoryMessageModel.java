package org.brileno.lib.http.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.bean.IMMessage;

public class HistoryMessageModel implements Serializable
{
  private static final long serialVersionUID = 2740393817285736548L;
  private List<ReplyBody> messages;

  public List<ReplyBody> getMessages()
  {
    return messages;
  }

  /**
   * Each message goes through CChatMessage into an IMMessage, as a received one does, so its
   * category is looked up by product name. A missing list gives an empty record.
   */
  public HistoryRecordModel ToHistoryRecordModel(Context context)
  {
    List<IMMessage> list = new ArrayList<IMMessage>();
    if (messages != null)
    {
      for (ReplyBody reply : messages)
      {
        CChatMessage chatMessage = new CChatMessage();
        chatMessage.copyValue(reply);
        IMMessage imMessage = new IMMessage();
        imMessage.copyValue(context, chatMessage);
        list.add(imMessage);
      }
    }
    HistoryRecordModel model = new HistoryRecordModel();
    model.setMessages(list);
    return model;
  }
}
