/*
 * Carries the single file URI a command needs, set through setFileUri in the constructor, and adds
 * nothing else to Parameters.
 */
package com.lge.gallery.data.osc.connection.entry;

public class FileUriParameters extends Parameters{
    private String fileUri;

    public FileUriParameters(String fileUri) {
        this.setFileUri(fileUri);
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }
}
