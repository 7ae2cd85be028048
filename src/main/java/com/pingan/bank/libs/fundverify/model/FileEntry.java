package com.pingan.bank.libs.fundverify.model;

/**
 * One package entry: checked by its zip CRC, or, when it names a resource id and type, by the MD5
 * of that raw resource.
 */
public class FileEntry {
    private String name;
    /**
     * A long holds unsigned 32-bit CRC values. For example, 0xFFFFFFFF is 4294967295, which is
     * beyond the range of an int.
     */
    private long crc;
    private String id;
    private String type;
    private String md5;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMd5() {
        return md5;
    }
}
