/*
 * Loads statistic property definitions from resource/statisticProperties.json under the working
 * directory into a shared static list. Each top-level object supplies a code and a properties
 * array. Each property becomes one StatisticProperties entry that holds the parent code together
 * with its own id and description.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.utilities.TextUtils;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSonStatisticProperties {

    private static final String PROPERTIES_JSON_FILE_PATH = System.getProperty("user.dir")
            + TextUtils.addSeparator("/resource/statisticProperties.json");

    public static class StatisticProperties {

        public String code;
        public String id;
        public String description;
    }

    /**
     * Entries are appended on each call to loadPropertiesInfo; nothing here clears the list, so a
     * second call adds the same entries again.
     */
    public static List<StatisticProperties> statisticProperties = new ArrayList();

    public static void loadPropertiesInfo() throws Exception {
        JSONParser parser = new JSONParser();

        Object obj = parser.parse(new FileReader(PROPERTIES_JSON_FILE_PATH));
        JSONArray jsonArray = (JSONArray) obj;

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);

            String code = (String) jsonObject.get("code");
            String name = (String) jsonObject.get("name");
            JSONArray propertiesArray = (JSONArray) jsonObject.get("properties");
            for (int j = 0; j < propertiesArray.size(); j++) {
                JSONObject propertiesObject = (JSONObject) propertiesArray.get(j);
                String id = (String) propertiesObject.get("id");
                String description = (String) propertiesObject.get("description");
                StatisticProperties statisticObject = new StatisticProperties();
                statisticObject.code = code;
                statisticObject.id = id;
                statisticObject.description = description;
                statisticProperties.add(statisticObject);

            }

        }
    }
}
