package com.belsatia.voicedial;

import android.content.Context;

import com.belsatia.fluentsdklibrary.AssetCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * A language pack in assets/lpacks/<folder>/pack.properties: its name, language, whether only
 * demo mode lists it, and the files RecogService loads (model, trigger, grammar, digits, pronun),
 * named relative to assets/lpacks.
 */
public class LangPack {
    static final String FOLDER = "lpacks";

    private final AssetCache assets;
    private final Properties props = new Properties();

    LangPack(AssetCache assets, String folder) throws IOException {
        this.assets = assets;
        InputStream in = assets.getStream(folder + "/pack.properties");
        props.load(in);
        in.close();
    }

    /**
     * Every pack in the assets, in the order of their folder names.
     */
    static ArrayList<LangPack> load(Context context) {
        AssetCache assets = new AssetCache(context, FOLDER);
        ArrayList<LangPack> packs = new ArrayList<LangPack>();
        try {
            ArrayList<String> folders = new ArrayList<String>(assets.glob("*"));
            Collections.sort(folders);
            for (String folder : folders)
                packs.add(new LangPack(assets, folder));
        } catch (IOException e) {
            Main.mylog.e(Constants.TAG, "Cannot read the language packs: " + e);
        }
        return packs;
    }

    public String getName() {
        return props.getProperty("name");
    }

    public String getLang() {
        return props.getProperty("lang");
    }

    public boolean getDemoMode() {
        return Boolean.parseBoolean(props.getProperty("demo", "false"));
    }

    /** A property of the pack, such as the contact line template. */
    String get(String key) {
        return props.getProperty(key);
    }

    /** Opens one of the pack's files, named by its key. */
    InputStream open(String key) throws IOException {
        return assets.getStream(props.getProperty(key));
    }
}
