package com.pelnemex.common.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Lists of Serializable objects kept as files in the app's files folder. */
public class SerializeUtil {

    /** The list saved under the name, or null when there is none or it cannot be read. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> readList(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<T>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveList(Context context, List<?> list, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
            out.writeObject(new ArrayList<>(list));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
