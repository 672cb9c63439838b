/*
 * Maps one JSON object of EXIF-style camera tags onto typed fields through Gson's @SerializedName,
 * so each JSON key such as "FNumber" or "GPSLatitude" fills the Java field next to it. The class
 * only carries data: every member is a plain getter or setter, and nothing converts, validates or
 * cross-checks values. Numeric fields are primitives, so a key absent from the JSON leaves 0, and
 * a caller cannot tell a missing tag from a real zero. String and Date fields stay null when their
 * key is absent.
 */
package com.lge.gallery.data.osc.connection.entry;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Exif {
    /**
     * The annotation value is the exact JSON key. Changing it changes which key is read, while
     * renaming the Java field alone leaves the mapping intact.
     */
    @SerializedName("ApertureValue")
    private double apertureValue;
    @SerializedName("BrightnessValue")
    private double brightnessValue;
    @SerializedName("ColorSpace")
    private int colorSpace;
    @SerializedName("Compression")
    private int compression;
    @SerializedName("Copyright")
    private String copyright;
    /**
     * How the DateTime text becomes a Date depends on the date settings of the Gson instance doing
     * the parsing, not on this class.
     */
    @SerializedName("DateTime")
    private Date dateTime;
    @SerializedName("ExifVersion")
    private String exifVersion;
    @SerializedName("ExposureBiasValue")
    private double exposureBiasValue;
    @SerializedName("ExposureProgram")
    private int exposureProgram;
    @SerializedName("ExposureTime")
    private double exposureTime;
    @SerializedName("FNumber")
    private double fNumber;
    @SerializedName("Flash")
    private int flash;
    @SerializedName("FocalLength")
    private double focalLength;
    /**
     * The hemisphere travels separately in the matching Ref string, and nothing here combines a
     * coordinate and its Ref into one signed value.
     */
    @SerializedName("GPSLatitude")
    private double gpsLatitude;
    @SerializedName("GPSLatitudeRef")
    private String gpsLatitudeRef;
    @SerializedName("GPSLongitude")
    private double gpsLongitude;
    @SerializedName("GPSLongitudeRef")
    private String gpsLongitudeRef;
    @SerializedName("GPSProcessingMethod")
    private String gpsProcessingMethod;
    @SerializedName("ISOSpeedRatings")
    private int isoSpeedRatings;
    @SerializedName("ImageDescription")
    private String imageDescription;
    /**
     * In EXIF naming ImageLength is the image height, paired with ImageWidth below.
     */
    @SerializedName("ImageLength")
    private int imageLength;
    @SerializedName("ImageWidth")
    private int imageWidth;
    @SerializedName("Make")
    private String make;
    @SerializedName("MakerNote")
    private String makerNote;
    @SerializedName("Model")
    private String model;
    /**
     * Kept as the raw integer tag as received; no rotation is derived from it here.
     */
    @SerializedName("Orientation")
    private int orientation;
    @SerializedName("ShutterSpeedValue")
    private double shutterSpeedValue;
    @SerializedName("Software")
    private String software;
    @SerializedName("WhiteBalance")
    private int whiteBalance;

    public double getApertureValue() {
        return apertureValue;
    }

    public double getBrightnessValue() {
        return brightnessValue;
    }

    public int getColorSpace() {
        return colorSpace;
    }

    public int getCompression() {
        return compression;
    }

    public String getCopyright() {
        return copyright;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getExifVersion() {
        return exifVersion;
    }

    public double getExposureBiasValue() {
        return exposureBiasValue;
    }

    public int getExposureProgram() {
        return exposureProgram;
    }

    public double getExposureTime() {
        return exposureTime;
    }

    public double getFNumber() {
        return fNumber;
    }

    public int getFlash() {
        return flash;
    }

    public double getFocalLength() {
        return focalLength;
    }

    /**
     * The accessor names spell GPS in capitals while the fields use lower-case gps. Only the
     * annotations decide the JSON keys, so neither name affects the wire format.
     */
    public double getGPSLatitude() {
        return gpsLatitude;
    }

    public String getGPSLatitudeRef() {
        return gpsLatitudeRef;
    }

    public double getGPSLongitude() {
        return gpsLongitude;
    }

    public String getGPSLongitudeRef() {
        return gpsLongitudeRef;
    }

    public String getGPSProcessingMethod() {
        return gpsProcessingMethod;
    }

    /**
     * Held as a single int, so only one ISO value is kept per object.
     */
    public int getISOSpeedRatings() {
        return isoSpeedRatings;
    }

    public String getImageDescription() {
        return imageDescription;
    }

    public int getImageLength() {
        return imageLength;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getMake() {
        return make;
    }

    public String getMakerNote() {
        return makerNote;
    }

    public String getModel() {
        return model;
    }

    public int getOrientation() {
        return orientation;
    }

    public double getShutterSpeedValue() {
        return shutterSpeedValue;
    }

    public String getSoftware() {
        return software;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * Setters store values unchecked. Nothing keeps ImageWidth and ImageLength consistent with the
     * pixel sizes held by other classes.
     */
    public void setApertureValue(double apertureValue) {
        this.apertureValue = apertureValue;
    }

    public void setBrightnessValue(double brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public void setColorSpace(int colorSpace) {
        this.colorSpace = colorSpace;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setExifVersion(String exifVersion) {
        this.exifVersion = exifVersion;
    }

    public void setExposureBiasValue(double exposureBiasValue) {
        this.exposureBiasValue = exposureBiasValue;
    }

    public void setExposureProgram(int exposureProgram) {
        this.exposureProgram = exposureProgram;
    }

    public void setExposureTime(double exposureTime) {
        this.exposureTime = exposureTime;
    }

    public void setFNumber(double fNumber) {
        this.fNumber = fNumber;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void setFocalLength(double focalLength) {
        this.focalLength = focalLength;
    }

    public void setGPSLatitude(double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGPSLatitudeRef(String gpsLatitudeRef) {
        this.gpsLatitudeRef = gpsLatitudeRef;
    }

    public void setGPSLongitude(double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setGPSLongitudeRef(String gpsLongitudeRef) {
        this.gpsLongitudeRef = gpsLongitudeRef;
    }

    public void setGPSProcessingMethod(String gpsProcessingMethod) {
        this.gpsProcessingMethod = gpsProcessingMethod;
    }

    public void setISOSpeedRatings(int isoSpeedRatings) {
        this.isoSpeedRatings = isoSpeedRatings;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public void setImageLength(int imageLength) {
        this.imageLength = imageLength;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setMakerNote(String makerNote) {
        this.makerNote = makerNote;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setShutterSpeedValue(double shutterSpeedValue) {
        this.shutterSpeedValue = shutterSpeedValue;
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }
}
