/*
 * One stored message of a question, tied to it by QId; public fields as serialized.
 */
package db.ghapp.Model;

import java.io.Serializable;

//问题的消息记录
public class QuestionRecord implements Serializable {
    public int Id;
    public int QId;
    public String cAddress;
    public String rContent;
    public boolean Readed;
    public int rKind;
    public String rTime;
    public int rMachine;
    public int UserId;
    public int Status;
}
