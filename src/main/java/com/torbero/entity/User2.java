/*
 * Serializable user record covering profile data (name, image, sex, birthday, sign) and account
 * data (uid, access key, phone, linked ids). It also holds counters, group membership fields, six
 * score strings with a progress value, and lists of favourites, followed users and labels. Most
 * members are plain getter and setter pairs. The one conversion is sex: setSex parses text into
 * the int that getSex returns. Counters are ints, but group_num, sheet_num and fans_ are strings,
 * so callers parse them, as EditSheetAcitivity does for sheet_num.
 */
package com.torbero.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户：登录用户、评论者、团成员。性别以字符串存入（"0"/"1"/"2"），以 int 读出，作头像等数组的下标。
 */
public class User2 implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * uid and id are separate fields with no link kept between them. EditSheetAcitivity sends uid,
     * not id, as the Luid request parameter.
     */
    private String uid;
    private String id;
    private String name;
    private String image;
    /**
     * Held as an int although it is set from a String; see setSex.
     */
    private int sex;
    private String birthday;
    private String sign;
    /**
     * Sent together with uid as the accesskey parameter of the sheet create and edit requests in
     * EditSheetAcitivity.
     */
    private String accesskey;
    private String phone;
    private String hx_username;
    private String hx_password;
    private String superscript;
    private String group_num;
    /**
     * Sheet count as text. After a sheet is created, EditSheetAcitivity reads it, treats null or
     * "" as 0, and passes on count + 1; for example "4" becomes "5".
     */
    private String sheet_num;
    private String show_location;
    private String group_user_level;
    private String group_user_level_des;
    private String last_speak_time;
    private String applyInContent;
    private String qq_id;
    private String sina_id;
    /**
     * The int fans and the string fans_ are independent fields: setting one never changes the
     * other.
     */
    private int fans;
    private int focus_num;
    private int like_num;
    private int comment_num;
    private int watched_num;
    private int is_new;
    private boolean be_forbidden;
    private int age;
    private boolean show_like;
    private boolean show_comment;
    private boolean attentioned;
    /** 燃、宅、腐、肉、黑、萌 六项得分与测试进度，数字字符串 */
    private String ran, zhai, fu, rou, hei, meng, process;
    private String fans_;
    /**
     * The list setters store the caller's list reference, not a copy, so later changes to that
     * list show through the getters. Each list is null until set.
     */
    private ArrayList<Cartoon> list_fav;
    private ArrayList<User2> list_attention;
    private ArrayList<String> list_label_video;
    private ArrayList<Label> list_label;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public int getSex() { return sex; }

    /** 非数字的值按 0 处理。 */
    public void setSex(String sex) {
        try {
            // trim() removes padding, so " 2" parses to 2. A null argument throws
            // NullPointerException here, which the catch also handles. No range check is made, so
            // "7" stores 7.
            this.sex = Integer.parseInt(sex.trim());
        } catch (Exception e) {
            // Any parse failure, including an overflow such as "99999999999", lands here and
            // overwrites the previous value with 0.
            this.sex = 0;
        }
    }

    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public String getAccesskey() { return accesskey; }
    public void setAccesskey(String accesskey) { this.accesskey = accesskey; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getHx_username() { return hx_username; }
    public void setHx_username(String hx_username) { this.hx_username = hx_username; }
    public String getHx_password() { return hx_password; }
    public void setHx_password(String hx_password) { this.hx_password = hx_password; }
    public String getSuperscript() { return superscript; }
    public void setSuperscript(String superscript) { this.superscript = superscript; }
    public String getGroup_num() { return group_num; }
    public void setGroup_num(String group_num) { this.group_num = group_num; }
    public String getSheet_num() { return sheet_num; }
    public void setSheet_num(String sheet_num) { this.sheet_num = sheet_num; }
    public String getShow_location() { return show_location; }
    public void setShow_location(String show_location) { this.show_location = show_location; }
    public String getGroup_user_level() { return group_user_level; }
    public void setGroup_user_level(String group_user_level) { this.group_user_level = group_user_level; }
    public String getGroup_user_level_des() { return group_user_level_des; }
    public void setGroup_user_level_des(String group_user_level_des) { this.group_user_level_des = group_user_level_des; }
    public String getLast_speak_time() { return last_speak_time; }
    public void setLast_speak_time(String last_speak_time) { this.last_speak_time = last_speak_time; }
    public String getApplyInContent() { return applyInContent; }
    public void setApplyInContent(String applyInContent) { this.applyInContent = applyInContent; }
    public String getQq_id() { return qq_id; }
    public void setQq_id(String qq_id) { this.qq_id = qq_id; }
    public String getSina_id() { return sina_id; }
    public void setSina_id(String sina_id) { this.sina_id = sina_id; }
    public int getFans() { return fans; }
    public void setFans(int fans) { this.fans = fans; }
    public int getFocus_num() { return focus_num; }
    public void setFocus_num(int focus_num) { this.focus_num = focus_num; }
    public int getLike_num() { return like_num; }
    public void setLike_num(int like_num) { this.like_num = like_num; }
    public int getComment_num() { return comment_num; }
    public void setComment_num(int comment_num) { this.comment_num = comment_num; }
    public int getWatched_num() { return watched_num; }
    public void setWatched_num(int watched_num) { this.watched_num = watched_num; }
    public int getIs_new() { return is_new; }
    public void setIs_new(int is_new) { this.is_new = is_new; }
    public boolean isBe_forbidden() { return be_forbidden; }
    public void setBe_forbidden(boolean be_forbidden) { this.be_forbidden = be_forbidden; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public void setShow_like(boolean show_like) { this.show_like = show_like; }
    /**
     * This boolean getter uses the get prefix, unlike isBe_forbidden and isAttentioned.
     */
    public boolean getShow_comment() { return show_comment; }
    public void setShow_comment(boolean show_comment) { this.show_comment = show_comment; }
    public boolean isAttentioned() { return attentioned; }
    public void setAttentioned(boolean attentioned) { this.attentioned = attentioned; }
    public String getRan() { return ran; }
    public void setRan(String ran) { this.ran = ran; }
    public String getZhai() { return zhai; }
    public void setZhai(String zhai) { this.zhai = zhai; }
    public String getFu() { return fu; }
    public void setFu(String fu) { this.fu = fu; }
    public String getRou() { return rou; }
    public void setRou(String rou) { this.rou = rou; }
    public String getHei() { return hei; }
    public void setHei(String hei) { this.hei = hei; }
    public String getMeng() { return meng; }
    public void setMeng(String meng) { this.meng = meng; }
    public String getProcess() { return process; }
    public void setProcess(String process) { this.process = process; }
    public String getFans_() { return fans_; }
    public void setFans_(String fans_) { this.fans_ = fans_; }
    public ArrayList<Cartoon> getList_fav() { return list_fav; }
    public void setList_fav(ArrayList<Cartoon> list_fav) { this.list_fav = list_fav; }
    public ArrayList<User2> getList_attention() { return list_attention; }
    public void setList_attention(ArrayList<User2> list_attention) { this.list_attention = list_attention; }
    public ArrayList<String> getList_label_video() { return list_label_video; }
    public void setList_label_video(ArrayList<String> list_label_video) { this.list_label_video = list_label_video; }
    public ArrayList<Label> getList_label() { return list_label; }
    public void setList_label(ArrayList<Label> list_label) { this.list_label = list_label; }
}
