/*
 * Runs one answer-card scan from start to end: load and straighten the photo, read the QR code in
 * the top band to get the card number, fetch that card's layout from the server, then read the
 * bubbles and report the answers through RecognizerCallback. A failing stage reports its own
 * status and stops: 1 bad arguments, 2 no image, 3 not straightened, 4 no QR code, 5 bad QR text,
 * 6 request not OK, 7 layout parsing or reading failed. State is kept in fields across the
 * asynchronous request, so one instance serves one scan. The callback must be set before
 * recognize, or every outcome is dropped.
 */
package com.milera.iasnative.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.RecognizerCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Rect;
import org.opencv.core.Size;

public class CardRecognizer {
    private RecognizerCallback recognizerCallback;
    private Context context;
    /**
     * Base URL for the layout request, taken from args index 2 or the default.
     */
    private String host;
    private String ssk;
    /**
     * First element of the QR payload; it decides which student ID reader runs and is also added
     * to cardInfo.
     */
    private int cardnum;
    /**
     * Holds the final corrected bitmap, which recognizeCard reads after the request returns.
     */
    private Bitmap image;

    public CardRecognizer(Context context) {
        this.context = context;
    }

    public RecognizerCallback getRecognizerCallback(){
        return recognizerCallback;
    }

    public void setRecognizerCallback(RecognizerCallback recognizerCallback) {
        this.recognizerCallback = recognizerCallback;
    }

    /**
     * Runs synchronously up to the network request and then returns; the final reply comes from
     * the AQuery callback.
     */
    public void recognize( JSONArray args ) {
        String bmpPath = "";
        try {
            bmpPath = args.getString(0);
            ssk = args.getString(1);
            System.out.println("bmpPath = " + bmpPath);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(1, "参数错误");
            return;
        }

        try {
            // A missing index 2 and an empty string both fall back to the default host.
            host = args.getString(2);
            if (host == null || host.isEmpty()) {
                host = "https://exam-server.example";
            }
        } catch (JSONException e) {
            host = "https://exam-server.example";
        }

        image = ImgProcess.decodeFile(bmpPath, 800);
        // Only the decode and the square correction are checked for null, and each has its own
        // status.
        if (image == null) {
            sendError(2, "未找到图片文件");
            return;
        }

        Size cardSize = new Size(800, 1200);
        image = ImgProcess.correctionBySquare(image, cardSize);
        if (image == null) {
            sendError(3, "无法校正图片");
            return;
        }

        image = ImgProcess.overturnCorrection(image, 30);

        // The QR code is searched only in the top fifth: an image 1200 pixels high gives qcHeight
        // 240, so the band covers rows 0 to 239 and is scaled by 2 before decoding.
        int qcHeight = (int) (image.getHeight() * 0.2);
        Rect qcRect = new Rect(0, 0, image.getWidth(), qcHeight);
        Bitmap qcImage = ImgProcess.scaleBitmap(image, qcRect, 2);
        Result qcResult = scanningImage(qcImage);
        // A null result and a result without text both count as an unreadable code.
        if (qcResult == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        if (qcResult.getText() == null) {
            sendError(4, "未能识别二维码");
            return;
        }
        System.out.println("二维码信息：" + qcResult.getText());

        try {
            // The QR text must be a JSON array that starts with an integer, so [412, ...] gives
            // cardnum 412; anything else ends with status 5.
            JSONArray qcInfo = new JSONArray(qcResult.getText());
            cardnum = qcInfo.getInt(0);
        } catch (JSONException e) {
            sendError(5, "获取答题卡号失败");
            e.printStackTrace();
            return;
        }
        requestCardCode(cardnum);
    }

    /**
     * Both senders do nothing when no callback is set.
     */
    private void sendError(int status, String msg) {
        if (recognizerCallback != null) {
            recognizerCallback.OnError(status, msg);
        }
    }

    private void sendSuccess(JSONObject result) {
        if (recognizerCallback != null) {
            recognizerCallback.onSuccess(result);
        }
    }

    /**
     * Builds the request URL from host plus the app, ssk and cardnum query parameters; ssk is
     * appended exactly as given.
     */
    private void requestCardCode(int cardNum) {

        String url = host + "/index.php?r=esapi/exam/getCardInfo";

        StringBuilder sbUrl = new StringBuilder(url);
        sbUrl.append("&").append("app=").append("phone.scanexam");
        sbUrl.append("&").append("ssk=").append(ssk);
        sbUrl.append("&").append("cardnum=").append(cardNum);
        System.out.println(url);
        AQuery aq = new AQuery(context);

        // setTimeout is a static call, so the 20-second limit applies to every later AQuery
        // request as well.
        AjaxCallback.setTimeout(20000);
        aq.ajax(sbUrl.toString(), JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                System.out.println("callback----" + status.getMessage());
                System.out.println("callback----" + status.getCode());
                System.out.println("callback----" + status.getError());
                System.out.println("callback----" + json);

                // Success is judged only by the status message "OK". Any exception while parsing
                // "data" or reading bubbles, including an item with no optionsIDs, becomes status
                // 7.
                if ( status.getMessage().equals("OK")) {
                    CardCode cardCode = null;
                    try {
                        cardCode = new CardCode(json.getJSONObject("data"));
                        recognizeCard(cardCode);
                    } catch (Exception e) {
                        System.out.println("捕获到了识别异常--------------" + e.getMessage());
                        sendError(7, "答题卡识别失败");
                        e.printStackTrace();
                    }
                } else {
                    sendError(6, "获取答题卡信息失败");
                }
            }

            @Override
            public void failure(int code, String message) {
                System.out.println("请求失败---code = " + code + " message = " + message);
                super.failure(code, message);
            }
        });
    }

    /**
     * Reads the student ID, then every Choice block, then every plain Topic, in that order, so
     * choice exercises come before topic exercises in the reply.
     */
    private void recognizeCard(CardCode cardCode) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Recognizer rc = new Recognizer();

        com.milera.iasnative.entity.Result recResultAll = new com.milera.iasnative.entity.Result();

        String strNum = "";
        // The student ID stays empty when the layout has none, and becomes "0" when reading finds
        // nothing.
        if (cardCode.studentIDInfo != null) {
            // Card 351 is read with recognizeStudentIDH, and card 352 and above with
            // recognizeStudentIDV.
            if (cardnum < 352) {
                strNum = rc.recognizeStudentIDH(image, cardCode.studentIDInfo);
            } else {
                strNum = rc.recognizeStudentIDV(image, cardCode.studentIDInfo);
            }
            if (strNum.isEmpty()) {
                strNum = "0";
            }
        }

        for (int i = 0; i < cardCode.choices.size(); i++) {

            Choice pTopic = cardCode.choices.get(i);
            // The list is used in order through exerciseIndex, one entry for each item of type 1,
            // 6 or 7 across all exercises of this block.
            List<ChoiceResult> choiceResult = rc.recognizeChoice(image, pTopic);

            List<com.milera.iasnative.entity.Result.ExerciseAnswer> exercises = new ArrayList<>();
            List<Exercise> exerciseLst = pTopic.exercise;
            int exerciseCount = exerciseLst.size();
            // Declared outside the exercise loop so that it keeps counting across exercises
            // instead of restarting at each one.
            int exerciseIndex = 0;
            for (int j = 0; j < exerciseCount; j++) {
                Exercise pExercise = exerciseLst.get(j);
                List<Item> itemLst = pExercise.item;
                com.milera.iasnative.entity.Result.ExerciseAnswer pExerciseAnswer = new com.milera.iasnative.entity.Result.ExerciseAnswer(pExercise.id, pExercise.type, pExercise.num);
                int itemCount = itemLst.size();
                for (int k = 0; k < itemCount; k++) {
                    Item pItem = itemLst.get(k);
                    int type = pItem.type;
                    // Other item types are skipped and do not advance exerciseIndex, but their
                    // exercise is still added with the items that did qualify.
                    if (type == 1 || type == 6 || type == 7) {
                        com.milera.iasnative.entity.Result.ItemAnswer pItemAnswer = new com.milera.iasnative.entity.Result.ItemAnswer(pItem.id, pItem.type, pItem.num);
                        pItemAnswer.optionsnum = pItem.optionsnum;

                        List<Integer> multipleResult = choiceResult.get(exerciseIndex).getMultipleIndex();
                        exerciseIndex++;
                        // Without option IDs, marked positions cannot be turned into answers, so
                        // the whole card fails with status 7.
                        if (pItem.optionsIDs.size() <= 0) {
                            throw new RuntimeException();
                        }
                        pItemAnswer.optionsIDs = pItem.optionsIDs;
                        // Each marked position selects an ID: with optionsIDs [11, 12, 13, 14] and
                        // marks [0, 2], option becomes [11, 13].
                        for (int t = 0; t < multipleResult.size(); t++) {
                            pItemAnswer.option.add(pItem.optionsIDs.get(multipleResult.get(t)));
                        }
                        pExerciseAnswer.items.add(pItemAnswer);
                    }
                }
                exercises.add(pExerciseAnswer);
            }
            recResultAll.exercises.addAll(exercises);
        }
        for (int j = 0; j < cardCode.topics.size(); j++) {
            // recognizeTopic returns ready-made ExerciseAnswer lists for the non-bubble regions.
            recResultAll.exercises.addAll(rc.recognizeTopic(image, cardCode.topics.get(j)));
        }

        try {
            // The reply holds exam (Result written by Jackson and parsed back as a JSONObject),
            // cardInfo with cardnum added, and the student ID string.
            cardCode.cardInfo.put("cardnum", cardnum);
            String resultString = mapper.writeValueAsString(recResultAll);
            JSONObject resultJson = new JSONObject();
            resultJson.put("exam", new JSONObject(resultString));
            resultJson.put("cardInfo", cardCode.cardInfo);
            resultJson.put("studentID", strNum);
            sendSuccess(resultJson);
            System.out.println("success callback " + resultJson);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the bitmap's pixels row by row into one array for ZXing; a null bitmap returns null,
     * the same as a failed decode.
     */
    public static Result scanningImage(Bitmap scanBitmap) {
        if(scanBitmap == null)
            return null;
        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();
        int[] pixels = new int[width * height];
        scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return scanningImage(width, height, pixels);
    }

    public static Result scanningImage(int width, int height, int[] pixels) {

        // Only QR codes are tried, with text decoded as UTF-8; HybridBinarizer uses local
        // thresholds, so uneven lighting across the band matters less.
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        QRCodeReader reader = new QRCodeReader();
        // Not-found, format and checksum errors are all logged and turned into null, which
        // recognize reports as status 4.
        try {
            return reader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        }

        return null;
    }
}
