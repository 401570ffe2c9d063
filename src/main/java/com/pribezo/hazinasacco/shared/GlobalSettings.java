package com.pribezo.hazinasacco.shared;

/**
 * Values shared by every screen for the running session: the SACCO's id, the service address,
 * and what the member chose or typed (phone, PIN, airtime account and provider).
 */
public class GlobalSettings {
    // The service address is a setting: the system property "hazinasacco.url", else the service
    // on this machine's loopback.
    private static final String GLURL = System.getProperty("hazinasacco.url", "http://127.0.0.1:8089/CloudPesa.asmx");
    private static final String SaccoID = "HAZINA";
    private static String Phone = "";
    private static String PIN = "";
    private static String MemberaccountName = "";
    private static String MemberaccountNo = "";
    private static String ProviderID = "";
    private static String ServiceProviderName = "";

    public static String getGLURL() { return GLURL; }

    public static String getSaccoID() { return SaccoID; }

    public static String getPhone() { return Phone; }

    public static void setPhone(String phone) { Phone = phone; }

    public static String getPIN() { return PIN; }

    public static void setPIN(String pin) { PIN = pin; }

    public static String getMemberaccountName() { return MemberaccountName; }

    public static void setMemberaccountName(String name) { MemberaccountName = name; }

    public static String getMemberaccountNo() { return MemberaccountNo; }

    public static void setMemberaccountNo(String no) { MemberaccountNo = no; }

    public static String getProviderID() { return ProviderID; }

    public static void setProviderID(String id) { ProviderID = id; }

    public static String getServiceProviderName() { return ServiceProviderName; }

    public static void setServiceProviderName(String name) { ServiceProviderName = name; }
}
