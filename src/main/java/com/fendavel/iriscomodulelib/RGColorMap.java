/*
 * Loads a map of named ComplexColor values from a JSON document and serves lookups by name.
 * initialize must run once with a Context before getInstance returns anything but null. The map is
 * filled lazily by getColors, or on demand by reloadColors. The JSON comes from the packaged asset
 * when RGSystem reports a colored design, and otherwise from a file in the app's private files
 * directory; each top-level key other than Font becomes one entry.
 */
package com.fendavel.iriscomodulelib;

import android.content.Context;
import android.content.res.AssetManager;

import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RGColorMap {
    /**
     * Set only by initialize, so getInstance returns null until then.
     */
    private static RGColorMap COLORMAP;
    private HashMap<String, ComplexColor> colors;
    private Context context;
    public static String COLORS_FILE_NAME = "colors.js";

    public static void initialize(Context context) {
        // A second call throws IllegalStateException from the constructor, because COLORMAP is
        // already set when the constructor runs.
        COLORMAP = new RGColorMap();
        COLORMAP.setContext(context);
    }

    public static RGColorMap getInstance() {
        return COLORMAP;
    }

    private RGColorMap() {
        if (COLORMAP != null) {
            throw new IllegalStateException("Instance of ColorMap is already existed");
        }
    }

    public String getColorsFilePath() {
        // Built from Context.getFilesDir, so setContext must have run before this is called.
        return getContext().getFilesDir() + "/" + COLORS_FILE_NAME;
    }

    public HashMap<String, ComplexColor> getColors() {
        // Loads only on first access; after that, only a reloadColors call picks up a changed
        // source.
        if (colors == null) {
            reloadColors();
        }

        return colors;
    }

    public void reloadColors() {
        String colorsFilePath = getColorsFilePath();
        String jsonColors;
        if (RGSystem.getInstance().isColoredDesign()) {
            jsonColors = readAssetsFile(COLORS_FILE_NAME);
        } else {
            jsonColors = readFile(colorsFilePath);
        }

        // readFile gives null for a missing file, which leads to an empty map, so colors is not
        // left null after a reload.
        if (jsonColors != null) {
            // The map is replaced before parsing, so on a JSONException it keeps the entries put
            // before the failing key.
            colors = new HashMap<String, ComplexColor>();
            try {
                JSONObject obj = new JSONObject(jsonColors);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!key.equalsIgnoreCase("Font")) {
                        // getJSONObject throws JSONException when the value is not an object, and
                        // that ends the whole loop.
                        JSONObject value = obj.getJSONObject(key);
                        ComplexColor color = new ComplexColor(value);
                        colors.put(key, color);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            colors = new HashMap<String, ComplexColor>();
        }
    }

    /**
     * Reads in 1000-byte chunks until the end of the stream. On IOException it returns whatever
     * was read, possibly "", never null.
     */
    private String readAssetsFile(String name) {
        AssetManager assetManager = context.getAssets();
        StringBuilder res = new StringBuilder(10000);
        InputStream stream = null;
        try {
            stream = assetManager.open(name);
            byte[] bytes = new byte[1000];
            int cnt = stream.read(bytes, 0, bytes.length);
            if (cnt > 0) {
                res.append(new String(bytes, 0, cnt));
            }
            while (cnt > 0) {
                cnt = stream.read(bytes, 0, bytes.length);
                if (cnt > 0) {
                    res.append(new String(bytes, 0, cnt));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res.toString();
    }

    /**
     * Joins lines with '\n', so the text ends with a newline. Returns null for a null path or a
     * missing file, and on a read error returns the text read so far.
     */
    private String readFile(String colorFilePath) {
        if (colorFilePath == null) {
            return null;
        }
        File source = new File(colorFilePath);
        StringBuilder text = new StringBuilder();
        if (!source.exists()) {
            return null;
        }
        try {

            BufferedReader br = new BufferedReader(new FileReader(source));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ComplexColor getColor(String fieldName) {
        // Does not trigger loading: returns null until getColors or reloadColors has run, and null
        // for unknown names.
        if (colors == null) {
            return null;
        }
        return colors.get(fieldName);
    }

    public int getHexColor(String key) {
        ComplexColor complexColor = getColor(key);

        if (complexColor != null) {
            return complexColor.getHexColor();
        }

        // 0 stands for a missing color, so it cannot be told apart from a color whose hex value is
        // 0.
        return 0;
    }
}
