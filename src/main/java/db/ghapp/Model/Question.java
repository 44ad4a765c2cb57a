/*
 * Consulting question with public fields named as in its serialized form, shown by
 * MsgContentAdapter.
 */
package db.ghapp.Model;

import java.io.Serializable;

//咨询问题
public class Question implements Serializable {
    public int Id;
    public String ContactWay;
    public int LawyerId;
    public int qArea;
    public String qContent;
    public int qKind;
    public String qUserName;
    public int userId;
    public int Status;
    public String qTime;
}
