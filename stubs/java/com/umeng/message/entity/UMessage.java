/* Stand-in for the Umeng push SDK's UMessage: the fields of a push body, filled by Gson. */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public String msg_id;
    public String display_type;
    public String title;
    public String text;
    public String custom;
    public Map<String, String> extra;
}
