/*
 * Chat message kept as a serializable bean, so it can be put in an intent extra such as the
 * "immessage.key" broadcast that ChatActivity reads. Only content, mainSessionId and
 * msgContentType can be read back here; the other fields have only setters.
 */
package db.ghapp.Model;

import java.io.Serializable;

//聊天消息
public class IMMessage implements Serializable {
    private String content;
    private String time;
    /**
     * Question id that ChatActivity compares with its own to decide whether to show the line.
     */
    private String mainSessionId;
    private int msgContentType;
    private String filename;
    private int type;
    private String fromSubJid;
    private int msgType;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMainSessionId() {
        return mainSessionId;
    }

    public void setMainSessionId(String mainSessionId) {
        this.mainSessionId = mainSessionId;
    }

    public int getMsgContentType() {
        return msgContentType;
    }

    public void setMsgContentType(int msgContentType) {
        this.msgContentType = msgContentType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFromSubJid(String fromSubJid) {
        this.fromSubJid = fromSubJid;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
