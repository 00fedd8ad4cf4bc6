/*
 * The metadata object open in a designer: its form id, number (and the number that the repository
 * still knows it by while a rename is pending), app, cloud and metadata type. It travels as JSON in
 * the page cache.
 */
package kd.bos.designer.dcs.datamodel;

public class MetaInfoDTO {
    private String id;

    private String number;

    private String oldNumber;

    private String appNumber;

    private String cloudNumber;

    private String metaType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }
}
