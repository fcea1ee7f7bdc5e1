/*
 * Holds one photo's tag values as a plain mutable bean: the id is fixed when the object is built,
 * while every other field starts null and is filled one at a time through its setter. The getters
 * hand back exactly what was set, with no checks or conversion, and toString prints all fields on
 * one line.
 */
package com.bravazo.sharedlibrary.database;

/**
 * The EXIF facts stored for one photo (one row of MetaUtils' store). Every field may be null
 * when the photo does not carry the tag.
 */
public class PhotoMetadata {
    /**
     * The id is assigned only in the constructor and has no setter, so it stays the same for the
     * object's whole life.
     */
    private String id;
    /**
     * Boxed types let an absent tag stay null instead of reading as zero; a caller that unboxes
     * any of these getters into a primitive must check for null first, or it throws a
     * NullPointerException.
     */
    private Long dateTaken;
    private Double latitude;
    private Double longitude;
    private String make;
    private String model;
    private Double exposureTime;
    private Double aperture;
    private Integer iso;
    private Double focalLength;
    private Integer flash;
    private Integer width;
    private Integer height;
    private Integer orientation;

    /**
     * Only the id is set here, so a new object reads as a photo with no tags until its setters are
     * called.
     */
    public PhotoMetadata(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public Long getDateTaken() { return dateTaken; }
    public void setDateTaken(Long dateTaken) { this.dateTaken = dateTaken; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public String getMake() { return make; }
    public void setMake(String make) { this.make = make; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public Double getExposureTime() { return exposureTime; }
    public void setExposureTime(Double exposureTime) { this.exposureTime = exposureTime; }
    public Double getAperture() { return aperture; }
    public void setAperture(Double aperture) { this.aperture = aperture; }
    public Integer getIso() { return iso; }
    public void setIso(Integer iso) { this.iso = iso; }
    public Double getFocalLength() { return focalLength; }
    public void setFocalLength(Double focalLength) { this.focalLength = focalLength; }
    public Integer getFlash() { return flash; }
    public void setFlash(Integer flash) { this.flash = flash; }
    public Integer getWidth() { return width; }
    public void setWidth(Integer width) { this.width = width; }
    public Integer getHeight() { return height; }
    public void setHeight(Integer height) { this.height = height; }
    public Integer getOrientation() { return orientation; }
    public void setOrientation(Integer orientation) { this.orientation = orientation; }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text "null", so this works on a partly
        // filled object without throwing.
        return "PhotoMetadata{id=" + id + ", dateTaken=" + dateTaken + ", latitude=" + latitude + ", longitude=" + longitude
                + ", make=" + make + ", model=" + model + ", exposureTime=" + exposureTime + ", aperture=" + aperture
                + ", iso=" + iso + ", focalLength=" + focalLength + ", flash=" + flash + ", width=" + width
                + ", height=" + height + ", orientation=" + orientation + "}";
    }
}
