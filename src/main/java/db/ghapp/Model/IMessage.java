/*
 * System message carried as JSON; field names match the JSON keys, as Gson maps them one to one.
 */
package db.ghapp.Model;

//以 json 传送的系统消息
public class IMessage {
    public int MsgMode;
    public int MsgType;
    public long SendUserId;
    public long ReceiverUserId;
    public boolean IsRead;
    public String MsgContent;
    public String SendDate;
    public String Url;
}
