/*
 * Lawyer record shown by LawyerAdapter.
 */
package db.ghapp.Model;

import java.io.Serializable;

//律师的基本信息
public class UserBase implements Serializable {
    public int UserId;
    public String Name;
    //即时通讯的用户名
    public String UserName;
    //头像地址
    public String Photo;
}
