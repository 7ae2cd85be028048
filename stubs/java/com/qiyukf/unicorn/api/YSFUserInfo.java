/*
 * Stand-in for the customer-service chat SDK (a chat service no registry serves): the user the
 * chat is held with; data is the JSON array of the user's details.
 */
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String data;
}
