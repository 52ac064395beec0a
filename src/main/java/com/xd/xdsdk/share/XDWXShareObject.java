/*
 * What the game shares to WeChat through XDWXShare.share: the type (0 text, 1 image, 2 music,
 * 3 video, 4 web page), the scene, the texts, and the content of that type.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;

/**
 * A plain holder with no checks: each setter stores its argument as given, any int included, and
 * nothing here ties the filled fields to the chosen type.
 */
public class XDWXShareObject {
    /**
     * Starts at 0, the text type, when setType is never called; scene likewise starts at 0.
     */
    private int type;
    private int scene;
    private String title;
    private String description;
    private String text;
    /**
     * The image can come as bytes or as a file path; both may be set, and this class does not
     * choose between them.
     */
    private byte[] imageData;
    private String imagePath;
    /**
     * The thumbnail likewise comes either as a Bitmap or as a path.
     */
    private Bitmap thumbData;
    private String thumbPath;
    private String musicUrl;
    private String videoUrl;
    private String webPageUrl;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Stores the caller's array itself, not a copy, so changing that array afterwards changes what
     * getImageData returns.
     */
    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Bitmap getThumbData() {
        return thumbData;
    }

    public void setThumbData(Bitmap thumbData) {
        this.thumbData = thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }
}
