/*
 * Shows the outcome of a finished operation, chosen by the "resultType" int extra. For types 1, 2
 * and 3, showResult hides the card matching the finished operation and fills the headline and body
 * text. The other cards stay visible and open the boost, clean or CPU start screens. Type 99
 * changes only the text, and any other value leaves the layout's default text and all three cards
 * as they are.
 */
package com.star.tears.staroptimizerexpert;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.boost.BoostStartActivity;
import com.star.tears.staroptimizerexpert.clean.CleanStartActivity;
import com.star.tears.staroptimizerexpert.cpu.CpuListActivity;

import java.util.Random;

public class ResultActivity extends BaseActivity {
    private TextView titleText;
    private TextView nameText;
    private TextView bodyText;
    private CardView boostCard;
    private CardView cleanCard;
    private CardView cpuCard;

    private int resultType;

    private void showResult(){
        // A missing extra yields 0, which matches no branch, so nothing is changed.
        resultType = getIntent().getIntExtra("resultType",0);
        if(resultType==1){
            boostCard.setVisibility(View.GONE);
            nameText.setText("Perfect");
            bodyText.setText("Freed Up");

        }else if(resultType==2){
            cleanCard.setVisibility(View.GONE);

            // The branches strip the unit from the formatted size and append it again, so the text
            // is unchanged. For "12.34 MB", the MB branch strips it to "12.34 " and re-appends
            // "MB", giving "12.34 MB". MB is tested before KB, and the last branch catches plain
            // bytes.
            String sizeTemp = Formatter.formatFileSize(this,getIntent().getLongExtra("cleanSize", 0L));
            if(sizeTemp.indexOf("MB")!=-1){
                sizeTemp = sizeTemp.replaceAll("MB", "");
                nameText.setText(sizeTemp+"MB");
            }else if(sizeTemp.indexOf("GB")!=-1){
                sizeTemp = sizeTemp.replaceAll("GB","");
                nameText.setText(sizeTemp+"GB");
            }else if(sizeTemp.indexOf("KB")!=-1){
                sizeTemp = sizeTemp.replaceAll("KB","");
                nameText.setText(sizeTemp+"KB");
            }else {
                sizeTemp = sizeTemp.replaceAll("B","");
                nameText.setText(sizeTemp+"B");
            }

            bodyText.setText("Junk Cleaned");
        }else if(resultType==3){
            cpuCard.setVisibility(View.GONE);
            Random random = new Random();
            // The addition runs before the string concatenation: nextInt(5) gives 0 to 4, so the
            // value shown is 5 to 9. A draw of 3 displays "8°C".
            nameText.setText(random.nextInt(5)+5+"°C");
            bodyText.setText("Cool Down");
        }else if(resultType==99){
            nameText.setText("Safe");
            bodyText.setText("All risks are resolved");
        }
    }

    /**
     * Must run before showResult, which uses the text and card fields assigned here.
     */
    private void initViews() {
        titleText = findViewById(R.id.result_text_title);
        nameText = findViewById(R.id.result_text_name);
        bodyText = findViewById(R.id.result_text_body);
        boostCard = findViewById(R.id.card_layout_boost);
        cleanCard = findViewById(R.id.card_layout_clean);
        cpuCard = findViewById(R.id.card_layout_cpu);

        findViewById(R.id.result_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back image simply closes this screen.
                finish();
            }
        });

        boostCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.startActivity(ResultActivity.this, BoostStartActivity.class);
            }
        });

        cleanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.startActivity(ResultActivity.this, CleanStartActivity.class);
            }
        });

        cpuCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.startActivity(ResultActivity.this, CpuListActivity.class);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initViews();
        showResult();
    }
}
