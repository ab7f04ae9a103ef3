package com.renbetro.nonton.bola.models;

public class HelperClass {
    private final String name, image, thumbnail, formattedTime;
    private final Boolean isRegular;

    /**
     * The first argument, named uid, is stored as name and returned by getName. isRegular is a
     * boxed Boolean and may be null.
     */
    public HelperClass(String uid, String image, String thumbnail, String formattedTime, Boolean isRegular){
        this.name = uid;
        this.image = image;
        this.thumbnail = thumbnail;
        this.formattedTime = formattedTime;
        this.isRegular = isRegular;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public Boolean getRegular() {
        return isRegular;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
