package com.elvalio.itelmobiledialer.signalling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The operator's info, kept in the file STUN_INFO_<op code>[_<subscription id>]. A new one
 * stands for an operator whose info is not known yet.
 */
public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Calls over the internet are offered. */
    public boolean VOIP;
    /** Calls through an access number are offered. */
    public boolean CALLTHROUGH;
    /** Accounts can be provisioned from the app, so the password options show. */
    public boolean AUTO_PROVISION;
    /** 0: no PIN for call-through, 1: PIN, 2: PIN and password. */
    public int DID_AUTHENTICATION_TYPE;

    /** Access numbers and the country each serves, index for index. */
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> accessNumbers = new ArrayList<>();
    public String defaultAccessNumber = "";

    /** Announcement languages and their ids, index for index. */
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public String defaultLanguage = "";

    public List<String> operatorWebsite = new ArrayList<>();

    /** Branding images: whether to use them, their version and where to get them. */
    public boolean enableCustomization;
    public long imageChecksum;
    public String imageDownloadURL;
    /** Festival splash setting; 0 when there is none. */
    public long splashDuration;
}
