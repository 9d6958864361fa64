/*
 * Holds the parsed "bdylist" message, which EquesBaseService joins into one EquesBean per
 * doorbell. Both lists start out empty, so a message that lacks either key leaves an empty list
 * rather than null.
 */
package com.calvarex.eques.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Message "bdylist": the doorbells bound to the user, and the ones online.
 */
public class BdylistBean {
    public String method;
    public String localupg;
    public List<Bdylist> bdylist = new ArrayList<>();
    public List<Onlines> onlines = new ArrayList<>();

    public static class Bdylist {
        public String bid;
        public String name;
        public String nick;
        public String role;
    }

    public static class Onlines {
        public String bid;
        public String uid;
        public String nid;
        public String status;
        public String remoteupg;
    }
}
