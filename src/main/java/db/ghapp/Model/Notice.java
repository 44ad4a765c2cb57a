/*
 * Serializable notice bean whose seven fields match the columns that NoticeManger writes. Title,
 * content, sender, time and question id are strings; type and status are ints. The sender is
 * stored in the notice_from column, and mainsessionId in the mainsessionid column.
 */
package db.ghapp.Model;

import java.io.Serializable;

//通知
public class Notice implements Serializable {
    private String title;
    private int noticeType;
    private String content;
    private String from;
    private int status;
    private String noticeTime;
    /**
     * Links the notice to a question, under the same id that ChatActivity filters on.
     */
    private String mainsessionId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(int noticeType) {
        this.noticeType = noticeType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNoticeTime() {
        return noticeTime;
    }

    public void setNoticeTime(String noticeTime) {
        this.noticeTime = noticeTime;
    }

    public String getMainsessionId() {
        return mainsessionId;
    }

    public void setMainsessionId(String mainsessionId) {
        this.mainsessionId = mainsessionId;
    }
}
