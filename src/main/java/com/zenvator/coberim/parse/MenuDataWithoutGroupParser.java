/*
 * Reads a menu XML stream with a pull parser into a flat list of StateCategory items, then posts
 * that list to a Handler under the given what code. Each category start tag replaces the current
 * parent id and name, and every later item tag copies them, so an item's parent is whichever
 * category came last in the stream. parseMenu runs on the calling thread.
 */
package com.zenvator.coberim.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.bean.StateCategory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析菜单配置：<menu><category id="" name=""><item id="" name=""/></category></menu>
 * Only the items are listed, each carrying the id and name of its category.
 */
public class MenuDataWithoutGroupParser {
    private Handler handler;
    private int what;

    public MenuDataWithoutGroupParser(Context context, Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    /**
     * Closes the stream, then sends what to the handler with the List<StateCategory> as obj.
     */
    public void parseMenu(InputStream in) throws XmlPullParserException, IOException {
        List<StateCategory> cateList = new ArrayList<StateCategory>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // These stay null until the first category, so items before any category get null
            // parent fields.
            String parentCateId = null;
            String parentCateName = null;
            // End tags and text are skipped, so nesting is never checked, and an item after a
            // closed category still takes that category's id and name.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("category".equals(parser.getName())) {
                    parentCateId = parser.getAttributeValue(null, "id");
                    parentCateName = parser.getAttributeValue(null, "name");
                } else if ("item".equals(parser.getName())) {
                    StateCategory cate = new StateCategory();
                    cate.setCateId(parser.getAttributeValue(null, "id"));
                    cate.setName(parser.getAttributeValue(null, "name"));
                    cate.setParentCateId(parentCateId);
                    cate.setParentCateName(parentCateName);
                    cateList.add(cate);
                }
            }
        } finally {
            // The stream is closed even when parsing throws, and in that case no message is sent.
            in.close();
        }
        Message msg = handler.obtainMessage(what);
        msg.obj = cateList;
        handler.sendMessage(msg);
    }
}
