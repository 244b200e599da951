/*
 * Converts an ArrayList of strings to and from a JSON array with Gson; TypeToken supplies the
 * generic list type that fromJson needs to build an ArrayList<String>.
 */
package tv.fenlebex.library.db.converters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StringListConverter {

    public static ArrayList<String> parseStringList(String value) {

        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(value, listType);
    }

    public static String toJson2(ArrayList<String> value) {

        Gson gson = new Gson();

        return gson.toJson(value);
    }
}
