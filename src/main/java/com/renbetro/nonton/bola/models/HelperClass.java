/*
 * Immutable bundle of five display values that a UID object can hold through setHelperClass: name,
 * image and thumbnail strings, a preformatted time string and a Boolean flag. Nothing is validated
 * or derived.
 */
package com.renbetro.nonton.bola.models;

public class HelperClass {
    private final String name, image, thumbnail, formattedTime;
    private final Boolean isRegular;

    /**
     * isRegular is a boxed Boolean and may be null.
     */
    public HelperClass(String name, String image, String thumbnail, String formattedTime, Boolean isRegular){
        this.name = name;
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

    /**
     * Returns the boxed value, so unboxing a null result into a boolean throws
     * NullPointerException.
     */
    public Boolean getRegular() {
        return isRegular;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
