/*
 * Thumbnails for network-share items are loaded by the parent's constructor and work, unchanged.
 * Only execute is overridden: the task is handed to SMBThumbBaseAsyncTask.start instead of being
 * started by the parent's execute.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.widget.ImageView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;

/**
 * ThumbGetImageAsyncTask for items on a network share, run on the SMB threads.
 */
public class SMBThumbGetImageAsyncTask extends ThumbGetImageAsyncTask {
    public SMBThumbGetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type, int size, boolean rounded) {
        super(activity, bravazo, view, album, image, type, size, rounded);
    }

    @Override
    public void execute() {
        SMBThumbBaseAsyncTask.start(this);
    }
}
