/*
 * Lets the user pick keywords of one type from a server list and returns the choice to the caller.
 * onCreate reads the current selection, the wanted type and the min/max counts from the intent,
 * then requests the full keyword list; the response builds a two-column grid of toggle buttons for
 * entries whose code_type matches, turning on those found in select_data. Taps update
 * selectedFlags and selectedCount, and the save button checks the minimum and returns the chosen
 * labels in "result_data" and their codes in "result_code". All arrays are indexed by position in
 * the server list, so entries of other types leave null slots.
 */
package com.alvolia.android.dating.doodoo.Other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PopupKeywordActivity extends BaseActivity {

    LinearLayout listLayout;

    /**
     * rowLayouts has one slot per pair of list positions; keywordButtons, selectedFlags and codes
     * have one slot per list entry, filled only for entries of the requested type.
     */
    LinearLayout[] rowLayouts;
    Button[] keywordButtons;

    /**
     * Boxed Booleans, so slots of skipped entries stay null rather than false; the save path reads
     * them through Boolean.TRUE.equals, which treats null as unselected.
     */
    Boolean[] selectedFlags;

    /**
     * selectedCount is the number of true slots in selectedFlags: raised for preselected entries
     * while building the list and changed by keywordClickListener on each toggle.
     */
    int selectedCount = 0, columnsPerRow = 2;
    private int maxCount, minCount;

    String[] codes;         //키워드 코드값



    String selectData;
    String codeType;

    String userId, token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_popup_keyword);

        /** 사용자 정보 로드 **/
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        listLayout = (LinearLayout) findViewById(R.id.lin_list);


        /********* 툴바 설정 *********/
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //인텐트 데이터 불러오기
        Intent intent = getIntent();
        final Button btnSave = (Button) findViewById(R.id.btn_save);

        selectData = intent.getStringExtra("select_data");
        codeType = intent.getStringExtra("code_type");
        // Both counts default to 0 when the extras are absent; with maxCount 0 no keyword can be
        // turned on by tapping.
        minCount = intent.getIntExtra("min_count", 0);
        maxCount = intent.getIntExtra("max_count", 0);
        btnSave.setOnClickListener(submitClickListener);


        // The list request starts right away; until it answers, the arrays stay null, which the
        // save listener checks before reading them.
        StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/other/keyword_list.php"),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        String response = (String) result;
                        try {
                            //JSON 디코드
                            JSONObject resultObj = new JSONObject(response);

                            JSONArray returnArray = resultObj.getJSONArray("return_data");
                            // For example, 5 entries give 5/2+1 = 3 rows, for positions 0-1, 2-3
                            // and 4; 4 entries also give 3 rows, and the last one is never
                            // created.
                            int rowCount = (returnArray.length() / columnsPerRow) + 1;

                            //행 생성
                            rowLayouts = new LinearLayout[rowCount];
                            //버튼 생성
                            keywordButtons = new Button[returnArray.length()];
                            //선택 상태 플래그
                            selectedFlags = new Boolean[returnArray.length()];
                            //코드 저장
                            codes = new String[returnArray.length()];

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f );

                            for (int i = 0; i < returnArray.length(); i++) {

                                JSONObject item = returnArray.getJSONObject(i);
                                String code = item.getString("code");
                                String code_type = item.getString("code_type");
                                String content = item.getString("content");

                                // Only entries of the requested type get a button. If the
                                // code_type extra was absent, codeType is null and this call
                                // throws, which the generic catch turns into a toast and closing
                                // the screen.
                                if(codeType.equals(code_type)) {

                                    // Indexes 0-1, 2-3, ... share a row, made for the first of
                                    // the two that is shown.
                                    if(rowLayouts[i / columnsPerRow] == null) {
                                        rowLayouts[i / columnsPerRow] = new LinearLayout(getApplicationContext());
                                    }

                                    keywordButtons[i] = new Button(getApplicationContext());

                                    // An entry counts as preselected when its code occurs anywhere
                                    // inside the select_data string, matched as a plain substring;
                                    // a null select_data throws into the generic catch.
                                    if(selectData.indexOf(code) >= 0) {
                                        keywordButtons[i].setBackgroundResource(R.drawable.bg_muti_on);
                                        keywordButtons[i].setTextColor(CommonUtils.getColorCompat(getApplicationContext(), R.color.textWhite));
                                        selectedFlags[i] = true;
                                        codes[i] = code;

                                        // The tag stores the list position so keywordClickListener
                                        // can find this button's slot in selectedFlags.
                                        keywordButtons[i].setTag(i);

                                        // Preselected entries are counted without checking
                                        // maxCount, so the count can start above the maximum.
                                        selectedCount ++;
                                    } else {
                                        keywordButtons[i].setBackgroundResource(R.drawable.bg_muti_off);
                                        keywordButtons[i].setTextColor(CommonUtils.getColorCompat(getApplicationContext(), R.color.textGray));

                                        selectedFlags[i] = false;
                                        codes[i] = code;

                                        keywordButtons[i].setTag(i);
                                    }

                                    keywordButtons[i].setText(content);
                                    keywordButtons[i].setAllCaps(false);
                                    keywordButtons[i].setEllipsize(TextUtils.TruncateAt.END);
                                    keywordButtons[i].setMaxLines(2);
                                    // Every button shares one weight-1 params object with zero
                                    // width, so buttons in a row split its width equally and a row
                                    // holding one shown button gives it the full width.
                                    keywordButtons[i].setLayoutParams(buttonParams);

                                    keywordButtons[i].setOnClickListener(keywordClickListener);

                                    rowLayouts[i / columnsPerRow].addView(keywordButtons[i]);

                                    // A row is attached to the list only once, when its first
                                    // button is added, since its parent is null until then; rows
                                    // therefore appear in list order.
                                    if(rowLayouts[i / columnsPerRow].getParent() == null) {
                                        rowLayouts[i / columnsPerRow].setOrientation(LinearLayout.HORIZONTAL);
                                        rowLayouts[i / columnsPerRow].setLayoutParams(params);
                                        listLayout.addView(rowLayouts[i / columnsPerRow]);
                                    }
                                }
                            }

                        } catch (JSONException j) {
                            // A malformed JSON reply, or any other exception, closes the screen.
                            Toast.makeText(PopupKeywordActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            PopupKeywordActivity.this.finish();
                            j.printStackTrace();
                        } catch (Exception e) {
                            Toast.makeText(PopupKeywordActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            PopupKeywordActivity.this.finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request also closes the screen, as there is nothing to choose
                        // from.
                        Toast.makeText(PopupKeywordActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        PopupKeywordActivity.this.finish();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", token);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                return params;
            }
        };
        StartApplication.getInstance().addToRequestQueue(request);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing to save before the list has arrived.
            if(keywordButtons == null) {
                return;
            }

            // For example, with min_count 2 and one keyword selected, the "%s" in the message
            // becomes "2" and the screen stays open.
            if(selectedCount < minCount) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_dialog_muti_check_count).replace("%s", String.valueOf(minCount)), Toast.LENGTH_SHORT).show();
                return;
            }

            //인텐트 리턴
            Intent intent = getIntent();

            String selectedText = "";
            // Each selected label gets a leading "#" and a trailing space, so choosing A and B
            // gives "#A #B ", trailing space included.
            for(int i = 0; i < keywordButtons.length; i++ ) {
                if(Boolean.TRUE.equals(selectedFlags[i])) {
                    selectedText += "#";
                    selectedText += keywordButtons[i].getText() + " ";
                }
            }
            intent.putExtra("result_data", selectedText);
            // The codes come from getSelectedCodes in the same list order as the labels above.
            intent.putExtra("result_code", getSelectedCodes());
            PopupKeywordActivity.this.setResult(RESULT_OK, intent);

            PopupKeywordActivity.this.finish();
        }
    };

    View.OnClickListener keywordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // Reads back the list position that was stored as the tag when the button was created.
            int currentTag = Integer.valueOf(button.getTag().toString());

            // Only buttons of the requested type have this listener, and their slots were set to
            // true or false, so the slot is never null here; turning a keyword off is always
            // allowed.
            if(selectedFlags[currentTag]) {
                button.setBackgroundResource(R.drawable.bg_muti_off);
                button.setTextColor(CommonUtils.getColorCompat(getApplicationContext(), R.color.textGray));
                selectedFlags[currentTag] = false;
                selectedCount --;
            } else {
                // Turning on is allowed only below maxCount; for example, with max_count 3 and
                // three chosen, a fourth tap shows the limit toast and leaves the button off.
                if(selectedCount < maxCount) {
                    button.setBackgroundResource(R.drawable.bg_muti_on);
                    button.setTextColor(CommonUtils.getColorCompat(getApplicationContext(), R.color.textWhite));

                    selectedFlags[currentTag] = true;
                    selectedCount ++;
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_dialog_muti_max_count).replace("%s", String.valueOf(maxCount)), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Joins the codes of selected entries with commas in list order, so selected codes 3 and 7
     * give "3,7" and an empty selection gives "". It reads codes, so it must run only after the
     * list has loaded; the save listener's null check ensures that.
     */
    public final String getSelectedCodes() {
        String codeStr = "";
        for(int i = 0; i < codes.length; i++) {
            if(Boolean.TRUE.equals(selectedFlags[i])) {
                // The comma is placed before every code except the first, so the result has no
                // leading or trailing comma.
                if(!codeStr.equals("")) {
                    codeStr += ",";
                }
                codeStr += codes[i];
            }
        }

        return codeStr;
    }
}
