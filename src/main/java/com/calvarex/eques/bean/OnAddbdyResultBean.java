package com.calvarex.eques.bean;

/**
 * Message "on_addbdy_result": the result of adding a doorbell; code "4000" with added_bdy on
 * success.
 */
public class OnAddbdyResultBean {
    public String method;
    public String code;
    public AddedBdy added_bdy;

    public static class AddedBdy {
        public String bid;
        public String name;
        public String nick;
        public String role;
    }
}
