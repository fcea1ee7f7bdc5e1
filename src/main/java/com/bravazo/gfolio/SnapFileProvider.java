package com.bravazo.gfolio;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority com.bravazo.gfolio.fileprovider, paths in
 * res/xml/file_paths.xml): hands files to other apps, e.g. a video to an external player, as
 * content URIs from getUriForFile. Its own class so the manifest entry cannot clash with a
 * library's FileProvider.
 */
public class SnapFileProvider extends FileProvider
{
}
