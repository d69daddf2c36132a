/*
 * Plain holder of fourteen String fields for a feedback report, covering device, network, version
 * and user details, with a getter and setter for each. No field is checked or converted: values,
 * null included, are stored and returned as given.
 */
package com.belnenex.client.bean;

public class FeedbackObjec {
    /**
     * Every field is null until set through the full constructor or a setter.
     */
    private String file;
    private String cpu;
    private String memory;
    private String pc_info;
    private String mac;
    private String ip;
    private String user;
    private String os_info;
    /**
     * Version fields are free text; no format is imposed.
     */
    private String firmware_version;
    private String hisenseshare_version;
    private String hisenseshare_mac;
    private String user_description;
    private String user_enterprise;
    private String user_telephone;

    /**
     * Leaves every field null, for filling in one setter at a time.
     */
    public FeedbackObjec() {
    }

    /**
     * All fourteen parameters are Strings, so swapping two arguments still compiles; the order
     * must follow the field list: file, cpu, memory, pc_info, mac, ip, user, os_info,
     * firmware_version, hisenseshare_version, hisenseshare_mac, user_description, user_enterprise,
     * user_telephone.
     */
    public FeedbackObjec(String file, String cpu, String memory, String pc_info, String mac, String ip, String user,
            String os_info, String firmware_version, String hisenseshare_version, String hisenseshare_mac,
            String user_description, String user_enterprise, String user_telephone) {
        super();
        this.file = file;
        this.cpu = cpu;
        this.memory = memory;
        this.pc_info = pc_info;
        this.mac = mac;
        this.ip = ip;
        this.user = user;
        this.os_info = os_info;
        this.firmware_version = firmware_version;
        this.hisenseshare_version = hisenseshare_version;
        this.hisenseshare_mac = hisenseshare_mac;
        this.user_description = user_description;
        this.user_enterprise = user_enterprise;
        this.user_telephone = user_telephone;
    }

    public String getFile() {
        return file;
    }

    /**
     * Setters replace the value without validation, and getters return the stored reference.
     */
    public void setFile(String file) {
        this.file = file;
    }

    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public String getPc_info() {
        return pc_info;
    }

    public void setPc_info(String pc_info) {
        this.pc_info = pc_info;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getOs_info() {
        return os_info;
    }

    public void setOs_info(String os_info) {
        this.os_info = os_info;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getHisenseshare_version() {
        return hisenseshare_version;
    }

    public void setHisenseshare_version(String hisenseshare_version) {
        this.hisenseshare_version = hisenseshare_version;
    }

    public String getHisenseshare_mac() {
        return hisenseshare_mac;
    }

    public void setHisenseshare_mac(String hisenseshare_mac) {
        this.hisenseshare_mac = hisenseshare_mac;
    }

    public String getUser_description() {
        return user_description;
    }

    public void setUser_description(String user_description) {
        this.user_description = user_description;
    }

    public String getUser_enterprise() {
        return user_enterprise;
    }

    public void setUser_enterprise(String user_enterprise) {
        this.user_enterprise = user_enterprise;
    }

    public String getUser_telephone() {
        return user_telephone;
    }

    public void setUser_telephone(String user_telephone) {
        this.user_telephone = user_telephone;
    }

}
