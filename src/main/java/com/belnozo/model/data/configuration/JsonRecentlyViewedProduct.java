/*
 * Keeps a short list of recently viewed products in a JSON file under the app data path. The list
 * is read whole, changed and written back on every operation. A lazily created single instance
 * makes sure the file exists, so later loads parse a valid array. New entries go to the front, and
 * the add path trims a full list of four so the file stays at four entries.
 */
package com.belnozo.model.data.configuration;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.smart.hhr.device.DeviceId;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonRecentlyViewedProduct {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static JsonRecentlyViewedProduct mSingleton = null;
    private static String RECENTLY_VIEWED_JSON_FILE_PATH = AppDataProps.get().getAppDataPath()+ TextUtils.addSeparator("/datalogic-aladdin/assets/data/recentlyViewedProducts.json");

    public static JsonRecentlyViewedProduct getInstance() {
        if (mSingleton == null) {
            mSingleton = new JsonRecentlyViewedProduct();
        }
        return mSingleton;
    }
    
    /**
     * When the file is absent, writes an empty JSON array so the first load parses; an existing
     * file is left untouched, and a write failure is only printed.
     */
    private JsonRecentlyViewedProduct(){
        File userProductsJson = new File(RECENTLY_VIEWED_JSON_FILE_PATH);
        if (!userProductsJson.exists()) {
            try {
                try (FileOutputStream outputStream = new FileOutputStream(userProductsJson, true)) {
                    outputStream.write("[\n]".getBytes()); 
                    }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Any read or parse failure, or content that is not an array, is logged and gives null instead
     * of a list.
     */
    public JSONArray loadRecentlyViewedProductToJson(){
        JSONParser parser = new JSONParser();
 
        try {
            Object obj = parser.parse(new FileReader(RECENTLY_VIEWED_JSON_FILE_PATH));
            JSONArray jsonArray = (JSONArray) obj;
            return jsonArray;
        } catch (Exception ex) {
            Logger.getLogger(JsonRecentlyViewedProduct.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
//check finding string in json return integer.    
    public int findRecentlyViewedProduct(String id){
        JSONArray jsonArray=loadRecentlyViewedProductToJson();
        for (int i = 0; i <jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            String internalName = (String) jsonObject.get("id");
            if (internalName.equals(id))
                return i;
        }
        return -1;
    }
    
    public void addRecentlyViewedProduct(DeviceId deviceId, String index, String connection){
        String modelAndRelease = deviceId.getModel()+"_"+deviceId.getSwRelease();
        // The index is used on a second read of the same file, so it stays valid only because
        // nothing writes between the two reads.
        int checkProduct = findRecentlyViewedProduct(modelAndRelease);
        JSONArray jsonArray = loadRecentlyViewedProductToJson();
        JSONArray jsonUpdate = new JSONArray();
        if (checkProduct!= -1){
            jsonArray.remove(checkProduct);
        }
        // After any duplicate is gone, a list of four loses its last entry, so adding the new one
        // keeps four; e.g. [A,B,C,D] plus E becomes [E,A,B,C].
        if (jsonArray.size()==4){
            jsonArray.remove(3);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", modelAndRelease);
        jsonObject.put("description", deviceId.getModel());
        jsonObject.put("image", deviceId.getImage());
        jsonObject.put("link", "/configuration/product/"+index);
        // ISO local date-time of this view, with no zone.
        jsonObject.put("date", LocalDateTime.now().toString());
        jsonObject.put("connection", connection);
        jsonUpdate.add(jsonObject);
        jsonArray.forEach(element -> jsonUpdate.add(element));
        updateRecentlyViewedProductJson(jsonUpdate);
    }
    
    /**
     * Rewrites the file even when no entry matched.
     */
    public void deleteRecentlyViewedProduct(String id){
        int checkProduct = findRecentlyViewedProduct(id);
        JSONArray jsonArray = loadRecentlyViewedProductToJson();
        if(checkProduct>-1)
            jsonArray.remove(checkProduct);
        updateRecentlyViewedProductJson(jsonArray);       
    }

    /**
     * Overwrites the whole file with the array's JSON text; an IOException is printed and not
     * passed to the caller.
     */
    public void updateRecentlyViewedProductJson(JSONArray jsonUpdate) {
        try {
                FileWriter file = new FileWriter(RECENTLY_VIEWED_JSON_FILE_PATH);
                file.write(jsonUpdate.toJSONString());
                file.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
        

}
