package com.alnora.zjxh.data;

import android.content.Context;

import com.alnora.zjxh.happytour.utils.DefinitionAdv;
import com.alnora.zjxh.total.model.DownloadDataPackageObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The package list, and the package files downloaded into the data folder. */
public class TourDataTool {

    public static File getPackageFile(int id, int type) {
        return new File(DefinitionAdv.AUDIOTOUR_PATH + type + "_" + id + ".json");
    }

    /** The download writes a temporary name and renames it when complete. */
    public static boolean isAllAudioDataComplete(int id, int type) {
        return getPackageFile(id, type).exists();
    }

    public static boolean deletePackage(int id, int type) {
        return getPackageFile(id, type).delete();
    }

    /** The packages of the asset packages.json. */
    public static List<DownloadDataPackageObject> getPackageList(Context context) {
        List<DownloadDataPackageObject> list = new ArrayList<DownloadDataPackageObject>();
        try (InputStream in = context.getAssets().open("packages.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new DownloadDataPackageObject(o.getInt("id"), o.getInt("type"), o.getString("name"),
                        (float) o.getDouble("audiosize"), o.getString("url")));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The items last read, and the package files (path, size, time) they were read from. */
    private static List<TourData> cachedTourData = new ArrayList<TourData>();
    private static String cachedFiles;

    /**
     * The items of every downloaded package, in file name order; the guide asks for them several
     * times a cycle and on each beacon sighting, so the files are parsed again only when they change.
     */
    public static synchronized List<TourData> getAllTourData() {
        File[] files = new File(DefinitionAdv.AUDIOTOUR_PATH).listFiles();
        if (files == null) {
            return new ArrayList<TourData>();
        }
        Arrays.sort(files);
        List<File> packages = new ArrayList<File>();
        StringBuilder key = new StringBuilder();
        for (File file : files) {
            if (file.getName().matches("\\d+_\\d+\\.json")) {
                packages.add(file);
                key.append(file.getPath()).append(' ').append(file.length()).append(' ').append(file.lastModified()).append('\n');
            }
        }
        if (!key.toString().equals(cachedFiles)) {
            List<TourData> list = new ArrayList<TourData>();
            for (File file : packages) {
                try {
                    JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new TourData(array.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            cachedTourData = list;
            cachedFiles = key.toString();
        }
        return new ArrayList<TourData>(cachedTourData);
    }
}
