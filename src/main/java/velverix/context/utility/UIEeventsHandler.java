/*
 * Renders a campaign screen from a layout chosen at runtime and reports the user's answer.
 * onCreate fills the title, text and images from the intent extras and the static image fields.
 * The submit button sends the answer through a PushEventTask, then closes the screen. Views are
 * looked up by resource name, so the same code serves any layout that declares the ids it uses.
 */
package velverix.context.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.common.constants.CampaignEventType;
import velverix.ruleengine.campaign.PushEventTask;

/**
 * Shows an in-app, rating or survey campaign in the layout "resid", with the title "nh", the text
 * "nd" and the image CampaignRunner downloaded (a rating also its second image). A rating is
 * reported as answer text, a survey answer as a response list.
 */
public class UIEeventsHandler extends Activity {
    /**
     * Filled before this activity starts. onCreate reads these fields but does not clear them.
     */
    public static byte[] mCampaignGif1 = null;
    public static Bitmap mCampaignImg1 = null;
    public static Bitmap mCampaignImg2 = null;
    private String campaignId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("resid", 0));
        campaignId = getIntent().getStringExtra("cmpid");
        JSONObject data = new JSONObject();
        try {
            // If cmpdata is missing or not JSON, the empty object stays, and optString gives an
            // empty title and text.
            data = new JSONObject(getIntent().getStringExtra("cmpdata"));
        } catch (Exception e) {
        }
        ((TextView) view("title")).setText(data.optString("nh"));
        ((TextView) view("text")).setText(data.optString("nd"));
        // The first image wins. The byte array is decoded only when no bitmap was given.
        Bitmap bitmap = mCampaignImg1;
        if (bitmap == null && mCampaignGif1 != null) {
            bitmap = BitmapFactory.decodeByteArray(mCampaignGif1, 0, mCampaignGif1.length);
        }
        showImage(view("image"), bitmap);
        showImage(view("image2"), mCampaignImg2);
        view("close").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Only some layouts have a submit button; without one, the screen can only be closed.
        View submit = view("submit");
        if (submit != null) {
            submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitAnswer();
                    finish();
                }
            });
        }
    }

    /**
     * The image view, where the layout has one, shows the bitmap, or is gone when there is none.
     */
    private static void showImage(View image, Bitmap bitmap) {
        if (image == null) {
            return;
        }
        if (bitmap != null) {
            ((ImageView) image).setImageBitmap(bitmap);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private View view(String name) {
        // Ids are resolved by name at runtime. showImage and the submit and rating checks treat a
        // null result as a view the layout lacks.
        return findViewById(NotificationHelper.getResourceId(this, "id", name));
    }

    private void submitAnswer() {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(campaignId);
        View rating = view("rating");
        if (rating != null) {
            // The rating is truncated, so 3.5 stars is sent as "3".
            String stars = String.valueOf((int) ((RatingBar) rating).getRating());
            new PushEventTask(this, ids, CampaignEventType.CmpTypeAnswerText, stars).execute();
            return;
        }
        try {
            // Builds [{"campid": id, "response": [{"qid": code, "value": typed text, "extra":
            // ""}]}]. Any exception here drops the answer silently.
            JSONObject answer = new JSONObject();
            answer.put("qid", CampaignEventType.CmpTypeResponseList.getCode());
            answer.put("value", ((EditText) view("answer")).getText().toString());
            answer.put("extra", "");
            JSONObject response = new JSONObject();
            response.put("campid", campaignId);
            response.put("response", new JSONArray().put(answer));
            new PushEventTask(this, ids, CampaignEventType.CmpTypeResponseList, new JSONArray().put(response)).execute();
        } catch (Exception e) {
        }
    }
}
