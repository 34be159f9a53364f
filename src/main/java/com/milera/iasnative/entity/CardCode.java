/*
 * Parses the card layout that the server sends under "cardCode" into cardInfo, an optional
 * StudentIDInfo and two region lists; "cardCode" holds a JSON string, not a nested object. Topics
 * of type 1 that have "blockPiecesRect" become Choice entries for bubble reading; other type 1
 * topics and types 2, 3, 4 and 7 become plain Topic entries; every other type is dropped. Jackson
 * ignores unknown fields and accepts a single value where a list is expected.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class CardCode {
    public JSONObject cardInfo;
    public StudentIDInfo studentIDInfo;
    public List<Choice> choices = new ArrayList<Choice>();
    public List<Topic> topics = new ArrayList<Topic>();

    /**
     * Throws if "cardCode" or "topic" is missing, or if "pageCount" or "currentPage" is missing
     * when there is no "card"; CardRecognizer turns any such exception into status 7.
     */
    public CardCode(JSONObject data) throws Exception{
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String strData = data.getString("cardCode");
        JSONObject jsonObject = new JSONObject(strData);

        System.out.println(strData);

        if(jsonObject.has("card")){
            cardInfo = jsonObject.getJSONObject("card");
        }else{
            int pageCount = jsonObject.getInt("pageCount");
            int currentPage = jsonObject.getInt("currentPage");
            cardInfo = new JSONObject();
            cardInfo.put("pageCount",pageCount);
            cardInfo.put("currentPage",currentPage);
            if (jsonObject.has("eid")) {
                int eid = jsonObject.getInt("eid");
                cardInfo.put("eid",eid);
            } else {
                cardInfo.put("eid",0);
            }
        }

        // When "studentID" is absent, studentIDInfo stays null, so CardRecognizer skips the
        // student ID and reports an empty string.
        if (jsonObject.has("studentID")) {
            JSONObject studentIDJson = jsonObject.getJSONObject("studentID");
            studentIDInfo = mapper.readValue(studentIDJson.toString(), StudentIDInfo.class);
        }

        JSONArray topicArrays = jsonObject.getJSONArray("topic");
        int topicCount =  topicArrays.length();
        for (int i = 0; i < topicCount; i ++) {
            JSONObject pJSONObj = topicArrays.getJSONObject(i);
            int type = pJSONObj.getInt("type");
            // Example: {"type":1,"blockPiecesRect":...} goes to choices, while {"type":1} without
            // that key goes to topics.
            if (type == 1) {
                if (pJSONObj.has("blockPiecesRect")) {
                    Choice pTopic = mapper.readValue(pJSONObj.toString(), Choice.class);
                    choices.add(pTopic);
                } else {
                    Topic pTopic = mapper.readValue(pJSONObj.toString(), Topic.class);
                    topics.add(pTopic);
                }
            } else if (type == 2 || type == 3 || type == 4 || type == 7) {
                Topic pTopic = mapper.readValue(pJSONObj.toString(), Topic.class);
                topics.add(pTopic);
            }
        }
    }
}
