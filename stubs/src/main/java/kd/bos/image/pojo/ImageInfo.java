// Stand-in for the host platform: a bill's scanned image (its bill id and image number).
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String imageNo;

    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getImageNo() { return imageNo; }
    public void setImageNo(String imageNo) { this.imageNo = imageNo; }
}
