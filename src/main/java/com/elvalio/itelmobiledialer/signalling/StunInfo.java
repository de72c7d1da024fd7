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

    public String operatorName = "";
    /** The operator's switch, and the SIP domain of its accounts. */
    public String switchHost = "";
    public int switchPort;
    public String domain = "";
    /** For SIPProvider.billingUrl and supportExtension. */
    public String billingUrl = "";
    public String supportExtension;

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

    /**
     * The provisioning server's answer: key=value lines; website, access (country,number) and
     * language (name,id) take one line per entry.
     */
    static StunInfo parse(List<String> lines) {
        StunInfo info = new StunInfo();
        for (String line : lines) {
            String[] field = line.split("=", 2);
            if (field.length < 2) {
                continue;
            }
            String value = field[1];
            String[] pair = value.split(",", 2);
            switch (field[0]) {
                case "name": info.operatorName = value; break;
                case "switch_host": info.switchHost = value; break;
                case "switch_port": info.switchPort = Integer.parseInt(value); break;
                case "domain": info.domain = value; break;
                case "billing": info.billingUrl = value; break;
                case "support": info.supportExtension = value; break;
                case "website": info.operatorWebsite.add(value); break;
                case "voip": info.VOIP = Boolean.parseBoolean(value); break;
                case "callthrough": info.CALLTHROUGH = Boolean.parseBoolean(value); break;
                case "auto_provision": info.AUTO_PROVISION = Boolean.parseBoolean(value); break;
                case "did_authentication": info.DID_AUTHENTICATION_TYPE = Integer.parseInt(value); break;
                case "access": info.country.add(pair[0]); info.accessNumbers.add(pair[1]); break;
                case "default_access": info.defaultAccessNumber = value; break;
                case "language": info.language.add(pair[0]); info.languageId.add(pair[1]); break;
                case "default_language": info.defaultLanguage = value; break;
                case "customization": info.enableCustomization = Boolean.parseBoolean(value); break;
                case "image_checksum": info.imageChecksum = Long.parseLong(value); break;
                case "image_url": info.imageDownloadURL = value; break;
                case "splash_duration": info.splashDuration = Long.parseLong(value); break;
            }
        }
        return info;
    }
}
