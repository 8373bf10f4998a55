package com.belsatia.fluentsdklibrary;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives access to the files of one folder of the app's assets. Names are relative to that folder;
 * an empty folder is the assets' root.
 */
public class AssetCache {
    private final AssetManager mAssets;
    private final String mFolder;

    public AssetCache(Context context, String folder) {
        mAssets = context.getAssets();
        mFolder = folder;
    }

    private String path(String name) {
        return mFolder.equals("") ? name : mFolder + "/" + name;
    }

    /**
     * Opens an asset for reading; the caller closes the stream.
     */
    public InputStream getStream(String name) throws IOException {
        return mAssets.open(path(name));
    }

    /**
     * Lists the names in the folder (or a subfolder of it) that match a pattern in which '*'
     * stands for any run of characters and '?' for one, e.g. "packs/*.xml".
     */
    public List<String> glob(String pattern) throws IOException {
        int slash = pattern.lastIndexOf('/');
        String dir = slash < 0 ? "" : pattern.substring(0, slash + 1);
        String regex = pattern.substring(slash + 1).replace(".", "\\.").replace("?", ".").replace("*", ".*");
        Set<String> names = new LinkedHashSet<String>();
        String[] list = mAssets.list(dir.equals("") ? mFolder : path(dir.substring(0, dir.length() - 1)));
        if (list != null) {
            for (String name : list) {
                // Some asset managers list whole paths below the folder; only the first part counts.
                name = name.split("/")[0];
                if (name.matches(regex))
                    names.add(dir + name);
            }
        }
        return new ArrayList<String>(names);
    }
}
