/*
 * Holds the fields of a trading-password form and turns them into an ordered request parameter
 * map. The map's keys depend on a one-character operation code. Callers fill the object through
 * the setters, then call getBaseParams with the code for the step being sent. The stored type
 * field is not read there, because the type value comes from the code argument. getSecurityCode
 * joins the bank number and customer number into one string, and Gson maps p2PCode to and from the
 * JSON key P2PCode through its annotation.
 */
package com.pingan.bank.libs.fundverify.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 设置交易密码表单提交的数据对象
 */
public class FormData implements Serializable {

    private static final long serialVersionUID = 6544043160263904383L;

    /**
     * 订单号
     */
    private String orderid;

    /**
     * 操作类型
     */
    private String type;
    /**
     * 银行编号
     */
    @SerializedName("P2PCode")
    private String p2PCode;
    /**
     * 交易网客户编号
     */
    private String thirdCustId;
    /**
     * 银行卡号
     */
    private String custAccId;
    /**
     * 银行预留手机号
     */
    private String mobile;
    /**
     * 交易密码
     */
    private String oldPassword;
    /**
     * 新交易密码
     */
    private String newPassword;
    /**
     * 验证码
     */
    private String checkCode;

    /**
     * 图片验证码
     */
    private String imgVCode;

    /**
     * 原始密码，修改或还原初始密码用到
     */
    private String orig;

    /**
     * 获取表单参数
     */
    public LinkedHashMap<String, String> getBaseParams(char code) {
        // A LinkedHashMap keeps insertion order, so the six base keys always come first, in this
        // order, followed by the code-specific keys. Null fields are stored as null values rather
        // than skipped.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("orderid", orderid);
        params.put("type", String.valueOf(code));
        params.put("P2PCode", p2PCode);
        params.put("thirdCustId", thirdCustId);
        params.put("custAccId", custAccId);
        params.put("mobile", mobile);
        switch (code) {
            case 'C':
                // 保存交易密码
                params.put("newPassword", newPassword);
                params.put("oldPassword", oldPassword);
                params.put("checkCode", checkCode);
                break;
            case 'R':
                // 重置交易密码
                params.put("newPassword", newPassword);
                params.put("checkCode", checkCode);
                break;
            case 'S':
                params.put("newPassword", newPassword);
                params.put("checkCode", checkCode);
                break;
            case 'V':
                // 验证密码
                params.put("newPassword", newPassword);
                params.put("checkCode", checkCode);
                params.put("orig", orig);
                break;
            case 'I':
                // 仅基础参数
                break;
            // Example: code 'M' overwrites type with "SM" and sends the image captcha under the
            // checkCode key instead of the checkCode field. Because 'S' has its own case, the
            // value "SS" is never produced here.
            default:
                // 获取短信验证码
                params.put("checkCode", imgVCode);
                params.put("type", "S" + code);
        }
        return params;
    }

    /**
     * Plain concatenation: p2PCode "A1" and thirdCustId "9" give "A19". A null field appears as
     * the text "null".
     */
    public String getSecurityCode() {
        return p2PCode + thirdCustId;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getP2PCode() {
        return p2PCode;
    }

    public void setP2PCode(String p2pCode) {
        p2PCode = p2pCode;
    }

    public String getThirdCustId() {
        return thirdCustId;
    }

    public void setThirdCustId(String thirdCustId) {
        this.thirdCustId = thirdCustId;
    }

    public String getCustAccId() {
        return custAccId;
    }

    public void setCustAccId(String custAccId) {
        this.custAccId = custAccId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setImgVCode(String imgVCode) {
        this.imgVCode = imgVCode;
    }

    public String getOrig() {
        return orig;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

}
